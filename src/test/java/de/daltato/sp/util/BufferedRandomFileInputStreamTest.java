/*
 * Tests a random-access file input stream that caches blocks, comparing everything it returns
 * against a byte array also written to a temporary file. Before each test, writeFile writes a
 * fresh file. Most tests open it through open() and check reads, seeks, skips, the file pointer
 * and available() against the array. The last test runs the stream's main method with standard
 * output captured, then checks the scratch file and the copy that main leaves in the working
 * directory.
 */
package de.daltato.sp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes a 20,000-byte file and reads it through a cache of
 * 2 blocks of 1000 bytes, so that blocks are evicted and loaded again.
 */
class BufferedRandomFileInputStreamTest {
    private static final int SIZE = 20000;

    @TempDir
    Path dir;

    private final byte[] data = new byte[SIZE];
    private File file;

    @BeforeEach
    void writeFile() throws IOException {
        // The fixed seed gives the same bytes on every run, so a failing position fails again.
        new Random(7).nextBytes(data);
        file = dir.resolve("data.bin").toFile();
        Files.write(file.toPath(), data);
    }

    private BufferedRandomFileInputStream open() throws IOException {
        return new BufferedRandomFileInputStream(file.getPath(), 2, 1000);
    }

    @Test
    void opensByNameOrFileWithAnyCache() throws IOException {
        // Covers each constructor form. Forms without cache sizes fall back to their own defaults,
        // and each must still report the length and read the last byte.
        BufferedRandomFileInputStream[] streams = {
            open(),
            new BufferedRandomFileInputStream(file.getPath()),
            new BufferedRandomFileInputStream(file.getPath(), 2),
            new BufferedRandomFileInputStream(file),
            new BufferedRandomFileInputStream(file, 2),
            new BufferedRandomFileInputStream(file, 2, 1000),
        };
        for (BufferedRandomFileInputStream in : streams) {
            assertEquals(SIZE, in.length());
            in.seek(SIZE - 1);
            // read() returns 0 to 255 while the array holds signed bytes, so a stored -1 must
            // compare as 255.
            assertEquals(data[SIZE - 1] & 0xff, in.read());
            in.close();
        }
    }

    @Test
    void seekThenReadGivesTheByteThereAndReloadsEvictedBlocks() throws IOException {
        try (BufferedRandomFileInputStream in = open()) {
            // Blocks 0, 5, 19 and again 0 and 5 are visited with room for only two blocks, so some
            // must be loaded again. Positions 999 and 1000 fall in neighbouring blocks.
            for (int pos : new int[] {0, 5000, 19999, 999, 1000, 0, 5000, 12345}) {
                in.seek(pos);
                assertEquals(data[pos] & 0xff, in.read(), "at " + pos);
            }
            // past the end, with the cache full: nothing to read, and the cache still serves
            in.seek(SIZE + 5000);
            assertEquals(-1, in.read());
            in.seek(12345);
            assertEquals(data[12345] & 0xff, in.read());
            // A negative position is rejected with an IOException, not clamped.
            assertThrows(IOException.class, () -> in.seek(-1));
        }
    }

    @Test
    void bulkReadAcrossBlocksGivesTheFileThenEnd() throws IOException {
        try (BufferedRandomFileInputStream in = open()) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            byte[] chunk = new byte[1234];
            int n;
            while ((n = in.read(chunk)) > 0)
                copy.write(chunk, 0, n);
            // The loop stops on any n not above zero, so this checks that the end shows as -1 and
            // not 0.
            assertEquals(-1, n);
            assertArrayEquals(data, copy.toByteArray());
            assertEquals(-1, in.read());

            // one call stops at the block's end, and never writes past the array
            byte[] small = new byte[50];
            in.seek(900);
            // The block at 900 has 100 bytes left, but the array has room for only 50 - 5 = 45
            // bytes. So small[5..49] receives data[900..944].
            assertEquals(45, in.read(small, 5, 100));
            assertEquals(data[900], small[5]);
            assertEquals(data[944], small[49]);
            // The pointer is now 945 and the block ends at 1000, so only 55 bytes come back
            // despite room for 200.
            assertEquals(55, in.read(new byte[200], 0, 200));
            assertEquals(1000, in.getFilePointer());
        }
    }

    @Test
    void skipMovesForwardAndStopsAtTheEnd() throws IOException {
        try (BufferedRandomFileInputStream in = open()) {
            assertEquals(1500, in.skip(1500));
            assertEquals(data[1500] & 0xff, in.read());
            // A negative skip moves nothing and returns 0.
            assertEquals(0, in.skip(-5));
            assertEquals(1501, in.getFilePointer());
            // The skip is clamped at the end of the file: 20000 - 1501 = 18499 bytes.
            assertEquals(SIZE - 1501, in.skip(100000));
            assertEquals(SIZE, in.getFilePointer());
            assertEquals(-1, in.read());
            in.seek(SIZE + 5);
            // Past the end, skip returns 0 and leaves the pointer where seek put it.
            assertEquals(0, in.skip(1));
            assertEquals(SIZE + 5, in.getFilePointer());
        }
    }

    @Test
    void filePointerAndAvailableFollowTheReads() throws IOException {
        try (BufferedRandomFileInputStream in = open()) {
            assertEquals(0, in.getFilePointer());
            // available() reports 0 before anything is read. After one byte it reports the 999
            // left in the first block, and after the skip to 2501 it reports 0 again.
            assertEquals(0, in.available());
            in.read();
            assertEquals(1, in.getFilePointer());
            assertEquals(999, in.available());
            in.skip(2500);
            assertEquals(2501, in.getFilePointer());
            assertEquals(0, in.available());
            in.seek(SIZE - 1);
            assertEquals(1, in.available());
            in.read();
            assertEquals(SIZE, in.getFilePointer());
            assertEquals(0, in.available());
        }
    }

    @Test
    void mainChecksAndCopiesItsScratchFile() throws IOException {
        File scratch = new File("scratchfile.for.test");
        File copy = new File("scratchfile.for.test.copy");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            BufferedRandomFileInputStream.main(new String[0]);
            // Output is restored before asserting so that failure messages reach the real console.
            // The finally block restores it again and deletes both files even when an assertion
            // fails.
            System.setOut(out);
            assertTrue(printed.toString().contains("Seeking worked at 200 positions."), printed.toString());
            assertEquals(400 * 1024, scratch.length());
            assertArrayEquals(Files.readAllBytes(scratch.toPath()), Files.readAllBytes(copy.toPath()));
        } finally {
            System.setOut(out);
            scratch.delete();
            copy.delete();
        }
    }
}

package de.daltato.sp.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.Vector;

/**
 * Buffer a random-access file. Keeps a most-recently-used cache of
 * fixed-size blocks read from the underlying RandomAccessFile.
 */
public class BufferedRandomFileInputStream extends InputStream {
    // default is a max of 20*8KB = 160KB cache...
    private int blocksize = 8192, maxblocks = 20;

    private class BufferEntry {
        long startPosition;
        int length;
        byte[] buffer;
    }
    private Vector buffervector;
    private BufferEntry current;
    private RandomAccessFile below;
    private long fileLength;
    // -1 means nothing has been read or seeked yet
    private long currentReadPosition;

    public BufferedRandomFileInputStream(String fileName) throws IOException {
        below = new RandomAccessFile(fileName, "r");
        fileLength = below.length();
        // Until the first seek, read and skip seek to 0 themselves, and getFilePointer reports 0.
        currentReadPosition = -1;
        buffervector = new Vector();
    }

    public BufferedRandomFileInputStream(String fileName, int maxblocks, int blocksize) throws IOException {
        this(fileName);
        this.blocksize = blocksize;
        this.maxblocks = maxblocks;
    }

    public BufferedRandomFileInputStream(String fileName, int maxblocks) throws IOException {
        this(fileName);
        this.maxblocks = maxblocks;
    }

    public BufferedRandomFileInputStream(File file) throws IOException {
        this(file.getPath());
    }

    public BufferedRandomFileInputStream(File file, int maxblocks) throws IOException {
        this(file);
        this.maxblocks = maxblocks;
    }

    public BufferedRandomFileInputStream(File file, int maxblocks, int blocksize) throws IOException {
        this(file);
        this.maxblocks = maxblocks;
        this.blocksize = blocksize;
    }

    public void close() throws IOException {
        below.close();
        // Any read or seek after close fails, because both fields are null.
        below = null;
        buffervector = null;
    }

    /**
     * Seek to the given position. Note that we NEVER verify anything
     * here like weather we are already at that position. We just
     * set readposition record.
     */
    public void seek(long startposition) throws IOException {
        boolean found = false;
        // Computed before the sign check; with blocksize 8192, position 20000 maps to block start
        // 16384 (20000 / 8192 = 2, times 8192).
        long derivedBlockPosition = (startposition / blocksize) * blocksize;
        if (startposition < 0)
            throw new IOException("invalid position " + startposition + " for seek");
        // find if present in cache
        for (int idx = 0; idx < buffervector.size(); idx++)
            if (((BufferEntry) buffervector.elementAt(idx)).startPosition == derivedBlockPosition) {
                found = true;
                current = (BufferEntry) buffervector.elementAt(idx);
                // Moving the hit to index 0 keeps the vector ordered by recency, so the tail is
                // always the least recently used entry that eviction takes.
                buffervector.removeElementAt(idx);
                // put on top of vector since it is most recently used.
                buffervector.insertElementAt(current, 0);
                break;
            }
        // Evicted entries keep their old byte array, so blocksize must not change once the first
        // block has been loaded.
        if (!found) {
            // read a new block from position
            if (buffervector.size() >= maxblocks) {
                // all filled, clean lru.
                current = (BufferEntry) buffervector.elementAt(buffervector.size()-1);
                // remove last, gets re-added upfront
                buffervector.removeElementAt(buffervector.size()-1);
            } else {
                current = new BufferEntry();
                // add the byte array
                current.buffer = new byte[blocksize];
            }
            current.startPosition = derivedBlockPosition;
            // load data into current byte array
            below.seek(derivedBlockPosition);
            int toRead = blocksize;
            // The last block may be short. For a block starting at or past the end, toRead is 0
            // and the entry holds no bytes.
            if (derivedBlockPosition + toRead > fileLength) // Special case at the end.
                toRead = (int) Math.max(0, fileLength - derivedBlockPosition);
            current.length = toRead;

            below.readFully(current.buffer, 0, toRead);
            // put on top of vector since it is most recently used.
            buffervector.insertElementAt(current, 0);
        }
        currentReadPosition = startposition;
    }

    /**
     * Bytes left in the current block.
     */
    public int available() {
        if (currentReadPosition == -1)
            return 0;
        if (currentReadPosition >= fileLength)
            return 0;
        // Counts only the bytes left in the current block, not in the rest of the file. The max
        // keeps it at 0 after a skip past the block.
        return (int) Math.max(0, current.length - (currentReadPosition - current.startPosition));
    }

    public long length() {
        return fileLength;
    }

    public int read() throws IOException {
        if (currentReadPosition == -1)
            seek(0);
        if (currentReadPosition >= fileLength)
            return -1;
        // Reaching the end of the current block, or skipping past it, leaves the position outside
        // the block. Seeking to the same position loads the block that holds it.
        if (currentReadPosition >= current.startPosition + current.length)
            seek(currentReadPosition);
        // now we should be in the correct area, get the byte. make ubyte.
        byte res = current.buffer[(int) (currentReadPosition - current.startPosition)];
        currentReadPosition++;
        // Masking maps a signed byte to 0..255, so a byte value of 0xff is not confused with the
        // -1 end-of-file result.
        return res & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (currentReadPosition == -1)
            seek(0);
        if (currentReadPosition >= fileLength)
            return -1;
        if (currentReadPosition >= current.startPosition + current.length)
            seek(currentReadPosition);
        // A single call never crosses a block boundary. At position 8000 in a full 8192-byte block
        // starting at 0, at most 192 bytes come back, so callers must loop.
        int rest = (int) (current.length - (currentReadPosition - current.startPosition));
        // do not read more than avail or len params say...
        if (len < rest)
            rest = len;
        // avoid array out of bounds... b.length is the real limit...
        if (off + rest > b.length)
            rest = b.length - off;
        System.arraycopy(current.buffer, (int) (currentReadPosition - current.startPosition), b, off, rest);
        currentReadPosition += rest;
        return rest;
    }

    public long skip(long n) throws IOException {
        if (n < 0) {
            return 0; // Do nothing special
        }
        if (currentReadPosition == -1)
            seek(0);
        if (currentReadPosition >= fileLength)
            return 0;
        // Only the position moves here. The block is loaded lazily by the next read.
        currentReadPosition += n;
        // The skip is clamped to the file end. At position 90 in a 100-byte file, skipping 20
        // moves to 100 and returns 10.
        if (currentReadPosition > fileLength) {
            n -= currentReadPosition - fileLength;
            currentReadPosition = fileLength;
        }
        return n;
    }

    /**
     * Get actual position.
     */
    public long getFilePointer() {
        if (currentReadPosition == -1)
            return 0; // if nothing done yet, return 0.
        return currentReadPosition;
    }

    public static void main(String[] args) {
        Random random = new Random();
        String scratchFileName = "scratchfile.for.test";
        try {
            System.out.println("Creating testfile " + scratchFileName + ".");
            BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(scratchFileName));
            for (int i = 0; i < 400 * 1024; i++)
                f.write(i & 0xff);
            f.close();
            System.out.println("Starting random access.");
            BufferedRandomFileInputStream check = new BufferedRandomFileInputStream(scratchFileName);
            long size = check.length();
            // read at 200 random positions and compare with the expected byte.
            int i, got, works = 0;
            long pos;
            System.out.println("Opened file " + scratchFileName + ", size is " + size);
            for (i = 0; i < 200; i++) {
                pos = (long) (random.nextFloat() * size);
                check.seek(pos);
                // The test file holds i & 0xff at offset i, so the expected byte follows from the
                // position alone.
                if ((pos & 0xff) != (got = check.read())) {
                    System.out.println("Bad match at " + pos + ", got " + got + "/" + (pos & 0xff));
                } else
                    works++;
            }
            System.out.println("Seeking worked at " + works + " positions.");
            // copy the file over in chunks.
            byte[] block = new byte[1234];
            int copies = 0, len;
            check.seek(0);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(scratchFileName + ".copy"));
            // Reads stop at block boundaries, so the chunk count can exceed size / block.length.
            while ((len = check.read(block)) > 0) {
                out.write(block, 0, len);
                copies++;
            }
            out.close();
            System.out.println("Copied file in " + copies + " chunks (" + (size / block.length) + ")");
        } catch (IOException e) {
            System.out.println("Oops, exception " + e);
            return;
        }
    }
}

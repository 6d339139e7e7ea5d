package com.alibaba.apm.heap.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Buffered reader over a RandomAccessFile; ints are big-endian, as the native agent writes them.
 * getInt and hasRemaining throw no checked exception, so the record passes need not declare one.
 */
public class SimpleBufferedRandomAccessInputStream {
    /**
     * 1 MiB per refill.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private RandomAccessFile raf;
    private long fileLength;
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * File offset of buffer[0]; the logical position is bufferStart + bufferPos.
     */
    private long bufferStart = 0;
    private int bufferLen = 0;
    private int bufferPos = 0;

    public SimpleBufferedRandomAccessInputStream(RandomAccessFile raf) throws IOException {
        this.raf = raf;
        // The length is read once, so bytes appended to the file later are never seen by
        // hasRemaining.
        this.fileLength = raf.length();
    }

    public boolean hasRemaining() {
        return getFilePointer() < fileLength;
    }

    public long getFilePointer() {
        return bufferStart + bufferPos;
    }

    public int getInt() {
        try {
            // An int that straddles the buffer end triggers a refill starting at its first byte,
            // so the 1 to 3 leftover bytes are read again, not lost.
            if (bufferLen - bufferPos < 4) {
                fill();
                // Fewer than 4 bytes left in the file means a truncated record.
                if (bufferLen < 4) {
                    throw new EOFException("end of file at " + getFilePointer());
                }
            }
            int value = ((buffer[bufferPos] & 0xff) << 24) | ((buffer[bufferPos + 1] & 0xff) << 16)
                    | ((buffer[bufferPos + 2] & 0xff) << 8) | (buffer[bufferPos + 3] & 0xff);
            bufferPos += 4;
            return value;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            if (bufferPos >= bufferLen) {
                fill();
                if (bufferLen == 0) {
                    break;
                }
            }
            int count = Math.min(len - total, bufferLen - bufferPos);
            System.arraycopy(buffer, bufferPos, bytes, off + total, count);
            bufferPos += count;
            total += count;
        }
        // Returns -1 only when nothing could be read at end of file. A short read returns the
        // count actually read.
        return (total == 0 && len > 0) ? -1 : total;
    }

    public int skipBytes(int n) throws IOException {
        // Only moves the position and always returns n. A target past the end makes hasRemaining
        // false.
        seek(getFilePointer() + n);
        return n;
    }

    /**
     * A position inside the buffered window only moves the cursor; any other drops the buffer.
     */
    public void seek(long pos) throws IOException {
        // The window end is allowed too. Example: with bytes 1000..2000 buffered, seek(1500) keeps
        // the buffer and seek(2500) drops it.
        if (pos >= bufferStart && pos <= bufferStart + bufferLen) {
            bufferPos = (int) (pos - bufferStart);
        } else {
            bufferStart = pos;
            bufferPos = 0;
            // raf is not moved here. fill seeks it before reading.
            bufferLen = 0;
        }
    }

    public void close() throws IOException {
        raf.close();
    }

    // refills the buffer from the logical position
    private void fill() throws IOException {
        bufferStart = getFilePointer();
        bufferPos = 0;
        bufferLen = 0;
        raf.seek(bufferStart);
        int read;
        // One raf.read may return fewer bytes than asked, so this loops until the buffer is full
        // or the file ends.
        while (bufferLen < buffer.length && (read = raf.read(buffer, bufferLen, buffer.length - bufferLen)) != -1) {
            bufferLen += read;
        }
    }
}

/*
 * Fixed-length int array backed by a memory-mapped file at four bytes per slot, with no bounds
 * check beyond the buffer's own. The constructor deletes any old file at the path and maps len
 * ints starting at byte offset start. clear flushes, closes and deletes the file, after which the
 * object can't be used.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class IntArrayCache {
    private FileChannel channel;
    private RandomAccessFile raf;
    private MappedByteBuffer buffer;
    private String filePath;
    public int length;

    public IntArrayCache(String filePath, int start, int len) {
        try {
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
            this.filePath = filePath;
            this.raf = new RandomAccessFile(filePath, "rw");
            this.channel = raf.getChannel();
            this.buffer = this.channel.map(FileChannel.MapMode.READ_WRITE, start, len * 4);
            this.length = len;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes defaultVal into every slot, e.g. -1 as the empty marker for bucket chains.
     */
    public void init(int defaultVal) {
        for (int i = 0; i < length; i++) {
            buffer.putInt(i * 4, defaultVal);
        }
    }

    public int getVal(int index) {
        return buffer.getInt(index * 4);
    }

    public void setVal(int index, int val) {
        buffer.putInt(index * 4, val);
    }

    public void clear() {
        try {
            buffer.force();//强制刷新
            buffer.clear();
            channel.close();
            raf.close();
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

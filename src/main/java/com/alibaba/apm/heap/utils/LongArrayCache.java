/*
 * Keeps a long array in a memory-mapped file, 8 bytes per element at index*8. getVal and setVal
 * read and write in place, and close flushes the mapping and deletes the file.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 基于文件映射的 long 数组缓存
 */
public class LongArrayCache {

    private FileChannel channel;
    private RandomAccessFile raf;
    private MappedByteBuffer buffer;

    private String filePath;
    public int length;

    public LongArrayCache(String filePath, int start, int len) {
        // start is the file offset of the mapping and len is the element count; on failure the
        // error is only printed and buffer stays null.
        try {
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
            this.filePath = filePath;
            this.raf = new RandomAccessFile(filePath, "rw");
            this.channel = raf.getChannel();
            this.buffer = channel.map(FileChannel.MapMode.READ_WRITE, start, len * 8);
            this.length = len;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getVal(int index){
        return buffer.getLong(index * 8);
    }

    public void setVal(int index, long val){
        buffer.putLong(index * 8, val);
    }

    // 删除文件
    public void close(){
        try {
            this.buffer.force();
            this.buffer.clear();
            this.channel.close();
            this.raf.close();

            File file = new File(this.filePath);
            if(file.exists()) {
                file.delete();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Stores a growing sequence of ints in a temporary file, memory-mapped in pages of pageSize ints
 * (pageSize * 4 bytes each). add appends at pos and maps the next page when pos crosses a page
 * boundary. get reads any index below pos. close drops the page list, closes the file and deletes
 * it, so the cache can't be used afterwards.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

//只用于顺序添加的情况
public class ArrayIntCache {
    List<MappedByteBuffer> bufferList = new ArrayList<MappedByteBuffer>();
    private RandomAccessFile raf;
    String filePath;
    /**
     * Ints per page; pageSize * 4 = 2147483640 bytes, which still fits the int size passed to map.
     */
    int pageSize = 1024 * 1024 * 512 - 2;
    int pos = 0;

    public ArrayIntCache(String filePath) throws IOException {
        File file = new File(filePath);
        if(file.exists()) {
            file.delete();
        }
        this.filePath = filePath;
        raf = new RandomAccessFile(filePath, "rw");
        FileChannel channel = raf.getChannel();
        MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE,0, pageSize * 4);
        bufferList.add(buffer);
    }

    public int size() {
        return pos;
    }

    public void add(int element) throws IOException {
        int page = pos / pageSize;
        int inx = pos % pageSize;
        // An append only ever moves pos forward by one, so at most one new page is needed per
        // call; e.g. pos == pageSize gives page 1, inx 0, and maps the region starting at byte
        // pageSize * 4.
        if(page > bufferList.size() - 1) {
            long start = (long) pageSize * 4 * page;
            long end = start + pageSize * 4;
            FileChannel channel = raf.getChannel();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE,start, end - start);
            bufferList.add(buffer);
        }
        bufferList.get(page).putInt(inx * 4, element);
        pos++;
    }

    public int get(int index) {
        if(index < 0 || index >= pos) throw new ArrayIndexOutOfBoundsException(index);
        int page = index / pageSize;
        int inx = index % pageSize;

        return bufferList.get(page).getInt(inx * 4);
    }

    public void close() {
        try {
            bufferList.clear();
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

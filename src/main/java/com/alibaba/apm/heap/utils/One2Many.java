/*
 * Stores one int array per key in two files, for keys added strictly in the order 0, 1, 2, and so
 * on. The header (ArrayIntCache) holds each key's start position in the body, and the body holds
 * ints in mapped pages of pageSize ints each. A key's array runs from its start to the next key's
 * start, or to pos for the last key, so empty arrays take no body space. Pages are mapped on
 * demand as pos grows.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 一对多的索引
 */
public class One2Many {


    private ArrayIntCache header;

    private String bodyFilePath;

    /**
     * Ints per body page; at 4 bytes each, a page is 2147483640 bytes.
     */
    private int pageSize = 536870910;

    /**
     * Next free int slot in the body, counted across all pages.
     */
    private int pos = 0;

    private RandomAccessFile raf;

    private List<MappedByteBuffer> bufferList = new ArrayList<MappedByteBuffer>();

    public One2Many(String headFilePath, String bodyFilePath) throws IOException {
        header = new ArrayIntCache(headFilePath);
        File file = new File(bodyFilePath);
        if(file.exists()) {
            file.delete();
        }
        this.bodyFilePath = bodyFilePath;
        raf = new RandomAccessFile(bodyFilePath, "rw");
        FileChannel channel = raf.getChannel();

        MappedByteBuffer buffer =  channel.map(FileChannel.MapMode.READ_WRITE, 0, pageSize * 4);
        bufferList.add(buffer);
    }

    public void putValue(int key, int[] values) throws IOException {

        // header.size() is the number of keys already stored, so the next key must equal it.
        if(key != header.size()){
            throw new RuntimeException("no sequence input");
        }

        if(values.length == 0) {
            header.add(pos);
            return;
        }else {
            header.add(pos);
        }

        // An array may cross into the next page: with pageSize P, pos P - 2 and five values, two
        // go to the end of page 0 and three to the start of page 1. When pos + length falls
        // exactly on a page boundary, endPage already points to the next page and that page gets
        // mapped, but all values are written to the current page.
        int beginPage = pos / pageSize;
        int beginInx = pos % pageSize;

        if(beginPage > bufferList.size() - 1){
            addPage();
        }

        int endPage = (pos + values.length) / pageSize;
        if(endPage > bufferList.size() - 1){
            addPage();
        }

        if(beginPage == endPage) {

            MappedByteBuffer buffer = bufferList.get(beginPage);
            for(int i = 0; i < values.length; i++) {
                buffer.putInt((beginInx + i) * 4, values[i]);
            }

        }else {
            MappedByteBuffer buffer = bufferList.get(beginPage);
            int len =  pageSize - beginInx;

            for(int i = 0; i < len; i ++) {
                buffer.putInt((beginInx + i) * 4, values[i]);
            }

            MappedByteBuffer buffer2 = bufferList.get(endPage);
            for(int i = len; i < values.length; i ++) {
                buffer2.putInt((i - len) * 4, values[i]);
            }
        }
        pos += values.length;
    }

    private void addPage() throws IOException {
        // Maps the next page-sized region after the existing pages; mapping past the end of the
        // file in READ_WRITE mode grows the file.
        long start = pageSize * 4L * bufferList.size();
        long end = start + pageSize * 4;

        FileChannel channel = raf.getChannel();
        MappedByteBuffer buffer =  channel.map(FileChannel.MapMode.READ_WRITE, start, end - start);
        bufferList.add(buffer);
    }

    public int[] getValue(int key) throws IOException {

        // Keys never stored give an empty array rather than an error.
        if(key >= header.size()) {
            return new int[0];
        }

        int begin = header.get(key);
        int end = 0;

        if(header.size() > key + 1){
            end = header.get(key + 1);
        } else {
            end = pos;
        }

        if(begin == end) {
            return new int[0];
        }
        int len = end - begin;
        int[] ret = new int[len];

        int beginPage = begin / pageSize;
        int beginInx = begin % pageSize;

        int endPage = end / pageSize;

        if(beginPage == endPage) {
            MappedByteBuffer buffer = bufferList.get(beginPage);
            for (int i = 0; i < len; i++) {
                ret[i] = buffer.getInt((beginInx + i) * 4);
            }
        }else {
            MappedByteBuffer buffer = bufferList.get(beginPage);
            int beginLen =  pageSize - beginInx;
            for(int i = 0; i < beginLen; i ++) {
                ret[i] = buffer.getInt((beginInx + i) * 4);
            }

            MappedByteBuffer buffer2 = bufferList.get(endPage);
            for(int i = beginLen; i < len; i ++) {
                ret[i] = buffer2.getInt((i - beginLen) * 4);
            }
        }
        return ret;
    }

    public void clear(){
        try {
            header.close();
            raf.close();
            File file = new File(bodyFilePath);
            if(file.exists()) {
                file.delete();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}

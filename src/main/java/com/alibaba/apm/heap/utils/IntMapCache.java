/*
 * Keeps an array of int key/value pairs in a memory-mapped file, 8 bytes per entry, with the key
 * at index*8 and the value four bytes after it. It sorts a range by key in place and moves each
 * value with its key. quickSort picks a method by range size: insertion sort for small ranges, a
 * four-pass byte-wise radix sort through heap arrays for mid-sized ones, and a middle-pivot
 * partition with recursion above that. close flushes the mapping and deletes the file.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 一对的索引缓存
 */
public class IntMapCache {

    private FileChannel channel;
    private RandomAccessFile raf;
    private MappedByteBuffer buffer;
    private String filePath;

    public int length;

    // id to id 列表对
    public IntMapCache(String filePath, int start, int len) {
        // start is the file offset where the mapping begins and len is the entry count. If opening
        // or mapping fails, the error is only printed and buffer stays null.
        try {
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
            this.filePath = filePath;
            this.raf = new RandomAccessFile(filePath, "rw");
            this.channel = raf.getChannel();
            this.buffer = channel.map(FileChannel.MapMode.READ_WRITE, start, len * 8L); // 8 = key, val
            this.length = len;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes key[i] and val[i] into entries 0 to key.length - 1, so val needs at least as many
     * elements as key.
     */
    public void init(int[] key, int[] val){
        int len = key.length;

        for(int i = 0; i < len; i ++) {
            buffer.putInt(i * 8, key[i]);
            buffer.putInt(i * 8 + 4, val[i]);
        }
    }

    public int getKey(int index){
        return buffer.getInt(index * 8);
    }

    public int getVal(int index){
        return buffer.getInt(index * 8 + 4);
    }

    public void putKeyVal(int index, int key, int val){
        buffer.putInt(index * 8, key);
        buffer.putInt(index * 8 + 4, val);
    }

    public void putKey(int index, int key){
        buffer.putInt(index * 8, key);
    }

    public void putVal(int index, int val){
        buffer.putInt(index * 8 + 4, val);
    }

    private void swap(int left, int right) {
        int temp = buffer.getInt(left * 8);
        int tempVal = buffer.getInt(left * 8 + 4);
        buffer.putInt(left * 8, buffer.getInt(right * 8));
        buffer.putInt(left * 8 + 4, buffer.getInt(right * 8 + 4));
        buffer.putInt(right * 8, temp);
        buffer.putInt(right * 8 + 4, tempVal);
    }

    /**
     * Shifts whole entries, so values stay paired with their keys and equal keys keep their order.
     */
    public void insertionSort(int start, int end) {
        for (int i = start; i <= end; i++) {
            int temp = buffer.getInt(i * 8);
            int tempVal = buffer.getInt(i * 8 + 4);
            int j = i;
            while (j > 0 && buffer.getInt((j - 1) * 8) > temp) {
                buffer.putInt(j * 8,  buffer.getInt((j - 1) * 8));
                buffer.putInt(j * 8 + 4,  buffer.getInt((j - 1) * 8 + 4));
                j--;
            }
            buffer.putInt(j * 8,  temp);
            buffer.putInt(j * 8 + 4,  tempVal);
        }
    }

    /**
     * Sorts least-significant byte first, and each pass is stable. Passes 0 and 2 read the buffer
     * range starting at offset into the temp arrays from 0, and passes 1 and 3 write back into the
     * buffer at offset, so after four passes the sorted range is back in the buffer.
     */
    private void radixsort(int offset, int length) {
        int[] tempKeys = new int[length];
        int[] tempValues = new int[length];
        countsort (tempKeys, tempValues, offset, 0, length, 0); // sort last byte first
        countsort (tempKeys, tempValues, 0, offset, length, 1);
        countsort (tempKeys, tempValues, offset, 0, length, 2);
        countsort (tempKeys, tempValues, 0, offset, length, 3);
    }

    private void countsort(int[] tempKeys, int[] tempValues,
                          int srcOffset, int trgOffset,
                          int length, int sortByte) {
        int[] count = new int[256];
        int[] index = new int[256];
        int shiftBits = 8 * sortByte; // 0, 8, 16, 24
        int srcEnd = srcOffset + length;

        for(int i = srcOffset; i < srcEnd; i++) {
            if(sortByte == 0 || sortByte == 2) {
                count[((buffer.getInt(i * 8) >> shiftBits) & 0xFF)]++;
            }else {
                count[(((tempKeys[i] >> shiftBits) & 0xFF))]++;
            }
        }

        // for the sign byte, negative values (0x80 - 0xFF) are placed before positive ones
        if(sortByte == 3){
            for(int i = 0x81; i < 256; i++) {
                index[i] = index[i-1] + count[i-1];
            }
            // index[0x80] stays 0, so the buckets run 0x80..0xFF and then 0x00..0x7F. Key -1 (top
            // byte 0xFF) therefore lands before key 1 (top byte 0x00), which gives signed
            // ascending order.
            index[0] = index[255] + count[255]; //add up last and first
            for(int i = 0x1; i < 0x80; i++) {
                index[i] = index[i-1] + count[i-1];
            }
        }else {
            for(int i = 1; i < 256; i++) {
                index[i] = index[i-1] + count[i-1];
            }
        }

        for(int i = srcOffset; i < srcEnd; i++) {
            if(sortByte == 0 || sortByte == 2) {
                int idx = (buffer.getInt(i * 8) >> shiftBits) & 0xFF;
                // The value is stored before the key because the key's store post-increments
                // index[idx], and both must use the same slot.
                tempValues[trgOffset + index[idx]] = buffer.getInt(i * 8 + 4);
                tempKeys[trgOffset + index[idx]++] = buffer.getInt(i * 8);
            }else {
                int idx = ((tempKeys[i] >> shiftBits) & 0xFF);
                buffer.putInt((trgOffset + index[idx]) * 8 + 4, tempValues[i]);
                buffer.putInt((trgOffset + index[idx]++) * 8, tempKeys[i]);
            }
        }
    } // countsort()

    public void quickSort(int first, int last) {

        int left = first;
        int right = last;

        // A range holds last - first + 1 entries: 0..12 (13 entries) takes insertion sort, while
        // 0..13 (14 entries) up to 204801 entries take radix sort.
        if (last - first < 13) { // 小于等于13进入插入排序
            insertionSort(first, last);
            return;
        }
        if((last - first) <= 204800) { // 中等规模使用基数排序
            radixsort(first, (last - first + 1));
            return;
        }

        int pivot = buffer.getInt((last + first) / 2 * 8); // 中间值
        // This is a Hoare-style partition: when the loop ends, right < left, keys at first..right
        // are at most pivot, and keys at left..last are at least pivot.
        while (left <= right) {
            //寻找直到比pivot大的值
            while (buffer.getInt(left * 8) < pivot) {
                left++;
            }//寻找直到比pivot小的值
            while (buffer.getInt(right * 8) > pivot) {
                right--;
            }
            if (left <= right) {
                //交换
                if(left != right) {
                    swap(left, right);
                }
                left++;
                right--;
            }
        }

        if (first < right) {
            quickSort(first, right);
        }

        // Recursively call quickSort() with right part
        if (left < last) {
            quickSort(left, last);
        }
    }

    /**
     * Sets only the values, leaving keys untouched; for example, start 2, startVal 10 and len 3
     * give values 10, 11, 12 at entries 2 to 4.
     */
    public void initIncreaseVal(int start, int startVal, int len){
        for(int i = start; i < start + len; i ++){
            buffer.putInt(i * 8 + 4, startVal++);
        }
    }

    // 删除文件
    public void close(){
        try {
            // force writes mapped changes to the file before the channel closes; the file is then
            // deleted, and any failure is only printed.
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

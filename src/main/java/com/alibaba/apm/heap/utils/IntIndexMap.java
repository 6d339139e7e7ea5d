/*
 * Collects int key/value pairs in a temporary memory-mapped file, then turns them into a
 * key-indexed one-to-many lookup. putKeyVal appends 8-byte records (key, then value) across pages
 * of up to pageSize records. mapData sorts each page and merges the pages key by key into a
 * One2Many whose files are named from filePath with "_header" and "_body" suffixes, then deletes
 * the record file. getVals and clear read through that One2Many, which is created only inside
 * mapData, so calls must go puts, then mapData, then reads.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class IntIndexMap implements IntMap {
    private RandomAccessFile raf;
    private String filePath;
    private MappedByteBuffer[] buffers;
    /**
     * Records per page; at 8 bytes each a page spans 2147483640 bytes, just under the
     * Integer.MAX_VALUE limit on a single mapping.
     */
    int pageSize = 268435455;
    /**
     * Count of records written so far, which is also the index of the next free record.
     */
    int pos = 0;
    int[] lengths;

    private One2Many one2Many;

    public IntIndexMap(String filePath, int length) throws IOException {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        this.filePath = filePath;
        raf = new RandomAccessFile(filePath, "rw");

        // There is one page per full pageSize records plus one for the rest, and the last page is
        // clipped to length records. For length 10 this maps one 80-byte page, and a length that
        // is an exact multiple of pageSize leaves a last page of zero size.
        int count = length / pageSize + 1;
        buffers = new MappedByteBuffer[count];
        lengths = new int[count];

        for (int i = 0; i < count; i++) {

            long start = pageSize * 8L * i;
            long end = start + pageSize * 8;
            if (end > length * 8L) {
                end = length * 8L;
            }
            FileChannel channel = raf.getChannel();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, start, end - start);
            buffers[i] = buffer;
            int len = (int) ((end - start) / 8);
            lengths[i] = len;
        }
    }

    /**
     * Callers may put at most the length given to the constructor. For example, pos 268435456
     * lands on page 1, record 1, at byte offset 8 there.
     */
    public void putKeyVal(int key, int value) throws IOException {

        int page = pos / pageSize;
        int inx = pos % pageSize;

        buffers[page].putInt(inx * 8, key);
        buffers[page].putInt(inx * 8 + 4, value);

        pos++;
    }

    public int[] getVals(int index) throws IOException {
        return one2Many.getValue(index);
    }

    public void mapData() throws IOException {

        // Recomputes every page length from pos, so sorting and merging only see records actually
        // written; a page past pos gets length 0.
        int count = lengths.length;

        for (int i = 0; i < count; i++) {
            long start = pageSize * 8L * i;
            long end = start + pageSize * 8;

            long endPos = Math.max(start, pos * 8L);
            if (end > endPos) {
                end = endPos;
            }
            int len = (int) ((end - start) / 8);
            lengths[i] = len;
        }

        // The merge below walks each page front to back, so it relies on every page being in
        // ascending key order.
        for (int i = 0; i < count; i++) {
            SortUtil.hybridsort(buffers[i], 0, lengths[i] - 1);
        }

        mergeSort();

        for (int i = 0; i < buffers.length; i++) {
            buffers[i].clear();
        }

        // After this the record file is gone, and only the One2Many files still hold the data.
        raf.close();

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void clear() throws IOException {
        one2Many.clear();
    }

    /**
     * 归并处理
     */
    private void mergeSort() throws IOException {
        String headerFile = filePath + "_header";
        String bodyFile = filePath + "_body";

        one2Many = new One2Many(headerFile, bodyFile);

        //归并
        int mergeCount = buffers.length;
        int[] maxKeys = new int[mergeCount];
        int[] currentPos = new int[mergeCount];

        // 获取key最大值
        int maxKey = buffers[0].getInt((lengths[0] - 1) * 8);
        maxKeys[0] = maxKey;
        // pages fill in order, so the first empty page ends the written ones
        for (int i = 1; i < mergeCount && lengths[i] > 0; i++) {
            maxKeys[i] = buffers[i].getInt((lengths[i] - 1) * 8);
            if (maxKeys[i] > maxKey) {
                maxKey = maxKeys[i];
            }
        }

        // Every key from 0 to maxKey is written, with an empty array where no page holds it,
        // because One2Many accepts keys only in sequence.
        for (int currentKey = 0; currentKey <= maxKey; currentKey++) {
            // For each key, pages are visited in index order, and any run of that key at a page's
            // cursor is appended, so values come out grouped by page. For example, page 0 keys
            // [0,0,2] and page 1 keys [0,1] give key 0 three values (two from page 0, then one
            // from page 1), key 1 one value and key 2 one value.
            ArrayInt array = new ArrayInt();
            for (int i = 0; i < mergeCount; i++) {
                if (currentPos[i] < lengths[i]) {
                    MappedByteBuffer buffer = buffers[i];
                    int key = buffer.getInt(currentPos[i] * 8);

                    if (key == currentKey) {
                        int beginPos = currentPos[i];
                        currentPos[i]++;

                        while (currentPos[i] < lengths[i] && currentKey == buffer.getInt(currentPos[i] * 8)) {
                            currentPos[i]++;
                        }

                        if (currentPos[i] > beginPos) {
                            for (int j = beginPos; j < currentPos[i]; j++) {
                                array.add(buffer.getInt(j * 8 + 4));
                            }
                        }
                    }
                }
            }
            one2Many.putValue(currentKey, array.toArray());
        }
    }
}

package com.alibaba.apm.heap.utils;

import java.nio.MappedByteBuffer;

/**
 * Sorts 8-byte records (int key, int value) of a mapped page by key, in place, so a page of
 * hundreds of millions of records needs no heap copy.
 */
public class SortUtil {

    private static final int INSERTION_LIMIT = 16;

    /**
     * Quick sort with insertion sort for short ranges; both bounds are inclusive and an empty range
     * (right = left - 1) is left as it is.
     */
    public static void hybridsort(MappedByteBuffer buffer, int left, int right) {
        while (right - left >= INSERTION_LIMIT) {
            // Record i starts at byte i * 8 and its first int is the key. A mapped buffer stays
            // under 2 GB, so i * 8 fits in an int.
            int pivot = buffer.getInt((left + (right - left) / 2) * 8);
            int i = left;
            int j = right;
            while (i <= j) {
                while (buffer.getInt(i * 8) < pivot) {
                    i++;
                }
                while (buffer.getInt(j * 8) > pivot) {
                    j--;
                }
                if (i <= j) {
                    // Moving the whole long carries key and value together as one record.
                    long record = buffer.getLong(i * 8);
                    buffer.putLong(i * 8, buffer.getLong(j * 8));
                    buffer.putLong(j * 8, record);
                    i++;
                    j--;
                }
            }
            // the smaller part is sorted by recursion, the larger one by the next round
            if (j - left < right - i) {
                hybridsort(buffer, left, j);
                left = i;
            } else {
                hybridsort(buffer, i, right);
                right = j;
            }
        }
        // Insertion sort finishes the range once it holds fewer than 16 records.
        for (int i = left + 1; i <= right; i++) {
            long record = buffer.getLong(i * 8);
            int key = buffer.getInt(i * 8);
            int j = i;
            while (j > left && buffer.getInt((j - 1) * 8) > key) {
                buffer.putLong(j * 8, buffer.getLong((j - 1) * 8));
                j--;
            }
            buffer.putLong(j * 8, record);
        }
    }
}

package com.alibaba.apm.heap.utils;

import java.util.Arrays;

/**
 * Growable int list, used to gather the values of one key.
 */
public class ArrayInt {
    private int[] elements = new int[16];
    private int size = 0;

    public void add(int element) {
        if (size == elements.length) {
            // Capacity doubles when full (16, 32, 64, ...), so each add costs constant time on
            // average.
            elements = Arrays.copyOf(elements, size << 1);
        }
        elements[size++] = element;
    }

    public int[] toArray() {
        // Trimmed copy, so later adds do not change the returned array.
        return Arrays.copyOf(elements, size);
    }
}

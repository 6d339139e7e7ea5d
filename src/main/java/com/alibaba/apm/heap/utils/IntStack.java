/*
 * A last-in-first-out stack of ints that starts with 64 slots and doubles its array whenever it is
 * full.
 */
package com.alibaba.apm.heap.utils;

import java.util.Arrays;

/**
 * Growable stack of ints, for the iterative path compression.
 */
public class IntStack {
    private int[] elements = new int[64];
    private int size = 0;

    public void push(int element) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size << 1);
        }
        elements[size++] = element;
    }

    /**
     * There is no empty check, so popping at size 0 indexes -1 and throws.
     */
    public int pop() {
        return elements[--size];
    }

    public int size() {
        return size;
    }
}

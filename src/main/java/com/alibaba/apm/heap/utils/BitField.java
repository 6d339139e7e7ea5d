/*
 * Fixed-size bit set packed 32 bits per int word: index >>> 5 picks the word and index & 31 the
 * bit, so index 37 is bit 5 of word 1.
 */
package com.alibaba.apm.heap.utils;

import java.io.Serializable;

public class BitField implements Serializable {

    private static final long serialVersionUID = 1L;
    private int bits[];
    private int size = 0;

    public BitField(int size) {
        // Rounds up to whole words: size 32 needs one word, size 33 needs two.
        bits = new int[(size - 1 >>> 5) + 1];
        this.size = size;
    }

    public final void set(int index) {
        bits[index >>> 5] |= 1 << (index & 31);
    }

    public final void clear(int index) {
        bits[index >>> 5] &= ~(1 << (index & 31));
    }

    public final boolean get(int index) {
        return (bits[index >>> 5] & 1 << (index & 31)) != 0;
    }

    public int len() {
        return size;
    }
}

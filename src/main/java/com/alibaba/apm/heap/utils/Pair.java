package com.alibaba.apm.heap.utils;

/**
 * A pair of values; the parser only names it as a type argument.
 */
public class Pair<K, V> {
}

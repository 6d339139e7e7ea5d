package com.alibaba.apm.heap.utils;

import java.io.IOException;

/**
 * key val 对的集合，可能的实现有 array sort, treeMap, mappedbyte sort
 * 只提供 put, index 和 get 操作
 */
public interface IntMap {

    /**
     * index is the key; returns every value put under it once mapData has run.
     */
    int[] getVals(int index) throws IOException;

    void putKeyVal(int key, int value) throws IOException;

    void mapData() throws IOException;

    void clear() throws IOException;
}

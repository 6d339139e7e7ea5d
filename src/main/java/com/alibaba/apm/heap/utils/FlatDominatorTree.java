package com.alibaba.apm.heap.utils;

public interface FlatDominatorTree {

    /**
     * Returns the ids of objects directly dominated by parentId.
     */
    int[] getSuccessorsArr(int parentId);

    //sorts the object ids by retained size, descending
    void sortByTotalSize(int[] objectIds);

    //Retained Size for an object is the sum of sizes for all objects that recursively belong to a particular object
    //gcRoot id = -1
    long getRetainSize(int objectId);

    void clear();
}

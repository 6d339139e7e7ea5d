/*
 * Answers dominator-tree queries over the sorted dom pairs from DominatorCacheTree: the children
 * of an object, and each object's retained size. The constructor computes retained sizes at once
 * with a post-order walk from the root. They go into a file-backed long array indexed by object id
 * + 2, the same indexing dom's keys use. clear closes that array together with dom and objCache,
 * so this tree owns both.
 */
package com.alibaba.apm.heap.utils;

import java.util.NoSuchElementException;

public class FlatDominatorCacheTree implements FlatDominatorTree {
    IntMapCache dom; //key - parent id, value - child id
    LongArrayCache ts; //total size retained by id

    IntMapCache objCache; // object sizes

    /**
     * Scratch buffers reused by sortByTotalSize for inputs up to this many ids, so calls of that
     * size allocate no new buffers.
     */
    final static private int TEMP_ARR_LENGTH = 1000000;
    long[] tempLongArray = new long[TEMP_ARR_LENGTH];
    int[] tempIntArray = new int[TEMP_ARR_LENGTH];


    public FlatDominatorCacheTree(IntMapCache dom, int root, IntMapCache objCache) {
        this.dom = dom;
        this.ts = new LongArrayCache(CacheUtil.getCacheFilePath() + "/ts", 0, dom.length);

        this.objCache = objCache;

        calculateTotalSizesIterative(root);
    }

    private SuccessorsEnum getSuccessorsEnum(int i)
    {
        return new SuccessorsEnum( i );
    }

    @Override
    public int[] getSuccessorsArr(int parentId) {
        // Keys are vertex indices, object id + 2.
        parentId = parentId+2;
        // A negative result means the parent has no children.
        int j = ArrayUtils.binarySearch(dom, 0, dom.length - 1, parentId);

        if (j < 0) {
            return new int[0];
        }
        int i = j;
        // A hit may land anywhere in a run of equal keys, so the range is widened both ways,
        // stopping at index 1 on the left. For example, keys 3,5,5,5,7 with a hit at index 2 give
        // i = 1, j = 4 and three children.
        for (; i > 1; i--) {
            if (!(dom.getKey( i - 1) == parentId))
                break;
        }
        for (; j < dom.length; j++) {
            if (!(dom.getKey(j) == parentId))
                break;
        }
        int length = j - i;
        int[] result = new int[length];
        int k = i;
        for (int b = 0; b < length; b++) {
            result[b] = dom.getVal(k);
            k++;
        }
        return result;
    }

    @Override
    public void sortByTotalSize(int[] objectIds) {
        int length = objectIds.length;
        long[] totalSizes = new long[length];
        for (int i = 0; i < length; i++) {
            // Retained sizes are looked up per id and sorted descending together with objectIds,
            // which is reordered in place.
            totalSizes[i] = ts.getVal(objectIds[i]+2);
        }
        if (totalSizes.length > 1) {
            // Longer inputs use the overload without the shared scratch arrays.
            if (totalSizes.length > TEMP_ARR_LENGTH) {
                ArrayUtils.sortDesc(totalSizes, objectIds);
            } else {
                ArrayUtils.sortDesc(totalSizes, objectIds, tempLongArray, tempIntArray);
            }
        }
    }

    @Override
    public long getRetainSize(int objectId) {
        return ts.getVal(objectId+2);
    }

    @Override
    public void clear() {
        ts.close();
        dom.close();
        objCache.close();
    }

    /**
     * Cursor over one parent's children in dom, used by the retained-size walk; nextIndex -1 means
     * exhausted.
     */
    class SuccessorsEnum {

        int parent;
        int nextIndex;

        SuccessorsEnum(int parent) {
            this.parent = parent;
            // A negative search result leaves nextIndex negative, so hasMoreElements is false at
            // once.
            nextIndex = findFirstChildIndex(parent + 2);
        }

        public boolean hasMoreElements() {
            return nextIndex > 0;
        }

        public int nextElement() {
            if (nextIndex < 0) {
                throw new NoSuchElementException();
            } else {
                int res = dom.getVal(nextIndex++);
                // Stops when the next key belongs to another parent or the array ends.
                if (!(nextIndex < dom.length && dom.getKey(nextIndex) == parent+2)) {
                    nextIndex = -1;
                }
                return res;
            }
        }

        int findFirstChildIndex(int el) {
            int i = ArrayUtils.binarySearch(dom, 0, dom.length - 1, el);
            for (; i > 1; i--) {
                if (!(dom.getKey(i - 1) == el))
                    break;
            }
            return i;
        }

    }

    /**
     * Post-order walk over the dominator tree with explicit stacks. On entering a child, its
     * retained size starts at its own size; once its cursor runs out, it is popped and its total
     * is added to its parent's. E.g. root → A (10) → B (5): B pops first and makes A 15, then A
     * adds 15 to the root's slot.
     */
    private void calculateTotalSizesIterative(int e) {
        int capacity = 2047;
        int size =0;
        int[] stack = new int[capacity];
        SuccessorsEnum [] succStack = new SuccessorsEnum[capacity];


        int currentEntry = e;
        SuccessorsEnum currentSucc = getSuccessorsEnum(currentEntry);

        stack[size] = currentEntry;
        succStack[size] = currentSucc;
        size++;

        while (size > 0) {

            currentEntry = stack[size - 1];
            currentSucc = succStack[size - 1];

            if (currentSucc.hasMoreElements()) {
                int nextChild = currentSucc.nextElement();

                currentSucc = getSuccessorsEnum(nextChild);

                ts.setVal(nextChild+2, nextChild < 0 ? 0L : objCache.getVal(nextChild)); //gc root has id = -1

                // Both stacks double together when full.
                if (size == capacity) {
                    int newCapacity = capacity << 1;
                    {
                        int[] newArr = new int[newCapacity];
                        System.arraycopy(stack, 0, newArr, 0, capacity);
                        stack = newArr;
                    }

                    {
                        SuccessorsEnum[] newSuccessorsArr = new SuccessorsEnum[newCapacity];
                        System.arraycopy(succStack, 0, newSuccessorsArr, 0, capacity);
                        succStack = newSuccessorsArr;
                    }

                    capacity = newCapacity;
                }


                stack[size] = nextChild;
                succStack[size] = currentSucc;
                size++;

            } else {
                // Popping the root leaves size 0, and the root has no parent to add to.
                if (--size > 0) { //until the root is reached
                    ts.setVal(stack[size - 1]+2, ts.getVal(stack[size - 1]+2) + ts.getVal(currentEntry+2));
                }
            }
        }

    }

}

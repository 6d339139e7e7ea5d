/*
 * Holds three mutable counters for objects, references and GC roots.
 */
package com.alibaba.apm.heap.model;

public class CountInfo {
    int objCount;
    int refCount;
    int gcRootCount;

    /**
     * The parameters are ordered objects, references, GC roots, even though the body assigns them
     * in a different order.
     */
    public CountInfo( int objCount, int refCount ,int gcRootCount ){
        this.gcRootCount = gcRootCount;
        this.objCount = objCount;
        this.refCount = refCount;
    }

    public int getObjCount() {
        return objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public int getGcRootCount() {
        return gcRootCount;
    }

    public void setGcRootCount(int gcRootCount) {
        this.gcRootCount = gcRootCount;
    }
}

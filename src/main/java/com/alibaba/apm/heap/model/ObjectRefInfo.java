package com.alibaba.apm.heap.model;

/**
 * One line of the dominator tree or of a thread's locals: the object id (or row number at depth 0),
 * its retained size, depth below its top-level dominator, class name and the field that holds it.
 */
public class ObjectRefInfo {
    /**
     * At depth 0 this is a row number rather than an object id, so check depth before using it as
     * an id.
     */
    private int num;
    private long retainSize;
    /**
     * 0 for a top-level dominator. Deeper rows count the levels below it.
     */
    private int depth;
    private String className;
    private String fieldName;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public long getRetainSize() {
        return retainSize;
    }

    public void setRetainSize(long retainSize) {
        this.retainSize = retainSize;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}

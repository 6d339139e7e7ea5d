/*
 * Holds one histogram row as a plain mutable bean: the total bytes of one class's instances, their
 * count, and the class name, each with a getter and setter.
 */
package com.alibaba.apm.heap.model;

/**
 * One histogram row: the bytes and instance count of one class.
 */
public class HistogramItem {
    /**
     * Byte total is a long while the instance count stays an int.
     */
    private long bytes;
    private int instance;
    private String className;

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}

/*
 * Holds the data kept for one class: its signature, numeric id, parent id, array flag, size,
 * count, instance size and arrays of field names and field/static-field type codes. Apart from
 * getTotalSize, every member is a plain getter or setter. The array setters and getters store and
 * return the caller's arrays directly, so later changes made through either side are shared.
 */
package com.alibaba.apm.heap.model;

public class ClassInfo {
    private String classSignature;
    private int classId;
    private long parentId;

    private boolean isArr;
    private long size;
    private int count;

    private int instanceSize;

    private long[] fieldName;
    private byte[] fieldType;
    private byte[] staticFieldType;

    public String getClassSignature() {
        return classSignature;
    }

    public void setClassSignature(String classSignature) {
        this.classSignature = classSignature;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte[] getFieldType() {
        return fieldType;
    }

    public void setFieldType(byte[] fieldType) {
        this.fieldType = fieldType;
    }

    public long[] getFieldName() {
        return fieldName;
    }

    public void setFieldName(long[] fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isArr() {
        return isArr;
    }

    public void setArr(boolean arr) {
        isArr = arr;
    }

    /**
     * Non-array classes multiply size by count, e.g. size 16 with count 100 gives 1,600; array
     * classes return size unchanged, whatever the count.
     */
    public long getTotalSize() {
        return isArr?size:size * count;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    public void setInstanceSize(int instanceSize) {
        this.instanceSize = instanceSize;
    }

    public byte[] getStaticFieldType() {
        return staticFieldType;
    }

    public void setStaticFieldType(byte[] staticFieldType) {
        this.staticFieldType = staticFieldType;
    }
}

package com.alibaba.apm.heap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One stack frame: declaring class signature, method name and the ids of the local variables shown
 * for it. The local list stays null until the first addLocalVar.
 */
public class StackInfo {
    private String classSignature;
    private String methodName;
    private List<Integer> localVarList;

    public String getClassSignature() {
        return classSignature;
    }

    public void setClassSignature(String classSignature) {
        this.classSignature = classSignature;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Null, not an empty list, for a frame without locals, so callers must check for null.
     */
    public List<Integer> getLocalVarList() {
        return localVarList;
    }

    /**
     * Ids keep their order of arrival, duplicates included.
     */
    public void addLocalVar(int objId) {
        if (localVarList == null) {
            localVarList = new ArrayList<Integer>();
        }
        localVarList.add(objId);
    }
}

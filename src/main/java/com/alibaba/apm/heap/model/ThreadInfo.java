package com.alibaba.apm.heap.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread from the dump: name, id (the tag of its Thread object), state, frames from the top one
 * down, and the stack depth of each local variable object. The depth map stays null until the
 * first putLocal.
 */
public class ThreadInfo {
    private String name;
    private int id;
    private int state;
    /**
     * Never null. Frames are appended from the top frame down.
     */
    private List<StackInfo> stackInfoList = new ArrayList<StackInfo>();
    private Map<Integer, Integer> localDepth;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<StackInfo> getStackInfoList() {
        return stackInfoList;
    }

    /**
     * Null until the first putLocal, so callers must check for null.
     */
    public Map<Integer, Integer> getLocalDepth() {
        return localDepth;
    }

    /**
     * A repeated objId overwrites its depth, so only the last depth given is kept.
     */
    public void putLocal(int objId, int depth) {
        if (localDepth == null) {
            localDepth = new HashMap<Integer, Integer>();
        }
        localDepth.put(objId, depth);
    }
}

package com.alibaba.apm.common.heap;

/**
 * Stand-in for the handler type of the monitoring agent that hosts this jar (not part of this
 * project): the host calls heapDump when a heap dump is asked for.
 */
public interface HeapDumpHandler {

    boolean heapDump(boolean isManual, String desc);
}

package com.alibaba.apm.stub;

import com.alibaba.apm.heap.attach.ManualHeapDumpHandler;

/**
 * Host example: stands in for the monitoring agent that hosts this jar and does its part and no
 * more. It asks for one manual heap dump and prints the answer; the observer runs on a non-daemon
 * thread, so this JVM stays up until the observer has dumped it.
 *
 * java -DdumpServer=http://localhost:PORT/ -cp heap-1.0.jar com.alibaba.apm.stub.HostExample [DESC]
 */
public class HostExample {

    public static void main(String[] args) {
        String desc = args.length > 0 ? args[0] : "host example";
        boolean isDump = new ManualHeapDumpHandler().heapDump(true, desc);
        System.out.println("heapDump: " + isDump);
    }
}

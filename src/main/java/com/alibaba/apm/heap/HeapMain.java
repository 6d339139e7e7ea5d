/*
 * Command-line entry that chooses between dumping a heap and parsing a stored dump, based on
 * system properties.
 */
package com.alibaba.apm.heap;

import com.alibaba.apm.heap.utils.SimpleLogger;

public class HeapMain {
    public static void main(String[] args) {
        String pidStr = System.getProperty("dumpPid");
        String ossPath = System.getProperty("ossPath");

        // dumpPid wins when both properties are set; with neither set, the program does nothing.
        if (pidStr != null) {
            SimpleLogger.writeLog("begin dump:" + System.getProperty("dumpId"));
            HeapDumpObserver.dumpAndUpload();
        } else if (ossPath != null) {
            SimpleLogger.writeLog("begin parse:" + ossPath);
            HeapParseObserver.parse(ossPath);
        }
    }
}

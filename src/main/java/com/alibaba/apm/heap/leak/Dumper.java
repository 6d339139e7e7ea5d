package com.alibaba.apm.heap.leak;

import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.heap.utils.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;

/**
 * Starts the dump observer for this JVM. A JVM cannot attach to itself, so the observer is a
 * separate java process running HeapMain from the heap-rc.jar that FileUtil copies into the work
 * dir; it reads the store key from the file named after the dumpId.
 */
public class Dumper {

    /**
     * Writes ossKey to workDir/dumpId, then runs the observer and blocks until it exits. A nonzero
     * exit or any failure is only logged and never thrown.
     */
    public static void startObserver(String dumpId, String ossKey) {
        try {
            String workDir = FileUtil.getWorkDir();
            // false overwrites any key file left by an earlier run with the same dumpId.
            FileWriter fw = new FileWriter(workDir + File.separator + dumpId, false);
            fw.write(ossKey);
            fw.close();

            // RuntimeMXBean name is "pid@host"
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            String jar = workDir + File.separator + "lib" + File.separator + "heap-rc.jar";
            ProcessBuilder builder = new ProcessBuilder(java, "-DdumpPid=" + pid, "-DdumpId=" + dumpId,
                    "-cp", jar, "com.alibaba.apm.heap.HeapMain");
            // The child writes to this process's console, so no pipe fills up and stalls it.
            builder.inheritIO();
            // Blocks the calling thread for the whole dump and upload.
            int code = builder.start().waitFor();
            if (code != 0) {
                TraceLogger.warn("heap dump observer exit:" + code + ", dumpId:" + dumpId);
            }
        } catch (Throwable e) {
            TraceLogger.warn("fail to start heap dump observer, dumpId:" + dumpId, e);
        }
    }
}

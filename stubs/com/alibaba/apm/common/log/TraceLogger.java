package com.alibaba.apm.common.log;

/**
 * Stand-in for the logger of the monitoring agent that hosts this jar (not part of this project):
 * it prints each warning to standard error.
 */
public class TraceLogger {

    public static void warn(String msg) {
        System.err.println("[heap] WARN " + msg);
    }

    public static void warn(String msg, Throwable t) {
        System.err.println("[heap] WARN " + msg);
        t.printStackTrace();
    }
}

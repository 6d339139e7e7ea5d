package com.alibaba.apm.heap;

import com.alibaba.apm.heap.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The JVM the dump tests take apart, run as a child process: a holder whose field big keeps 200
 * byte[10000] and whose chain next.next.next ends in a byte[1000000] tail, a thread whose running
 * method keeps a byte[3000000] in a local variable, and args[0] Long objects in an array.
 * It prints "ready PID" and stays up until its input closes. The static helpers start it and run
 * dump mode against it.
 */
public class DumpTarget {
    static Holder holder;
    static Object[] many;

    // interface fields come first in the field index, so big's name proves the agent counts them
    interface Named {
        String NAME = "holder";
    }

    static class Holder implements Named {
        /**
         * A primitive field holds no reference, so it never shows in the dominator tree.
         */
        int count;
        List<byte[]> big = new ArrayList<byte[]>();
        Holder next;
        byte[] tail;
    }

    public static void main(String[] args) throws Exception {
        holder = new Holder();
        for (int i = 0; i < 200; i++) {
            holder.big.add(new byte[10000]);
        }
        // the tail sits at depth 5 of the dominator tree, the deepest level printed
        holder.next = new Holder();
        holder.next.next = new Holder();
        holder.next.next.next = new Holder();
        holder.next.next.next.tail = new byte[1000000];
        many = new Object[Integer.parseInt(args[0])];
        for (int i = 0; i < many.length; i++) {
            // Values from 1000 up lie outside Long's cache of -128..127, so every element is a
            // distinct object.
            many[i] = Long.valueOf(1000L + i);
        }
        final CountDownLatch holding = new CountDownLatch(1);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                holdLocal(holding);
            }
        }, "local-holder");
        // Daemon, so this thread never keeps the target alive on its own.
        thread.setDaemon(true);
        thread.start();
        // Waits until the local array exists, so any dump taken after "ready" sees it.
        holding.await();
        System.out.println("ready " + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        // Returns on the first byte or at end of input. destroy() in the test ends the process
        // either way.
        System.in.read();
    }

    static void holdLocal(CountDownLatch holding) {
        byte[] local = new byte[3000000];
        holding.countDown();
        // Reading local in the loop keeps it live, so the array stays held by this frame.
        while (local.length > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the frame, and the array is no longer held.
                return;
            }
        }
    }

    /**
     * Starts a java child on the classes of this project (main and test) with the given arguments.
     */
    public static Process java(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        // Both code sources: the test classes for DumpTarget and the main classes for the agent
        // code.
        command.add(new File(DumpTarget.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        for (String arg : args) {
            command.add(arg);
        }
        // Merged output lets readyPid find the ready line even among error output.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * Waits for the target's "ready PID" line and returns the pid.
     */
    public static String readyPid(Process target) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(target.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("ready ")) {
                // Strips the 6 characters of "ready ".
                return line.substring(6);
            }
        }
        throw new IllegalStateException("dump target ended before it was ready");
    }

    public static void writeKey(String path, int port) throws Exception {
        FileWriter fw = new FileWriter(path);
        // Base64 of "endpoint,keyId,secret,bucket", the format DecryptUtil decodes.
        fw.write(Base64.getEncoder().encodeToString(("http://localhost:" + port + "/,heapKey,heapSecret,heap").getBytes("UTF-8")));
        fw.close();
    }

    /**
     * Runs dump mode as HeapMain does, with the store key where it looks for it.
     */
    public static void dump(String pid, String dumpId, int port) throws Exception {
        // workDir/dumpId is where the observer looks for the key.
        writeKey(FileUtil.getWorkDir() + File.separator + dumpId, port);
        // The properties are set in this JVM, so the dump runs in-process instead of through a
        // child observer.
        System.setProperty("dumpPid", pid);
        System.setProperty("dumpId", dumpId);
        HeapDumpObserver.dumpAndUpload();
    }
}

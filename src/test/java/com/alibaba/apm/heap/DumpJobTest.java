/*
 * Starts one DumpTarget child JVM and one local StoreServer for the whole class, runs dump mode
 * against the child and checks what lands in the store directory. A dumpId of the form part1_part2
 * is stored under part2/part1, and each test uses its own dumpId so the shared child and store
 * never mix their uploads. The dumps are parsed with JvmtiHeapParser and matched against the
 * objects DumpTarget is known to hold.
 */
package com.alibaba.apm.heap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.apm.heap.analysis.JvmtiHeapParser;
import com.alibaba.apm.heap.utils.FileUtil;
import com.alibaba.apm.heap.utils.ZipUtil;
import com.alibaba.apm.stub.StoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpJobTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static StoreServer server;
    private static File storeDir;
    private static Process target;
    private static String pid;

    @BeforeClass
    public static void startTargetAndStore() throws Exception {
        storeDir = tmp.newFolder("store");
        // Port 0 lets the server pick a free port, read back with getPort; the key id, secret and
        // bucket match those DumpTarget.writeKey encodes.
        server = new StoreServer(0, storeDir, "heapKey", "heapSecret", "heap");
        // With "0" the target allocates no Long objects, leaving the holder chain and the thread's
        // local as the large objects.
        target = DumpTarget.java(DumpTarget.class.getName(), "0");
        // Blocks until the child prints its pid, so no test dumps before its objects exist.
        pid = DumpTarget.readyPid(target);
    }

    @AfterClass
    public static void stopTargetAndStore() {
        target.destroy();
        server.stop();
    }

    @Test
    public void dumpsTheTargetIntoTheStore() throws Exception {
        DumpTarget.dump(pid, "201804031049_dumpAgent", server.getPort());
        File dir = new File(storeDir, "dumpAgent/201804031049");
        assertTrue(new File(dir, "agent").isFile());
        assertTrue(attachLogs(dir).contains("suc upload"));
        File unzipped = tmp.newFolder();
        ZipUtil.unzip(new File(dir, "heap_dump.zip").getPath(), unzipped.getPath());

        JvmtiHeapParser parser = new JvmtiHeapParser();
        assertTrue(parser.parse(new File(unzipped, "heap_dump.bin")));
        // The 200 byte[10000] arrays retain 2,000,000 bytes; the upper bound leaves room for the
        // ArrayList, its backing array and headers.
        long retained = number(parser.getDominator(), "([\\d,]+)   \\S+%   \\S+%   \\s*--\\[field big\\] java\\.util\\.ArrayList\n");
        assertTrue(retained + " retained", retained > 2000000 && retained < 2100000);
        // The tail sits four holders deep, so this checks the deepest printed level still appears.
        assertTrue(parser.getDominator(), parser.getDominator().contains("          --[field tail] byte[]\n"));
        String stack = parser.getThreadStack();
        assertTrue(stack, stack.contains("local-holder [no."));
        // The 3,000,0dd pattern allows for the array header on top of the 3,000,000 elements.
        assertTrue(stack, Pattern.compile("com\\.alibaba\\.apm\\.heap\\.DumpTarget\\.holdLocal\\(\\.\\.\\.\\) \n\\s+\\[local variable \\d+\\] byte\\[\\] holds 3,000,0\\d\\d B").matcher(stack).find());
        long byteArrays = number(parser.getHisto(), " ([\\d,]+)  \\s*[\\d,]+  \\S+%  byte\\[\\]\n");
        // Above 201 means at least the 200 list elements, the tail and the local array.
        assertTrue(byteArrays + " byte[]", byteArrays > 201);
    }

    @Test
    public void repeatedDumpIdStopsWithoutDumping() throws Exception {
        DumpTarget.dump(pid, "201804031050_againAgent", server.getPort());
        File dir = new File(storeDir, "againAgent/201804031050");
        File zip = new File(dir, "heap_dump.zip");
        // Deleting the zip makes a second upload visible; the repeated dumpId must leave it absent
        // and log a refusal.
        assertTrue(zip.delete());

        DumpTarget.dump(pid, "201804031050_againAgent", server.getPort());
        assertFalse(zip.exists());
        assertTrue(attachLogs(dir).contains("fail to dump,had dumped"));
    }

    @Test
    public void dumpIdWithoutUnderscoreUploadsOnlyTheLog() throws Exception {
        DumpTarget.dump(pid, "201804031051", server.getPort());
        // With no underscore, the upload goes to null/null and holds only the attach log.
        assertArrayEquals(new String[]{"attach.log"}, new File(storeDir, "null/null").list());
        assertArrayEquals(new String[]{"null"}, new File(storeDir, "null").list());
    }

    @Test
    public void dumpsFromAnInstallPathWithASpace() throws Exception {
        File jar = new File(tmp.getRoot(), "with space/lib/heap-1.0.jar");
        jar.getParentFile().mkdirs();
        // The main classes directory is packed into a jar so the observer runs from a path
        // containing a space.
        String classes = new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String javaBin = System.getProperty("java.home") + "/bin/";
        assertEquals(0, new ProcessBuilder(javaBin + "jar", "cf", jar.getPath(), "-C", classes, ".").start().waitFor());
        File workDir = new File(tmp.getRoot(), "with space/heap");
        workDir.mkdirs();
        // The key file is named after the dumpId and placed in the work dir next to lib.
        DumpTarget.writeKey(new File(workDir, "201804031053_spaceAgent").getPath(), server.getPort());

        Process observer = new ProcessBuilder(javaBin + "java", "-DdumpPid=" + pid, "-DdumpId=201804031053_spaceAgent",
                "-cp", jar.getPath(), "com.alibaba.apm.heap.HeapMain").redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "observer.out")).start();
        assertEquals(0, observer.waitFor());
        assertTrue(new File(storeDir, "spaceAgent/201804031053/heap_dump.zip").isFile());
        // The observer copies its own jar into workDir/lib as heap-rc.jar; equal length shows the
        // copy is complete.
        assertEquals(jar.length(), new File(workDir, "lib/heap-rc.jar").length());
    }

    /**
     * The text of every attach.log<time> uploaded into dir.
     */
    private static String attachLogs(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File log : dir.listFiles()) {
            if (log.getName().startsWith("attach.log")) {
                sb.append(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Fails with the whole text when regex finds nothing, else parses group 1 without separators,
     * so "2,001,234" gives 2001234.
     */
    static long number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return Long.parseLong(matcher.group(1).replace(",", ""));
    }
}

/*
 * Runs the heap parse end to end against a local StoreServer. dumpIntoStore runs once before all
 * tests. It starts the store on a system-chosen port, has DumpTarget dump a target process into it
 * under parseAgent/201804031052, and writes a key file for that port. The static server, storeDir
 * and dumpDir it sets are shared by every test. Two tests add their own folders to the same store,
 * and the last compares an in-memory parse with one run in a 48 MB child JVM.
 */
package com.alibaba.apm.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.apm.heap.analysis.JvmtiHeapParser;
import com.alibaba.apm.heap.utils.FileUtil;
import com.alibaba.apm.heap.utils.ZipUtil;
import com.alibaba.apm.stub.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseJobTest {
    /**
     * A class rule, so one folder serves every test and already exists when dumpIntoStore runs;
     * JUnit deletes it after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once by dumpIntoStore. dumpDir is where the dump job put heap_dump.zip and where the
     * parse writes result.log, parse.log and status.
     */
    private static StoreServer server;
    private static File storeDir;
    private static File dumpDir;

    /**
     * One dump of the target, with 900,000 Long objects in an array so that a 48 MB heap holds at
     * most 30 bytes per reference, taken by the dump job into the store.
     */
    @BeforeClass
    public static void dumpIntoStore() throws Exception {
        storeDir = tmp.newFolder("store");
        server = new StoreServer(0, storeDir, "heapKey", "heapSecret", "heap");
        Process target = DumpTarget.java(DumpTarget.class.getName(), "900000");
        try {
            // The name 201804031052_parseAgent becomes the store path parseAgent/201804031052,
            // which the checks below rely on.
            DumpTarget.dump(DumpTarget.readyPid(target), "201804031052_parseAgent", server.getPort());
        } finally {
            // In finally, so the target process is ended even when the dump throws.
            target.destroy();
        }
        dumpDir = new File(storeDir, "parseAgent/201804031052");
        assertTrue(new File(dumpDir, "heap_dump.zip").isFile());
        DumpTarget.writeKey(FileUtil.getWorkDir() + "/../ossKey", server.getPort());
    }

    @AfterClass
    public static void stopStore() {
        server.stop();
    }

    @Test
    public void parsesTheDumpIntoResultLog() throws Exception {
        assertTrue(HeapParseObserver.parse("parseAgent/201804031052/heap_dump.zip"));
        String result = read(new File(dumpDir, "result.log"));
        assertTrue(result, result.contains("--[field big] java.util.ArrayList"));
        assertTrue(result, result.contains("local-holder [no."));
        assertTrue(result, result.contains("DumpTarget.holdLocal(...) \n"));
        // The pattern accepts 3,000,000 to 3,000,099 B, so a few bytes beyond the array contents
        // do not fail it.
        assertTrue(result, result.matches("(?s).*\\[local variable \\d+\\] byte\\[\\] holds 3,000,0\\d\\d B.*"));
        // The first number of the java.lang.Long histogram row must reach the 900,000 objects the
        // target created.
        assertTrue(DumpJobTest.number(result, "([\\d,]+)  \\s*[\\d,]+  \\S+%  java\\.lang\\.Long\n") >= 900000);
        assertTrue(DumpJobTest.number(result, "([\\d,]+)  \\s*[\\d,]+  \\S+%  byte\\[\\]\n") > 201);
        assertTrue(read(new File(dumpDir, "parse.log")).contains("suc to parse"));
        assertTrue(read(new File(dumpDir, "status")).contains(": running"));
    }

    @Test
    public void refusesAPathWithoutSlashAndAParsedDump() throws Exception {
        assertFalse(HeapParseObserver.parse("heap_dump.zip"));

        File parsed = new File(storeDir, "parseAgent/parsed");
        parsed.mkdirs();
        // An existing result.log marks this dump as parsed already: parse must refuse it and write
        // no status file.
        new File(parsed, "result.log").createNewFile();
        assertFalse(HeapParseObserver.parse("parseAgent/parsed/heap_dump.zip"));
        assertFalse(new File(parsed, "status").exists());
    }

    @Test
    public void unreadableDumpIsNotTakenAsParsed() throws Exception {
        // no ITEM_FLAG at the start: the parser returns false, and the downloaded zip must stay
        File bin = new File(tmp.newFolder(), "heap_dump.bin");
        Files.write(bin.toPath(), new byte[]{1, 2, 3, 4});
        File zip = new File(storeDir, "parseAgent/unreadable/heap_dump.zip");
        zip.getParentFile().mkdirs();
        ZipUtil.zip(bin.getPath(), zip.getPath());
        // parse downloads into /tmp under the dump's folder name. The finally block removes the
        // zip, the unzipped heap_dump.bin and the folder.
        File local = new File("/tmp/unreadable/heap_dump.zip");
        try {
            // parse still answers true although the parser fails; what is checked is that the
            // local zip is kept.
            assertTrue(HeapParseObserver.parse("parseAgent/unreadable/heap_dump.zip"));
            assertTrue(local.isFile());
        } finally {
            local.delete();
            new File("/tmp/unreadable/heap_dump.bin").delete();
            local.getParentFile().delete();
        }
    }

    @Test
    public void fileCacheBranchGivesTheSameResult() throws Exception {
        File dir = tmp.newFolder();
        ZipUtil.unzip(new File(dumpDir, "heap_dump.zip").getPath(), dir.getPath());
        File dump = new File(dir, "heap_dump.bin");
        JvmtiHeapParser parser = new JvmtiHeapParser();
        assertTrue(parser.parse(dump));
        String inMemory = parser.getDominator() + parser.getThreadStack() + parser.getHisto();

        File fileCache = new File(dir, "fileCache.log");
        // The child gets a 48 MB heap with the serial collector; the assertion on its output
        // confirms the parser took its file-cache branch there.
        Process child = DumpTarget.java("-Xmx48m", "-XX:+UseSerialGC", FileCacheParse.class.getName(), dump.getPath(), fileCache.getPath());
        // Reading the child's output to the end before waitFor keeps the child from blocking on a
        // full pipe.
        String output = readAll(child.getInputStream());
        assertEquals(output, 0, child.waitFor());
        assertTrue(output, output.contains("use file cache"));
        assertEquals(inMemory, read(fileCache));
    }

    /**
     * The child JVM of the file-cache test (without JUnit): parses args[0] and writes the three parts
     * to args[1].
     */
    public static class FileCacheParse {
        /**
         * The result of parse is not checked: the three parts are written regardless and compared
         * by the test.
         */
        public static void main(String[] args) throws Exception {
            JvmtiHeapParser parser = new JvmtiHeapParser();
            parser.parse(new File(args[0]));
            FileWriter fw = new FileWriter(args[1]);
            fw.write(parser.getDominator() + parser.getThreadStack() + parser.getHisto());
            fw.close();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int read;
        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
        return out.toString("UTF-8");
    }
}

/*
 * Checks ManualHeapDumpHandler against a local DumpGrantServer. With a server, heapDump returns
 * true and an observer thread later writes the granted store key to a file named
 * yyyyMMddHHmm_grantAgent in the work dir. With nothing listening, it returns false. Both tests
 * pass the address through the dumpServer system property, which stays set afterwards.
 */
package com.alibaba.apm.heap.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.apm.heap.utils.FileUtil;
import com.alibaba.apm.stub.DumpGrantServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManualHeapDumpHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void grantedDumpWritesTheKeyForTheObserver() throws Exception {
        File key = tmp.newFile();
        FileWriter fw = new FileWriter(key);
        fw.write("c3RvcmVLZXk=\n");
        fw.close();
        File workDir = new File(FileUtil.getWorkDir());
        // Files left by earlier runs are removed, so the poll below cannot pick up a stale key.
        for (File old : workDir.listFiles()) {
            if (old.getName().endsWith("_grantAgent")) {
                old.delete();
            }
        }
        DumpGrantServer server = new DumpGrantServer(0, "grantAgent", key);
        try {
            System.setProperty("dumpServer", "http://localhost:" + server.getPort() + "/");
            assertTrue(new ManualHeapDumpHandler().heapDump(true, "test"));
        } finally {
            server.stop();
        }
        // the observer thread writes <workdir>/<yyyyMMddHHmm>_grantAgent
        String written = null;
        // Polls up to 100 times, 100 ms apart, about 10 s in all. The length check skips a file
        // that has been created but not yet filled.
        for (int i = 0; i < 100 && written == null; i++) {
            for (File file : workDir.listFiles()) {
                if (file.getName().matches("\\d{12}_grantAgent") && file.length() > 0) {
                    written = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                }
            }
            Thread.sleep(100);
        }
        assertEquals("c3RvcmVLZXk=", written);
    }

    @Test
    public void noServerMeansNoDump() throws Exception {
        // The port comes from a socket that is closed again at once, so nothing listens there when
        // heapDump connects.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("dumpServer", "http://localhost:" + port + "/");
        assertFalse(new ManualHeapDumpHandler().heapDump(true, "test"));
    }
}

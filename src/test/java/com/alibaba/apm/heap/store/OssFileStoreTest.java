/*
 * Exercises OssFileStore against a StoreServer started fresh for each test in its own temporary
 * folder. keyFile builds the Base64 key that start reads: endpoint, key id, secret and bucket
 * joined by commas. The tests cover these cases: plain and streamed uploads with existence checks
 * and downloads, a file larger than one part taking the multipart path, a wrong secret that start
 * accepts but the server refuses, and stop(true) emptying the key file.
 */
package com.alibaba.apm.heap.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.apm.stub.StoreServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OssFileStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StoreServer server;
    private File storeDir;

    @Before
    public void startServer() throws Exception {
        storeDir = tmp.newFolder("store");
        server = new StoreServer(0, storeDir, "heapKey", "heapSecret", "heap");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File keyFile(String secret) throws Exception {
        File key = tmp.newFile();
        FileWriter fw = new FileWriter(key);
        // Only the secret varies. Any other secret than heapSecret gives signatures the server
        // answers with 403.
        fw.write(Base64.getEncoder().encodeToString(("http://localhost:" + server.getPort() + "/,heapKey," + secret + ",heap").getBytes("UTF-8")));
        fw.close();
        return key;
    }

    @Test
    public void uploadsChecksAndDownloadsObjects() throws Exception {
        OssFileStore store = new OssFileStore();
        assertTrue(store.start(keyFile("heapSecret").getPath()));

        File src = tmp.newFile();
        FileWriter fw = new FileWriter(src);
        fw.write("dump bytes");
        fw.close();
        // Both upload forms are covered, one from a file path and one from a stream with its
        // length.
        assertTrue(store.uploadFile("app1/201804031049/file.bin", src.getPath()));
        byte[] streamed = "stream bytes".getBytes("UTF-8");
        assertTrue(store.uploadFile("app1/201804031049/stream.bin", new ByteArrayInputStream(streamed), streamed.length));

        assertTrue(store.isExistFile("app1/201804031049/file.bin"));
        File down = new File(tmp.getRoot(), "down");
        assertTrue(store.downloadFile("app1/201804031049/file.bin", down.getPath()));
        assertArrayEquals(md5(src), md5(down));
        // The same local file is reused; the content check below shows this download replaced it
        // rather than appending.
        assertTrue(store.downloadFile("app1/201804031049/stream.bin", down.getPath()));
        assertEquals("stream bytes", new String(Files.readAllBytes(down.toPath()), "UTF-8"));

        assertFalse(store.isExistFile("app1/201804031049/missing"));
        File missing = new File(tmp.getRoot(), "missing");
        assertFalse(store.downloadFile("app1/201804031049/missing", missing.getPath()));
        // A failed download must not leave an empty local file behind.
        assertFalse(missing.exists());
    }

    @Test
    public void largeFileGoesThroughMultipartUpload() throws Exception {
        OssFileStore store = new OssFileStore();
        store.start(keyFile("heapSecret").getPath());
        // sparse, just over one 200 MiB part, with marks on both sides of the part boundary
        File big = tmp.newFile();
        // 200 MiB is 209,715,200 bytes; with 4,096 bytes more the file needs a second, small part.
        // setLength leaves the unwritten bytes as holes where the file system allows it.
        long part = 200 * 1024 * 1024L;
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        raf.setLength(part + 4096);
        // The mark at part - 3 crosses the part boundary, so parts joined at the wrong offset
        // would change the MD5.
        for (long pos : new long[]{0, part - 3, part, part + 4000}) {
            raf.seek(pos);
            raf.write(("mark" + pos).getBytes("UTF-8"));
        }
        raf.close();

        assertTrue(store.uploadFile("app1/big/heap_dump.zip", big.getPath()));
        // The server writes under .uploads only for multipart parts, so this folder proves that
        // path was taken.
        assertTrue(new File(storeDir, ".uploads").isDirectory());
        File down = new File(tmp.getRoot(), "bigDown");
        assertTrue(store.downloadFile("app1/big/heap_dump.zip", down.getPath()));
        assertEquals(big.length(), down.length());
        assertArrayEquals(md5(big), md5(down));
    }

    @Test
    public void wrongSecretStartsButEveryCallIsRefused() throws Exception {
        OssFileStore good = new OssFileStore();
        good.start(keyFile("heapSecret").getPath());
        // The object exists, so the refusals below come from the wrong signature and not from a
        // missing object.
        good.uploadFile("app1/t/agent", new ByteArrayInputStream("agent".getBytes("UTF-8")), 5);

        OssFileStore store = new OssFileStore();
        assertTrue(store.start(keyFile("otherSecret").getPath()));
        assertFalse(store.isExistFile("app1/t/agent"));
        assertFalse(store.downloadFile("app1/t/agent", new File(tmp.getRoot(), "refused").getPath()));
        assertFalse(store.uploadFile("app1/t/other", new ByteArrayInputStream("x".getBytes("UTF-8")), 1));
        // The refused upload left nothing in the store.
        assertFalse(new File(storeDir, "app1/t/other").exists());
    }

    @Test
    public void stopWithCleanEmptiesTheKeyFile() throws Exception {
        File key = keyFile("heapSecret");
        OssFileStore store = new OssFileStore();
        store.start(key.getPath());
        assertTrue(store.stop(true));
        assertEquals(0, key.length());
    }

    private static byte[] md5(File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        // Reads in 64 KiB chunks, so the 200 MiB file is never held in memory at once.
        byte[] bytes = new byte[1 << 16];
        int read;
        while ((read = in.read(bytes)) != -1) {
            md5.update(bytes, 0, read);
        }
        in.close();
        return md5.digest();
    }
}

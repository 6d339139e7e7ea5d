/*
 * Takes a heap dump of a target JVM and uploads it to remote file storage, driven by the dumpPid
 * and dumpId system properties. The dumpId is split into a time and an agent id, which name the
 * remote folder; an "agent" marker file in that folder makes a repeated run with the same dumpId
 * stop early. HeapAttach loads the dump agent into the target process, and then a fixed local dump
 * file is zipped, uploaded and deleted. The store is started first and stopped last, and the local
 * log is uploaded at the end of the run.
 */
package com.alibaba.apm.heap;

import com.alibaba.apm.heap.attach.HeapAttach;
import com.alibaba.apm.heap.store.FileStore;
import com.alibaba.apm.heap.store.OssFileStore;
import com.alibaba.apm.heap.utils.FileUtil;
import com.alibaba.apm.heap.utils.SimpleLogger;
import com.alibaba.apm.heap.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeapDumpObserver {
    public static void dumpAndUpload(){
        String pidStr = System.getProperty("dumpPid");
        String dumpId = System.getProperty("dumpId");

        String agentId = null;
        String time = null;
        boolean parseDumpId = false;
        if(dumpId != null){
            // The id is split at the first underscore: "t9_a1" gives time "t9" and agentId "a1",
            // so the remote folder is "a1/t9/". With no underscore, or one at index 0, parseDumpId
            // stays false.
            int sepIndex = dumpId.indexOf("_");
            if(sepIndex>0) {
                agentId = dumpId.substring(sepIndex + 1);
                time = dumpId.substring(0, sepIndex);
                parseDumpId = true;
            }
        }
        String path = agentId + File.separator+time+File.separator;

        String ossKeyPath = FileUtil.getWorkDir() + File.separator + dumpId;
        // Without a parsed id, only the log is uploaded, as attach.log, and nothing is dumped.
        if(parseDumpId == false){
            SimpleLogger.writeLog("fail parse dumpId:" + dumpId);
            try {
                FileStore storeServer = new OssFileStore();
                storeServer.start(ossKeyPath);
                storeServer.uploadFile(path + "attach.log" , SimpleLogger.getLogPath());
                storeServer.stop(false);
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail upload log:",e);
            }
            return;
        }
        FileStore storeServer = new OssFileStore();
        try {
            storeServer.start(ossKeyPath);
            String agent = "agent";
            String agentPath = path + agent;
            // The marker is written before the dump starts, so a second run with the same dumpId
            // stops here. The return still runs the finally block, which uploads the log.
            if(storeServer.isExistFile(agentPath)){
                SimpleLogger.writeLog("fail to dump,had dumped");
                return;
            }
            InputStream is = new ByteArrayInputStream(agent.getBytes());
            storeServer.uploadFile(agentPath,is, agent.length());

            HeapAttach heapAttach = new HeapAttach();
            // dump returns false only when the attach classes cannot be loaded or an error is
            // thrown; a missing or unmatched pid still yields true.
            boolean isAttach = heapAttach.dump(pidStr);

            if (isAttach) {
                String heapFilePath = "/tmp/heap_dump.bin";
                String heapZipFilePath = "/tmp/heap_dump.zip";
                ZipUtil.zip(heapFilePath, heapZipFilePath);
                storeServer.uploadFile(path + "heap_dump.zip", heapZipFilePath);

                File heapFile = new File(heapFilePath);
                if(heapFile.exists()){
                    heapFile.delete();
                }
                File heapZipFile = new File(heapZipFilePath);
                if(heapZipFile.exists()){
                    heapZipFile.delete();
                }
                SimpleLogger.writeLog("suc upload");
            }
        } catch (Throwable e) {
            SimpleLogger.writeLog("fail dump:" ,e);
        } finally {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String timeStr = df.format(new Date());
                // The 14-digit timestamp suffix keeps the logs of separate runs from replacing
                // each other in the same folder.
                storeServer.uploadFile(path + "attach.log" + timeStr, SimpleLogger.getLogPath());
                storeServer.stop(true);
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail upload log:",e);
            }
        }
    }
}

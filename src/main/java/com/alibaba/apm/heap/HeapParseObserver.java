/*
 * Parses a zipped heap dump held in remote storage and uploads a text report beside it. The zip is
 * downloaded into a local /tmp folder and unzipped. A JvmtiHeapParser then builds the report on a
 * separate thread, while the calling thread polls it each minute and refreshes a status file. The
 * worker uses the same fileStore as the caller, so start must run before the thread is created. An
 * existing result.log makes the call return early, and the parse log is uploaded in the finally
 * block whatever happens in the try.
 */
package com.alibaba.apm.heap;

import com.alibaba.apm.heap.analysis.JvmtiHeapParser;
import com.alibaba.apm.heap.store.FileStore;
import com.alibaba.apm.heap.store.OssFileStore;
import com.alibaba.apm.heap.utils.CacheUtil;
import com.alibaba.apm.heap.utils.FileUtil;
import com.alibaba.apm.heap.utils.SimpleLogger;
import com.alibaba.apm.heap.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HeapParseObserver {
   public static boolean parse(final String ossPath){
       // The path must have a slash after its first character, as in "app/x/heap_dump.bin", whose
       // folder ossDir is "app/x". The report, the parse log and the status file all go into that
       // folder.
       if(ossPath == null || ossPath.lastIndexOf("/")<=0) {
           SimpleLogger.writeLog("fail to parse, err path:" + ossPath);
           return false;
       }
      final FileStore fileStore = new OssFileStore();
      final String ossDir = ossPath.substring(0,ossPath.lastIndexOf("/"));
      final String parseLog =  ossDir+ "/parse.log";
      final String resultLog =  ossDir+ "/result.log";

      final String statusLog = ossDir+ "/status";
      String dumpTmpPath = "/tmp/"+ UUID.randomUUID();
      // The local folder is named after the last segment of ossDir, so "app/x" gives "/tmp/x". A
      // one-segment ossDir falls back to a folder named by a random UUID.
      if(ossDir.lastIndexOf("/") > 0){
          dumpTmpPath = "/tmp"+ossDir.substring(ossDir.lastIndexOf("/"));
      }
      final String dumpDir = dumpTmpPath;
      final String dumpPath = dumpTmpPath+"/heap_dump.bin";
      final Callable<Boolean> callable = new Callable<Boolean>(){
          @Override
          public Boolean call(){
              try {
                  JvmtiHeapParser heapParser = new JvmtiHeapParser();
                  boolean isSuc = heapParser.parse(new File(dumpPath));
                  if (isSuc) {
                      StringBuilder sb = new StringBuilder();
                      // The report is the dominator, thread stack and histogram text, joined in
                      // that order with no separators added here.
                      sb.append(heapParser.getDominator());
                      sb.append(heapParser.getThreadStack());
                      sb.append(heapParser.getHisto());
                      // The length passed is the byte count, which differs from the character
                      // count when the text has multi-byte characters.
                      byte[] result = sb.toString().getBytes();
                      fileStore.uploadFile(resultLog, new ByteArrayInputStream(result), result.length);
                      File dumpFile = new File(dumpPath);
                      if (dumpFile.exists()){
                          dumpFile.delete();
                      }
                  } else {
                      return false;
                  }
              } catch (Throwable e) {
                  SimpleLogger.writeLog("fail to parse ",e);
                  // On any failure, the entries directly under the CacheUtil cache folder are
                  // deleted; File.delete removes a subfolder only if it is empty.
                  File f = new File(CacheUtil.getCacheFilePath());
                  if(f.exists() && f.isDirectory()){
                      File[] children = f.listFiles();
                      for(File child:children){
                          child.delete();
                      }
                  }
                  return false;
              }
              return true;
          }
      };

      Date begin = new Date();
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
      try {
          String agentDir = FileUtil.getWorkDir();
          // The key location is a sibling of the work directory, unlike the dump side, which uses
          // a folder under the work directory named by dumpId.
          String ossKeyPath = agentDir + "/../ossKey";
          fileStore.start(ossKeyPath);
          // An existing result.log means this dump was already parsed; returning here still runs
          // the finally block.
          if(fileStore.isExistFile(resultLog)){
              SimpleLogger.writeLog("had result file");
              return false;
          }
          fileStore.uploadFile(statusLog, getStatusInfo(dateFormat, begin),1024);
          File dumpDirFile = new File(dumpDir);
          if(!dumpDirFile.exists() || !dumpDirFile.isDirectory()){
              dumpDirFile.mkdirs();
          }

          String zipFile = dumpDir + "/heap_dump.zip";
          boolean isDownload = fileStore.downloadFile(ossPath, zipFile);
          if(isDownload){
              ZipUtil.unzip(zipFile, dumpDir);
             FutureTask<Boolean> future =  new FutureTask<Boolean>(callable);
             new Thread(future).start();
              // The sleep comes before each check, so even a fast parse is reported only after at
              // least one minute. Until the task is done, each pass rewrites the status file with
              // a fresh running time.
              while (true) {
                  Thread.sleep(60 * 1000);
                  if (future.isDone()) {
                      // get does not block, because isDone is already true. The zip is deleted
                      // only after a successful report.
                      boolean isSucToWrite = future.get();
                      if(isSucToWrite){
                          SimpleLogger.writeLog("suc to parse");
                          File dumpZipFile = new File(zipFile);
                          if(dumpZipFile.exists()){
                              dumpZipFile.delete();
                          }
                          break;
                      }else {
                          SimpleLogger.writeLog("fail to write");
                          break;
                      }
                  } else {
                      fileStore.uploadFile(statusLog, getStatusInfo(dateFormat,begin),1024);
                  }
              }
          }
      } catch (Throwable e) {
          SimpleLogger.writeLog("fail to parse",e);
      }finally {
          try {
              fileStore.uploadFile(parseLog, SimpleLogger.getLogPath());
              fileStore.stop(false);
          } catch (Throwable e) {
              SimpleLogger.writeLog("fail to upload parse log ",e);
          }
      }
      // This is also reached after a failed download, a failed parse or a caught error; false is
      // returned only for a bad path or an existing result.
      return true;
   }

   /**
    * Builds text like "<begin> : begin<now> : running,ip:<ip>". The trailing space in the date
    * pattern makes the gap before each colon, and the ip comes from the "ip" property, defaulting
    * to 127.0.0.1.
    */
   private static InputStream getStatusInfo(DateFormat dateFormat,Date begin){
       StringBuilder sb = new StringBuilder();
       sb.append(dateFormat.format(begin)).append(": begin");
       Date now = new Date();
       sb.append(dateFormat.format(now)).append(": running");
       sb.append(",ip:"+System.getProperty("ip","127.0.0.1"));
       return new ByteArrayInputStream(sb.toString().getBytes());
   }

   public static void main(String[] args){
       // 测试代码
       String ossPath = "APP_ID_PLACEHOLDER/201804031049192.168.5.1/heap_dump.bin";
       parse(ossPath);
   }
}

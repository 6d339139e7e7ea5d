/*
 * Appends timestamped text and stack traces to a log file in the work directory, which getLogPath
 * chooses once per run, and can read the whole file back as a string. Every write opens and closes
 * the file, and write failures are ignored.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 简单的错误日志记录器
 *
 */
public class SimpleLogger {
    /**
     * Chosen on first use, named after that moment's timestamp in FileUtil.getWorkDir(), and
     * reused for the rest of the run.
     */
    private static String HEAP_LOG_PATH = null;


    public static String getLogPath() {
        // Each run starts a fresh file: an existing file with the same timestamp name is deleted
        // before an empty one is created.
        if(HEAP_LOG_PATH == null){
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String logPath = FileUtil.getWorkDir();
            HEAP_LOG_PATH = logPath + File.separator + dateFormat.format(new Date()) + ".log";

            File file = new File (HEAP_LOG_PATH);
            if(file.exists()){
                file.delete();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return HEAP_LOG_PATH;
    }

    public static void writeLog(String content) {

        writeLog(getLogPath(), content);
    }

    public static void writeLog(String content, Throwable t) {

        writeLog(getLogPath(), content, t);
    }

    /**
     * With two strings, the first is the file path, not the content; a null content writes
     * nothing.
     */
    public static void writeLog(String filePath, String content) {
        try{
            if (content == null){
                return;
            }
            FileWriter fw = new FileWriter(filePath, true);
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
                fw.write(dateFormat.format(new Date()) + content + "\n");
                fw.flush();
            } finally {
                fw.close();
            }
        }catch(Exception e) {
        }
    }

    /**
     * msg is written without a trailing newline, so the stack trace starts on the same line.
     */
    public static void writeLog(String filePath, String msg, Throwable t) {
        try {
            FileWriter fw = new FileWriter(filePath, true);
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
                fw.write(dateFormat.format(new Date()) + msg);
                PrintWriter pw = new PrintWriter(fw);
                t.printStackTrace(pw);
                pw.flush();
            } finally {
                fw.close();
            }
        }catch (Exception e) {
        }
    }

    /**
     * The byte array is sized from the file length at this moment. On any failure the error is
     * logged to this same file and an empty string is returned.
     */
    public static String readLog() {
        File file = new File(getLogPath());
        long fileLength = file.length();
        byte[] fileContent = new byte[(int) fileLength];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(fileContent);
            } finally {
                in.close();
            }
            return new String(fileContent);
        } catch (Throwable e) {
            writeLog("fail to upload", e);
            return "";
        }
    }

}

/*
 * Finds or builds a work directory next to the running heap jar, and copies that jar into its lib
 * folder as heap-rc.jar. getWorkDir takes the jar path from the class's code source, or from
 * HEAP_JAR_PATH when there is none. It strips URL prefixes and nested-jar suffixes, then creates
 * heap and heap/lib as needed. Only a run that gets through the copy step stores its result in
 * WORK_DIR; every other exit is recomputed on the next call.
 */
package com.alibaba.apm.heap.utils;

import com.alibaba.apm.common.log.TraceLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.CodeSource;

public class FileUtil {

    private static String WORK_DIR = "";
    private static final String HEAP = "heap";
    private static final String LIB = "lib";

    /**
     * Fallback location, used only when the class has no code source.
     */
    public static String HEAP_JAR_PATH = "";

    public static String getWorkDir() {
        if(WORK_DIR != null && WORK_DIR.length() > 0) {
            return WORK_DIR;
        }
        CodeSource codeSource = FileUtil.class.getProtectionDomain().getCodeSource();
        String jarPath = "";
        if(codeSource == null && HEAP_JAR_PATH != null && HEAP_JAR_PATH.length() > 0) {
            jarPath = HEAP_JAR_PATH;
        } else if(codeSource != null) {
            // the location is URL-escaped (a space is "%20"); the file system wants it decoded
            jarPath = URI.create(codeSource.getLocation().getPath()).getPath();
        }

        // Looks for a file name starting with heap-; without one, the raw jarPath is returned at
        // the end.
        int jarIdx = jarPath.indexOf(File.separator + HEAP + "-");
        if(jarIdx > 0) {
            // Cuts back to the jar's folder, then one level further. On Unix,
            // /opt/app/lib/heap-x.jar gives /opt/app, while /opt/app/heap/lib/heap-x.jar gives
            // /opt/app/heap, which is returned at once.
            String subPath = jarPath.substring(0, jarIdx);
            int libIndex = subPath.lastIndexOf(File.separator);
            if(libIndex > 0) {
                String path = subPath.substring(0, libIndex);
                if(path.endsWith(File.separator + HEAP)) {
                    return path;
                }
                System.out.println("path:" + path);
                // Drops a scheme prefix up to the first path separator (':' on Unix), such as
                // file:.
                int filePathIndex = path.indexOf(File.pathSeparator);
                if(filePathIndex > 0) {
                    path = path.substring(filePathIndex+1);
                }

                // A '!' marks a jar inside another jar, so the outer jar's folder becomes the
                // base.
                int embedIndex = path.indexOf("!");
                if(embedIndex > 0) {
                    String subRoot = path.substring(0, embedIndex);
                    int fileSepIndex = subRoot.lastIndexOf(File.separator);
                    if (fileSepIndex > 0) {
                        path = subRoot.substring(0, fileSepIndex);
                    }
                }
                String workDirPath = path + File.separator + HEAP;
                if(path.endsWith(File.separator + HEAP)) {
                    workDirPath = path;
                }

                File workDir = new File(workDirPath);
                if(!workDir.exists() || !workDir.isDirectory()) {
                    workDir.mkdirs();
                }

                //拷贝heap.jar
                String rcFilePath = workDirPath + File.separator + LIB;
                File file = new File(rcFilePath + File.separator + "heap-rc.jar");
                try {
                    File rcDir = new File(rcFilePath);
                    if(!rcDir.exists() || !rcDir.isDirectory()) {
                        rcDir.mkdirs();
                    }
                    // The copy happens only when heap-rc.jar is absent; an existing file is kept
                    // as is.
                    if(!file.exists()) {
                        file.createNewFile();

                        InputStream input = null;
                        // A nested jar is read through its URL; otherwise the same prefix and '!'
                        // stripping turn jarPath into a plain file path.
                        if(embedIndex > 0) {
                            input = FileUtil.class.getProtectionDomain().getCodeSource().getLocation().openStream();
                        } else {
                            String libJar = jarPath;
                            int libSepIndex = jarPath.indexOf(File.pathSeparator);
                            if(libSepIndex > 0) {
                                libJar = libJar.substring(libSepIndex+1);
                            }
                            int jarIndex = libJar.indexOf("!");
                            if(jarIndex > 0) {
                                libJar = libJar.substring(0, jarIndex);
                            }
                            input = new FileInputStream(libJar);
                        }

                        try {
                            OutputStream out = new FileOutputStream(file);
                            try {
                                byte[] bytes = new byte[1024];
                                int read = 0;
                                while ((read = input.read(bytes)) != -1) {
                                    out.write(bytes, 0, read);
                                }
                            } finally {
                                out.close();
                            }
                        } finally {
                            input.close();
                        }
                    }
                } catch (Exception e) {
                    TraceLogger.warn("fail to copy heap.jar", e);
                    // a partial heap-rc.jar would never be copied again; the next call retries
                    file.delete();
                    return workDirPath;
                }

                WORK_DIR = workDirPath;
                return WORK_DIR;
            }
        }
        return jarPath;
    }

}

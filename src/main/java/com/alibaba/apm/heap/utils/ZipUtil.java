/*
 * Packs one file into a single-entry zip archive and unpacks every entry of an archive into a
 * directory. Both directions stream through one 64 KB copy loop, and each stream is closed in a
 * finally block, so a failed copy still releases its files.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Writes srcFile into zipFile as a single entry named after the file.
     */
    public static void zip(String srcFile, String zipFile) throws IOException {
        File src = new File(srcFile);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // Only the file's base name becomes the entry name, so unzipping recreates the file
            // directly under destDir.
            out.putNextEntry(new ZipEntry(src.getName()));
            InputStream in = new FileInputStream(src);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        } finally {
            out.close();
        }
    }

    /**
     * Extracts every file entry of zipFile into destDir, keeping the entry names.
     */
    public static void unzip(String zipFile, String destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against destDir as they stand, so a name with slashes
                // lands in subfolders.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created first because an archive may list a file before its folder,
                // or not list the folder at all.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // Reading the ZipInputStream returns -1 at the end of the current entry, not
                    // the archive, so each copy stops at its own entry.
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = new byte[64 * 1024];
        int read;
        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
    }
}

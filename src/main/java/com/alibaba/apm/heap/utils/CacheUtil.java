/*
 * Creates a cache directory named tmp plus a second-resolution timestamp under the working
 * directory, and hands back its path.
 */
package com.alibaba.apm.heap.utils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheUtil {
    private static String CACHE_FILE_PATH = null;
    public static String getCacheFilePath() {
        // Once set, the first path is returned to every later caller, so they all share one
        // directory.
        if(CACHE_FILE_PATH != null) {
            return CACHE_FILE_PATH;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String cacheFilePath = System.getProperty("user.dir") + "/tmp" + dateFormat.format(new Date());
        File f = new File(cacheFilePath);
        if(!f.exists()) {
            f.mkdirs();
        }
        CACHE_FILE_PATH = cacheFilePath;

        return cacheFilePath;
    }


}

package com.alibaba.apm.heap.store;

import java.io.InputStream;

/**
 * file操作基本类
 */

public interface FileStore {
     /**
     * 启动
     */
    boolean start(String config);

    /**
     * 文件上传操作
     */
    boolean uploadFile(String objName, String filePath);

    /**
     * 文件下载操作
     */
    boolean downloadFile(String objName, String filePath);

    /**
     * 上传文件流操作
     */
    boolean uploadFile(String objName, InputStream inputStream, long len);

    /**
     * 判断文件是否存在
     */
    boolean isExistFile(String objName);

    /**
     * 按需清理上传和下载文件
     */
    boolean stop(boolean isClean);
}

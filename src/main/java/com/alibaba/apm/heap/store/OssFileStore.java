/*
 * Implements FileStore over plain HTTP against an object-storage endpoint, signing each request
 * with credentials read from a key file. start must succeed first: until it does, every transfer
 * method returns false. Each request builds a newline-separated canonical string, and initHttpUrl
 * signs it into the Authorization header before connecting. Files over PAGE_SIZE go through
 * initMultiUpload, then partMultiUpload, then completeMultiUpload; smaller files and streams use a
 * single PUT. The endpoint and credentials are static and therefore shared by all instances, while
 * the bucket and key path belong to each instance.
 */
package com.alibaba.apm.heap.store;

import com.alibaba.apm.heap.utils.DecryptUtil;
import com.alibaba.apm.heap.utils.SignatureUtil;
import com.alibaba.apm.heap.utils.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OssFileStore implements FileStore {
    /**
     * Because these are static, a start on any instance overwrites the endpoint and credentials
     * for every instance.
     */
    private static String accessKeyId          = "";
    private static String accessKeySecret      = "";
    private static String endpoint                  = "";

    private String                  bucketName                  = "";
    private String ossKeyPath = null;

    /**
     * This flag is set only when start parses a four-field key line. Every request method and stop
     * return false while it is false.
     */
    private boolean isStarted = false;

    private static final String POST               = "POST";
    private static final String PUT                = "PUT";
    private static final String GET               = "GET";

    private static final String HTTP_SEG               = "/";
    private static final String NEW_LINE               = "\n";
    private static final String OCTET               = "application/octet-stream";
    private static final String EMPTY_STR               = "";
    private static final String CONTENT_LEN               = "Content-Length";
    private static final String ALIYUNCS               = "\\.aliyuncs\\.com";
    private static final String INTERNAL_ALIYUNCS               = "-internal\\.aliyuncs\\.com";
    private static final String UPLOADID               = "UploadId";

    /**
     * This is 200 MiB computed as a long (209,715,200 bytes). Every multipart part except the last
     * is exactly this size.
     */
    private static final long  PAGE_SIZE               = 200 * 1024 * 1024L;
    private static final int BYTE_SIZE = 1024;
    private static final int  HTTP_OK               = 200;


    private static final String RFC822_DATE_FORMAT    = "EEE, dd MMM yyyy HH:mm:ss z";


    /**
     * 获取ossKey的配置文件，初始化oss，连接验证
     */
    @Override
    public boolean start(String config) {
        // The path is kept so stop can later truncate the same file.
        ossKeyPath = config;

        File ossFile = new File(ossKeyPath);
        if(ossFile.exists()){
            try{
                // Only the first line is read. A missing file, an empty first line, or a null
                // first line leaves isStarted false.
                BufferedReader br = new BufferedReader(new FileReader(ossFile));
                String str = br.readLine();
                br.close();

                if(str!=null && str.length()>0){
                    // The decoded line must split on commas into exactly four values: endpoint,
                    // access key id, secret and bucket name. Any other count leaves the store
                    // unstarted without throwing.
                    String decodeKey = DecryptUtil.decode(str);
                    String[] ossVals = decodeKey.split(",");

                    if(ossVals!=null && ossVals.length == 4){
                        // The endpoint is first normalized to the public suffix, then the internal
                        // variant is derived from it and probed. If the probe gets any HTTP
                        // response within a second, the internal host is used instead.
                        endpoint = ossVals[0].replaceAll(INTERNAL_ALIYUNCS, ALIYUNCS);
                        String internalHost = endpoint.replaceAll(ALIYUNCS, INTERNAL_ALIYUNCS);
                        boolean canConnect = isConnect(internalHost);
                        if(canConnect){
                            endpoint = internalHost;
                        }
                        bucketName = ossVals[3];
                        // With at least three dot-separated parts, the bucket is prefixed onto the
                        // http host and a trailing "/" is appended, so object names are appended
                        // directly.
                        if(endpoint.split("\\.").length >= 3){
                            endpoint = endpoint.replace("http://", "http://"+bucketName+".")+HTTP_SEG;
                        }
                        accessKeyId = ossVals[1];
                        accessKeySecret = ossVals[2];
                        isStarted = true;
                    }

                }
            } catch (IOException e) {
                // Only IOException is caught here; any other exception from reading or decoding
                // propagates to the caller.
                SimpleLogger.writeLog("fail to start oss, ossKey: "+ossKeyPath,e);
            }
        }


        if(!isStarted){
            SimpleLogger.writeLog("fail to start oss, ossKey: "+ossKeyPath);
        }

        return isStarted;
    }

    @Override
    public boolean isExistFile(String objName) {
        boolean isSuccess = false;
        if(!isStarted){return isSuccess;}

        try {
            // Sends a signed GET for the object and treats only HTTP 200 as present, without
            // reading the body. Any other status or any exception yields false.
            URL url = new URL(endpoint + objName);
            String dateStr = getRfc822DateFormat().format(new Date());
            // The newline-joined fields are: method, an empty slot, content type (empty for GET),
            // date, and resource "/bucket/object". The same date string is sent in the Date
            // header.
            String canonicalString = new StringBuilder().append(GET).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE)
                    .append(dateStr).append(NEW_LINE).append(HTTP_SEG).append(bucketName).append(HTTP_SEG).append(objName).toString();
            HttpURLConnection urlConnection = initHttpUrl(url, GET, dateStr, canonicalString, 0, EMPTY_STR, true);
            int code = urlConnection.getResponseCode();

            if (code != HTTP_OK) {
                return isSuccess;
            }

            isSuccess = true;
            return isSuccess;
        } catch (Exception e) {
            SimpleLogger.writeLog("fail to exist File, url:" + endpoint + objName, e);
            return isSuccess;
        }
    }

    /**
     * 上传采取单步和分步上传方式
     */
    @Override
    public boolean uploadFile(String objName, String filePath) {
        boolean isSuccess = false;
        if(!isStarted){return isSuccess;}

        File uploadFile = new File(filePath);
        // The size test is strictly greater, so a file of exactly 200 MiB goes as a single PUT. A
        // missing file has length 0, so it takes the single-PUT path, where opening it throws and
        // false is returned after logging.
        if(uploadFile.length()>PAGE_SIZE){
            try{
                String uploadId = initMultiUpload(objName);
                // A null id means the initiate request got a non-200 status or its reply had no
                // UploadId element.
                if(uploadId==null){
                    return isSuccess;
                }
                isSuccess = partMultiUpload(uploadId,filePath,objName);
            } catch (Exception e) {
                SimpleLogger.writeLog("fail to upload File, url:"+endpoint + objName, e);
            }
        } else {
            try{
                // The stream overload closes this FileInputStream in its finally block.
                isSuccess = uploadFile(objName,new FileInputStream(new File(filePath)),uploadFile.length());
            } catch (Exception e) {
                SimpleLogger.writeLog("fail to upload File, url:"+endpoint + objName, e);
            }
        }

        return isSuccess;
    }

    @Override
    public boolean downloadFile(String objName, String filePath) {
        boolean isSuccess = false;
        if(!isStarted){return isSuccess;}

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            URL url = new URL(endpoint + objName);
            String dateStr = getRfc822DateFormat().format(new Date());
            String canonicalString = new StringBuilder().append(GET).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE)
                    .append(dateStr).append(NEW_LINE).append(HTTP_SEG).append(bucketName).append(HTTP_SEG).append(objName).toString();
            HttpURLConnection urlConnection = initHttpUrl(url, GET, dateStr, canonicalString, 0, EMPTY_STR, true);
            int code = urlConnection.getResponseCode();

            // A non-200 status returns before the output file is opened, so an existing file at
            // filePath is left untouched.
            if (code != HTTP_OK) {
                return isSuccess;
            }

            inputStream = urlConnection.getInputStream();
            // Opening the file truncates any existing content, and data is copied in 1 KiB chunks.
            // A failure partway leaves a partial file and returns false.
            outputStream = new FileOutputStream(new File(filePath));
            byte[] bytes = new byte[BYTE_SIZE];
            int read = 0;
            while ((read = inputStream.read(bytes, 0, BYTE_SIZE)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            isSuccess = true;
            return isSuccess;
        } catch (Exception e) {
            SimpleLogger.writeLog("fail to download File, url:"+endpoint + objName, e);
            return isSuccess;
        } finally {
            closeInputStream(inputStream);
            closeOutputStream(outputStream);
        }
    }

    /**
     * 流文件上传
     */
    @Override
    public boolean uploadFile(String objName, InputStream inputStream, long len) {
        boolean isSuccess = false;

        if(!isStarted){return isSuccess;}

        OutputStream outputStream = null;
        try {
            URL url = new URL(endpoint + objName);
            String dateStr = getRfc822DateFormat().format(new Date());
            String canonicalString = new StringBuilder().append(PUT).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE).append(OCTET).append(NEW_LINE)
                    .append(dateStr).append(NEW_LINE).append(HTTP_SEG).append(bucketName).append(HTTP_SEG).append(objName).toString();
            // len is sent as Content-Length, which is omitted when it is 0. The octet-stream type
            // appears both in the header and in the signed text.
            HttpURLConnection urlConnection = initHttpUrl(url, PUT, dateStr, canonicalString, len, OCTET, true);
            outputStream = urlConnection.getOutputStream();

            byte[] bytes = new byte[BYTE_SIZE];
            int read = 0;
            while ((read = inputStream.read(bytes, 0, BYTE_SIZE)) != -1) {
                len += read;
                outputStream.write(bytes, 0, read);
                outputStream.flush();
            }
            // The status is read only after the whole body has been written, and only 200 counts
            // as success.
            int code = urlConnection.getResponseCode();
            if (code != HTTP_OK) {
                return isSuccess;
            }

            isSuccess = true;
            return isSuccess;
        } catch (Exception e) {
            SimpleLogger.writeLog("fail to upload File, url:"+endpoint + objName, e);
            return isSuccess;
        } finally {
            // The caller's input stream is closed here even on failure, so callers must not reuse
            // it.
            closeInputStream(inputStream);
            closeOutputStream(outputStream);
        }

    }

    @Override
    public boolean stop(boolean isClean) {
        // Unless the store is started and isClean is true, this returns false without touching
        // anything. Otherwise it overwrites the key file with empty content, so a later start on
        // the same path fails. Write errors are swallowed and true is still returned.
        if(!isStarted || !isClean){return false;}
        FileWriter fw = null;
        try {
            fw = new FileWriter(ossKeyPath, false);
            fw.write("");
            fw.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * 大文件分步上传
     */
    private boolean partMultiUpload(String uploadId, String filePath,  String objName) throws Exception {
        File file = new File(filePath);
        long fileLength = file.length();

        // This is ceiling division. For example, a 450 MiB file gives 2 full parts plus a
        // remainder, so 3 parts, and the last part is 50 MiB.
        int partCount = (int) (fileLength / PAGE_SIZE);
        if (fileLength % PAGE_SIZE != 0) {
            partCount++;
        }

        List<String> partETags = new ArrayList<String>(partCount);

        for (int i = 0; i < partCount; i++) {
            // i is promoted to long for the multiplication, so offsets beyond 2 GiB do not
            // overflow.
            long startPos = i * PAGE_SIZE;
            long curPartSize = (i + 1 == partCount) ? (fileLength - startPos) : PAGE_SIZE;
            InputStream instream = new FileInputStream(file);
            // 跳过已经上传的分片。
            instream.skip(startPos);

            // Part numbers in the URL are 1-based. The query string is part of the signed resource
            // as well as the URL.
            String urlPath = objName + "?partNumber=" + (i+1) + "&uploadId=" + uploadId;
            URL url = new URL(endpoint + urlPath);

            String dateStr = getRfc822DateFormat().format(new Date());
            String canonicalString = new StringBuilder().append(PUT).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE)
                    .append(dateStr).append(NEW_LINE).append(HTTP_SEG).append(bucketName).append(HTTP_SEG).append(urlPath).toString();
            HttpURLConnection urlConnection = initHttpUrl(url, PUT, dateStr, canonicalString, curPartSize, EMPTY_STR, true);
            OutputStream outputStream = urlConnection.getOutputStream();

            byte[] bytes = new byte[BYTE_SIZE];
            int read = 0;
            int totalLen = 0;
            while ((read = instream.read(bytes, 0, BYTE_SIZE)) != -1) {
                // Writing stops exactly at curPartSize: when a read would cross that boundary,
                // only curPartSize - totalLen bytes of the buffer are written. For example, with
                // 1,000 bytes left and 1,024 read, 1,000 are written and the loop breaks.
                if (curPartSize <= (totalLen + read)) {
                    outputStream.write(bytes, 0, (int) (curPartSize - totalLen));
                    break;
                } else {
                    outputStream.write(bytes, 0, read);
                    totalLen += read;
                    outputStream.flush();
                }
            }
            instream.close();
            outputStream.flush();
            outputStream.close();
            int code = urlConnection.getResponseCode();
            if (code == HTTP_OK) {
                totalLen = 0;
                // The ETag is inserted at index i, so its list position equals the part number
                // minus one; completeMultiUpload relies on this order.
                String eTag = urlConnection.getHeaderField("ETag");

                if(eTag!=null && eTag.length()>0){
                    partETags.add(i,eTag);
                }
            }
            // a part that failed or came back without a tag fails the whole upload
            if (partETags.size() != i + 1) {
                return false;
            }
        }

        // This point is reached only when every part returned 200 with a non-empty ETag.
        return completeMultiUpload(uploadId, partETags,objName);

    }

    /**
     * 完成上传，提交part列表
     */
    private boolean completeMultiUpload(String uploadId, List<String> tagList,  String objName)
            throws Exception {
        String urlPath = objName + "?uploadId=" + uploadId;
        URL url = new URL(endpoint + urlPath);
        String dateStr = getRfc822DateFormat().format(new Date());
        String canonicalString = new StringBuilder().append(POST).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE)
                .append(dateStr).append(NEW_LINE).append(HTTP_SEG).append(bucketName).append(HTTP_SEG).append(urlPath).toString();

        // The XML lists each part number with its ETag. Quote characters are stripped and re-added
        // as &quot; entities, so a tag "abc" becomes &quot;abc&quot;.
        StringBuilder sb = new StringBuilder("<CompleteMultipartUpload>");
        for(int i=0;i<tagList.size();i++){
            String eTag = "&quot;" + tagList.get(i).replace("\"", "") + "&quot;";
            sb.append("<Part>");
            sb.append("<PartNumber>").append(i + 1).append("</PartNumber>");
            sb.append("<ETag>").append(eTag).append("</ETag>");
            sb.append("</Part>");
        }

        sb.append("</CompleteMultipartUpload>");

        // The body is written after initHttpUrl has connected, and only HTTP 200 counts as a
        // completed upload.
        HttpURLConnection urlConnection = initHttpUrl(url, POST, dateStr, canonicalString, sb.length(), EMPTY_STR, true);
        OutputStream outputStream = urlConnection.getOutputStream();

        outputStream.write(sb.toString().getBytes("utf-8"));
        outputStream.flush();
        outputStream.close();
        int code = urlConnection.getResponseCode();
        if(code== HTTP_OK){
            return true;
        }

        return false;
    }

    /**
     * 创建上传id
     */
    private String initMultiUpload(String objName)
            throws Exception {
        String uploads = "?uploads";
        // "?uploads" is appended both to the URL and to the signed resource.
        URL url = new URL(endpoint + objName + uploads);
        String dateStr = getRfc822DateFormat().format(new Date());

        String canonicalString = new StringBuilder().append(POST).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE).append(EMPTY_STR).append(NEW_LINE)
                .append(dateStr).append(NEW_LINE).append(HTTP_SEG).append(bucketName).append(HTTP_SEG)
                .append(objName).append(uploads).toString();
        HttpURLConnection urlConnection = initHttpUrl(url, POST, dateStr, canonicalString, 0, EMPTY_STR, true);
        int code = urlConnection.getResponseCode();
        // On 200, the upload id is the text of the first UploadId element in the XML reply; any
        // other status returns null.
        if(code == HTTP_OK){
            InputStream inputStream = urlConnection.getInputStream();
            return parseElement(inputStream, UPLOADID);
        }

        return null;
    }

    /**
     * 解析xml获取uploadId
     */
    private String parseElement(InputStream stream, String tag) {

        // Returns the text of the first element named tag. It returns null when there is no such
        // element or on any parse error, in which case the stack trace is printed.
        String ret = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // 禁止DOCTYPE和外部实体
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(stream);
            NodeList nodeList = document.getElementsByTagName(tag);

            // The loop breaks on its first pass, so only the first match is used.
            for(int i=0;i < nodeList.getLength(); i++) {
                ret = nodeList.item(i).getTextContent();
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    private static DateFormat getRfc822DateFormat() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The US
        // locale keeps day and month names in English, and the zone is fixed to GMT.
        SimpleDateFormat rfc822DateFormat = new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);
        rfc822DateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return rfc822DateFormat;
    }

    /**
     * Any HTTP response, even an error status, counts as reachable. Only a malformed URL or a
     * connect or read failure within 1 second returns false.
     */
    private boolean isConnect(String endpoint){
        try{
            URL url = new URL(endpoint);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            urlConnection.getResponseCode();
            return true;
        } catch (Exception e){
            return false;
        }
    }

    private  HttpURLConnection initHttpUrl(URL url, String method,String dateStr, String canonicalString, long contentLen,String contentType,boolean isOpenStream)
            throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 设置超时时间
        urlConnection.setConnectTimeout(1800000);
        urlConnection.setReadTimeout(1800000);

        // 设置HTTP请求方法

        urlConnection.setRequestMethod(method);

        // 设置HTTP头，允许HTTP请求共享同一TCP / IP连接
        urlConnection.setRequestProperty("Connection", "keep-alive");
        // Content-Length is set only for positive lengths, so GET and initiate requests send none.
        if(contentLen>0){
            urlConnection.setRequestProperty(CONTENT_LEN, contentLen + "");
        }
        urlConnection.setRequestProperty("Date", dateStr);
        urlConnection.setRequestProperty("Content-Type",contentType);

        // 设置HTTP头，验证信息
        urlConnection.setRequestProperty("Authorization",
                SignatureUtil.computeSignature(accessKeyId, accessKeySecret, canonicalString));

        // Every caller in this class passes true.
        if(isOpenStream){
            // 打开写入开关
            urlConnection.setDoOutput(true);
            // 打开读取开关
            urlConnection.setDoInput(true);
            // 关闭缓存
            urlConnection.setUseCaches(false);
        }

        //建立urlConnection实际连接
        urlConnection.connect();

        return urlConnection;

    }

    /**
     * Closing does nothing on null and swallows IOException, so it can run in finally blocks
     * whether or not the stream was opened.
     */
    private void closeInputStream(InputStream inputStream){
        if(inputStream!=null){
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void closeOutputStream(OutputStream outputStream){
        if(outputStream!=null){
            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}

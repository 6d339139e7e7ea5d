package com.alibaba.apm.stub;

import com.alibaba.apm.heap.utils.SignatureUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Object store replacement: a stand-in for the signed-HTTP object store that OssFileStore talks to,
 * which cannot be had here. Objects are kept as files under a folder. Every request must carry
 * "Authorization: OSS keyId:signature", the Base64 HmacSHA1 of
 * METHOD\n\nContent-Type\nDate\n/bucket/path[?query], or it gets 403. PUT stores, GET returns the
 * object or 404; POST ?uploads, PUT ?partNumber=N&amp;uploadId=U and POST ?uploadId=U do a
 * multipart upload, the last joining the parts in the order its XML lists after checking each ETag.
 *
 * java -cp heap-1.0.jar com.alibaba.apm.stub.StoreServer PORT FOLDER KEY_ID SECRET BUCKET
 */
public class StoreServer implements HttpHandler {
    private static final int BYTE_SIZE = 64 * 1024;

    private final HttpServer server;
    private final File folder;
    private final String keyId;
    private final String secret;
    private final String bucket;
    /**
     * uploadId -> part number -> ETag of the part stored under folder/.uploads/uploadId/N
     */
    private final Map<String, Map<Integer, String>> uploads = new HashMap<String, Map<Integer, String>>();

    public StoreServer(int port, File folder, String keyId, String secret, String bucket) throws IOException {
        this.folder = folder;
        this.keyId = keyId;
        this.secret = secret;
        this.bucket = bucket;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: StoreServer PORT FOLDER KEY_ID SECRET BUCKET");
            System.exit(1);
        }
        StoreServer storeServer = new StoreServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4]);
        System.out.println("store server on http://localhost:" + storeServer.getPort() + "/, folder " + args[1]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (!isSigned(exchange, method, path, query)) {
                // Errors carry no body here, while the OSS service answers with an XML error
                // document.
                reply(exchange, 403, null);
                return;
            }
            Map<String, String> params = parseQuery(query);
            File object = new File(folder, path);
            if ("GET".equals(method)) {
                if (!object.isFile()) {
                    reply(exchange, 404, null);
                    return;
                }
                exchange.sendResponseHeaders(200, object.length());
                InputStream in = new FileInputStream(object);
                try {
                    copy(in, exchange.getResponseBody(), null);
                } finally {
                    in.close();
                }
            } else if ("PUT".equals(method) && params.containsKey("uploadId")) {
                Map<Integer, String> parts = uploads.get(params.get("uploadId"));
                if (parts == null) {
                    reply(exchange, 404, null);
                    return;
                }
                int partNumber = Integer.parseInt(params.get("partNumber"));
                String eTag = store(exchange.getRequestBody(), partFile(params.get("uploadId"), partNumber));
                parts.put(partNumber, eTag);
                exchange.getResponseHeaders().set("ETag", "\"" + eTag + "\"");
                reply(exchange, 200, null);
            } else if ("PUT".equals(method)) {
                store(exchange.getRequestBody(), object);
                reply(exchange, 200, null);
            } else if ("POST".equals(method) && params.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, new HashMap<Integer, String>());
                reply(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><UploadId>"
                        + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if ("POST".equals(method) && params.containsKey("uploadId")) {
                String uploadId = params.get("uploadId");
                boolean joined = join(uploadId, exchange.getRequestBody(), object);
                if (joined) {
                    uploads.remove(uploadId);
                }
                reply(exchange, joined ? 200 : 400, null);
            } else {
                // Any other request, such as HEAD, DELETE or aborting a multipart upload, gets 405
                // here, though the OSS service supports them.
                reply(exchange, 405, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private boolean isSigned(HttpExchange exchange, String method, String path, String query) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String date = exchange.getRequestHeaders().getFirst("Date");
        // The signed string leaves the Content-MD5 slot empty, includes no x-oss- headers and
        // takes the whole raw query. OSS signs a sent Content-MD5 and the x-oss- headers, so only
        // requests that send neither verify the same way in both.
        String canonical = method + "\n\n" + (contentType == null ? "" : contentType) + "\n"
                + (date == null ? "" : date) + "\n/" + bucket + path + (query == null ? "" : "?" + query);
        return SignatureUtil.computeSignature(keyId, secret, canonical).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /**
     * Joins the parts in the order the completion XML lists them; false when a part is missing or
     * its ETag differs from the one answered when it was stored.
     */
    private boolean join(String uploadId, InputStream body, File object) throws Exception {
        Map<Integer, String> parts = uploads.get(uploadId);
        if (parts == null) {
            return false;
        }
        // the parser closes its stream, and reply() still drains the body
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        copy(body, xml, null);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.toByteArray()));
        NodeList partList = document.getElementsByTagName("Part");
        // Parts are accepted in any listed order and of any size. OSS refuses a completion list
        // that is not in ascending part order, and parts below its minimum size other than the
        // last.
        for (int i = 0; i < partList.getLength(); i++) {
            Element part = (Element) partList.item(i);
            int partNumber = Integer.parseInt(part.getElementsByTagName("PartNumber").item(0).getTextContent().trim());
            String eTag = part.getElementsByTagName("ETag").item(0).getTextContent().replace("\"", "").trim();
            if (!eTag.equals(parts.get(partNumber))) {
                return false;
            }
        }
        object.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(object);
        try {
            for (int i = 0; i < partList.getLength(); i++) {
                Element part = (Element) partList.item(i);
                File partFile = partFile(uploadId, Integer.parseInt(part.getElementsByTagName("PartNumber").item(0).getTextContent().trim()));
                InputStream in = new FileInputStream(partFile);
                try {
                    copy(in, out, null);
                } finally {
                    in.close();
                }
                partFile.delete();
            }
        } finally {
            out.close();
        }
        new File(folder, ".uploads/" + uploadId).delete();
        return true;
    }

    private File partFile(String uploadId, int partNumber) {
        return new File(folder, ".uploads/" + uploadId + "/" + partNumber);
    }

    /**
     * Writes the body to the file and returns the hex MD5 of what was written.
     */
    private String store(InputStream body, File file) throws Exception {
        file.getParentFile().mkdirs();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        OutputStream out = new FileOutputStream(file);
        try {
            copy(body, out, md5);
        } finally {
            out.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md5.digest()) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static void copy(InputStream in, OutputStream out, MessageDigest md5) throws IOException {
        byte[] bytes = new byte[BYTE_SIZE];
        int read;
        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
            if (md5 != null) {
                md5.update(bytes, 0, read);
            }
        }
    }

    /**
     * Reads what is left of the request body first, so the client can finish writing it.
     */
    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] bytes = new byte[BYTE_SIZE];
        while (in.read(bytes) != -1) {
        }
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] data = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
    }
}

package com.alibaba.apm.heap.leak;

import com.alibaba.apm.common.log.TraceLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the dump server, whose URL comes from -DdumpServer, whether this agent may dump now.
 */
public class DumpServer {
    /**
     * Setting name read with System.getProperty, so the agent JVM must be started with
     * -DdumpServer=<url>.
     */
    private static final String DUMP_SERVER = "dumpServer";
    private static final int TIMEOUT = 5000;

    /**
     * GET <dumpServer>?param=<param>; returns the trimmed reply body, or null when the setting is
     * missing or the call fails.
     */
    public static String canDump(String param) {
        String server = System.getProperty(DUMP_SERVER);
        // An empty setting counts as missing, so "-DdumpServer=" alone never opens a connection.
        if (server == null || server.length() <= 0) {
            TraceLogger.warn("fail to ask dump server, no -D" + DUMP_SERVER);
            return null;
        }
        try {
            // param goes into the query as it is, so callers pass only characters that are legal
            // in a URL query.
            URL url = new URL(server + "?param=" + param);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and each single read wait at most 5000 ms, so a stalled server cannot
            // hold the caller indefinitely.
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);
            // an error status throws here and is logged below
            InputStream inputStream = urlConnection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int read;
            while ((read = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            inputStream.close();
            // trim drops a trailing line break, so a reply of "yes\n" comes back as "yes".
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            TraceLogger.warn("fail to ask dump server:" + server, e);
            return null;
        }
    }
}

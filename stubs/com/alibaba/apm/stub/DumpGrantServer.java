package com.alibaba.apm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dump server stand-in: the monitoring back end that grants heap dumps is not rebuilt here. It
 * answers every GET ?param=X with "yyyyMMddHHmm_agentId,storeKey", the store key being the first
 * line of a key file, which is what DumpServer.canDump hands to the dump observer.
 *
 * java -cp heap-1.0.jar com.alibaba.apm.stub.DumpGrantServer PORT AGENT_ID KEY_FILE
 */
public class DumpGrantServer implements HttpHandler {
    private final HttpServer server;
    private final String agentId;
    private final File keyFile;

    public DumpGrantServer(int port, String agentId, File keyFile) throws IOException {
        this.agentId = agentId;
        this.keyFile = keyFile;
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
        if (args.length != 3) {
            System.err.println("usage: DumpGrantServer PORT AGENT_ID KEY_FILE");
            System.exit(1);
        }
        DumpGrantServer grantServer = new DumpGrantServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("dump server on http://localhost:" + grantServer.getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            BufferedReader br = new BufferedReader(new FileReader(keyFile));
            String key = br.readLine();
            br.close();
            String grant = new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + "_" + agentId + "," + key;
            System.out.println("grant " + exchange.getRequestURI().getRawQuery() + " -> " + grant);
            byte[] data = grant.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        } finally {
            exchange.close();
        }
    }
}

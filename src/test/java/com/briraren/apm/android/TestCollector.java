/*
 * Runs an in-process HTTP server that tests point the agent at and then inspect. handle stores
 * each request in requests before answering, so count and await on the test thread can see it.
 * status, answers and charset may be changed mid-test and apply from the next request on. The
 * request list is copy-on-write, so the server thread can append while a test iterates over it.
 */
package com.briraren.apm.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' own HTTP server on 127.0.0.1, also usable as the JVM's HTTP proxy: records every
 * request and answers with the status, charset and body set for its path.
 */
public class TestCollector implements AutoCloseable {
    /**
     * query is the raw, undecoded query string. host is the Host header, which shows the target
     * host when the server is used as a proxy.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String host;
        public final String body;

        Request(String method, String path, String query, String host, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.host = host;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * One status for every path, /apm/config included.
     */
    public volatile int status = 200;
    /**
     * Answers by request path; other paths get {"success":true}.
     */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Used only to encode answers; request bodies are always decoded as UTF-8.
     */
    public volatile Charset charset = StandardCharsets.UTF_8;

    public TestCollector() throws IOException {
        // The default config answer switches the agent on.
        answers.put("/apm/config", "{\"success\":true,\"data\":{\"apm_switch\":true}}");
        // Port 0 lets the system pick a free port, which address and port then report.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" catches every path.
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Host"),
                bytes.toString(StandardCharsets.UTF_8)));
        // Answers are chosen by path alone, and the query is ignored.
        String answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "{\"success\":true}");
        byte[] out = answer.getBytes(charset);
        // The length is the byte count in the chosen charset, so a GBK answer declares its GBK
        // size.
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /**
     * Counts every recorded request whose path matches exactly, with no waiting.
     */
    public int count(String path) {
        int count = 0;
        for (Request request : requests) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first request to the path, waiting up to the timeout; null if none came.
     */
    public Request await(String path, long timeoutMs) throws InterruptedException {
        // The do-while scans at least once even with a zero timeout, then rescans every 20 ms; the
        // earliest matching request wins.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Override
    public void close() {
        // Allows up to one second for open exchanges to finish.
        server.stop(1);
    }
}

/*
 * Builds the URL from the collector address and token in AgentConfig plus this request's path, and
 * sends it over HttpURLConnection. It wraps the status and the whole body text in a
 * CollectorResponse. A non-null body makes it a JSON POST, and a null body leaves the connection's
 * default GET. Connect and read failures are logged and give null instead of an exception, so
 * callers such as InstantSender treat null as a failed try.
 */
package com.briraren.apm.android.harvest.send;

import com.briraren.apm.android.config.AgentConfig;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP request to the collector at AgentConfig's address. Every request carries the token
 * as ?token=; a query in the path follows it.
 */
public class CollectorRequest {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String CONFIG_PATH = "/apm/config";
    private static final String CHARSET = "UTF-8";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * A connect longer than 5 s or a read that stalls past 10 s throws an IOException, and send
     * then returns null.
     */
    private static final int READ_TIMEOUT_MS = 10000;

    private final String path;
    /**
     * Null means the request has no body.
     */
    private final String body;

    /**
     * Asks for the collector's configuration (GET /apm/config).
     */
    public CollectorRequest() {
        this(CONFIG_PATH, null);
    }

    /**
     * Posts the body to the path, which may end in a query such as "?id=...".
     */
    public CollectorRequest(String path, String body) {
        this.path = path;
        this.body = body;
    }

    /**
     * Returns null when the collector cannot be reached or no address is set.
     */
    public CollectorResponse send() {
        AgentConfig config = AgentConfig.getInstance();
        if (config.getCollectorAddress() == null) {
            LOG.error("No collector address is set.");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // Splits at the first '?': "/apm/crash?id=k1" gives target "/apm/crash" and query
            // "&id=k1", so the URL ends "/apm/crash?token=<token>&id=k1". The query is appended as
            // given and is not encoded again.
            int queryStart = path.indexOf('?');
            String query = queryStart < 0 ? "" : "&" + path.substring(queryStart + 1);
            String target = queryStart < 0 ? path : path.substring(0, queryStart);
            // A null token is sent as an empty value, so "?token=" is still present before any
            // query.
            String token = config.getToken() == null ? "" : config.getToken();
            URL url = new URL("http://" + config.getCollectorAddress() + target
                    + "?token=" + URLEncoder.encode(token, CHARSET) + query);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Only a request with a body switches to POST. The body is written and closed before
            // getResponseCode, which sends the request.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(CHARSET));
                out.close();
            }
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null. readAll
            // turns that into "", so a 404 can yield status 404 with an empty body.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new CollectorResponse(statusCode, readAll(in));
        } catch (IOException e) {
            LOG.error("Unable to reach the collector at " + config.getCollectorAddress() + ": " + e);
            return null;
        } finally {
            // Stays null if building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 4 KB chunks, closes it and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString(CHARSET);
    }
}

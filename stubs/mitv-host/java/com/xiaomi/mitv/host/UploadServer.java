/*
 * Stand-in for the iData upload server (a server that can't be had here): a small HTTP server on
 * 127.0.0.1 from the JDK. It keeps every body posted to it, by path, and answers a GET of the
 * configuration path with the configuration posted to it, as {"data": [{"app": ..., "data":
 * {...}}, ...]}.
 */
package com.xiaomi.mitv.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UploadServer implements HttpHandler {
    public static final String CONFIG_PATH = "/api/config/1";

    private final HttpServer mServer;
    private final List<String[]> mPosts = new ArrayList<String[]>();
    private final Map<String, JSONObject> mConfiguration = new LinkedHashMap<String, JSONObject>();

    public UploadServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Every body posted so far, each as {path, body}. */
    public synchronized List<String[]> posts() {
        return new ArrayList<String[]>(mPosts);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "{\"code\":0}";
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                mPosts.add(new String[] {path, body});
                if (CONFIG_PATH.equals(path)) {
                    try {
                        JSONArray items = new JSONArray(body);
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            JSONObject data = mConfiguration.get(item.getString("app"));
                            if (data == null) mConfiguration.put(item.getString("app"), data = new JSONObject());
                            JSONObject posted = item.getJSONObject("data");
                            for (Iterator<String> it = posted.keys(); it.hasNext(); ) {
                                String name = it.next();
                                data.put(name, posted.get(name));
                            }
                        }
                    } catch (Exception e) {
                        answer = "{\"code\":1}";
                    }
                }
            }
        } else if (CONFIG_PATH.equals(path)) {
            synchronized (this) {
                try {
                    JSONArray items = new JSONArray();
                    for (Map.Entry<String, JSONObject> e : mConfiguration.entrySet()) {
                        items.put(new JSONObject().put("app", e.getKey()).put("data", e.getValue()));
                    }
                    answer = new JSONObject().put("data", items).toString();
                } catch (Exception e) {
                    answer = "{\"data\":[]}";
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}

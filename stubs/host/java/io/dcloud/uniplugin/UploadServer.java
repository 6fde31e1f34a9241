/*
 * Stand-in for the voice upload server (outside code that can't be had): a JDK HttpServer on
 * 127.0.0.1 that stores each POSTed body with its query parameters and answers JSON computed
 * from it: {"code":0,"bytes":n,"userId":...}.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {
    /** One stored upload. */
    public static class Upload {
        public final Map<String, String> params;
        public final byte[] body;

        Upload(Map<String, String> params, byte[] body) {
            this.params = params;
            this.body = body;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = new TreeMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            uploads.add(new Upload(params, body));
            System.out.println("{\"from\":\"UploadServer\",\"stored\":" + body.length + ",\"params\":" + JSONObject.toJSONString(params) + "}");
            JSONObject answer = new JSONObject(true);
            answer.put("code", 0);
            answer.put("bytes", body.length);
            answer.putAll(params);
            byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}

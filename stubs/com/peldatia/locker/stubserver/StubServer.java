package com.peldatia.locker.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the notice server (notices and the app-version check) and, through
 * WeatherHandler, the weather server, whose hosts can't be had here. It answers the calls of
 * the string resources api_setting_notice_* and
 * api_setting_appversion_checknew on 127.0.0.1:8089, plus the help and agreement pages, from stubs/notices.json
 * (notices newest first). Run: mvn -B -q compile exec:java
 * -Dexec.mainClass=com.peldatia.locker.stubserver.StubServer. Tests call start() and stop().
 * Another service is one more createContext line in start().
 */
public class StubServer {
    public static final int PORT = 8089;

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static HttpServer server;
    private static JsonNode data;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on http://127.0.0.1:" + PORT);
    }

    public static synchronized void start() throws IOException {
        data = MAPPER.readTree(new File("stubs/notices.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/notice/checknew", new JsonHandler() {
            JsonNode answer(Map<String, String> query) {
                long lastTime = Long.parseLong(query.get("lastTime"));
                boolean newer = false;
                for (JsonNode notice : notices(query.get("locale"))) {
                    newer |= notice.get("registerYmdt").getLongValue() > lastTime;
                }
                ObjectNode answer = ok();
                // The app reads newNotice as text.
                answer.put("newNotice", String.valueOf(newer));
                return answer;
            }
        });
        server.createContext("/notice/list", new JsonHandler() {
            JsonNode answer(Map<String, String> query) {
                ArrayNode notices = notices(query.get("locale"));
                int offset = Integer.parseInt(query.get("offset"));
                int end = Math.min(notices.size(), offset + Integer.parseInt(query.get("count")));
                ObjectNode answer = ok();
                ArrayNode page = answer.putArray("noticeList");
                for (int i = offset; i < end; i++) {
                    page.add(notices.get(i));
                }
                return answer;
            }
        });
        server.createContext("/notice/content", new JsonHandler() {
            JsonNode answer(Map<String, String> query) {
                for (JsonNode notice : data.get("notices")) {
                    if (notice.get("id").asText().equals(query.get("id"))) {
                        ObjectNode answer = ok();
                        answer.putAll((ObjectNode) notice);
                        return answer;
                    }
                }
                ObjectNode unknown = MAPPER.createObjectNode();
                unknown.put("code", 1);
                return unknown;
            }
        });
        server.createContext("/appversion/checknew", new JsonHandler() {
            JsonNode answer(Map<String, String> query) {
                JsonNode latest = data.get("appVersion");
                boolean needUpdate = compareVersions(query.get("version"), latest.get("version").asText()) < 0;
                ObjectNode answer = ok();
                answer.putAll((ObjectNode) latest);
                answer.put("needUpdate", needUpdate);
                return answer;
            }
        });
        HttpHandler pages = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                JsonNode page = data.get("pages").get(exchange.getRequestURI().getPath());
                reply(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
                        page == null ? "Not found" : page.asText());
            }
        };
        server.createContext("/help/", pages);
        server.createContext("/agreement/", pages);
        server.createContext("/weather/current", new WeatherHandler());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The notices of a locale's language ("en_US" reads the "en" ones), newest first. */
    private static ArrayNode notices(String locale) {
        ArrayNode notices = MAPPER.createArrayNode();
        for (JsonNode notice : data.get("notices")) {
            if (locale.split("_")[0].equals(notice.get("locale").asText())) {
                notices.add(notice);
            }
        }
        return notices;
    }

    /** Compares dotted versions part by part; a part that is not a number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
    }

    private static ObjectNode ok() {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("code", 0);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers a GET with the JSON computed from its query parameters. */
    abstract static class JsonHandler implements HttpHandler {
        abstract JsonNode answer(Map<String, String> query);

        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            reply(exchange, 200, "application/json; charset=utf-8", MAPPER.writeValueAsString(answer(query)));
        }
    }
}

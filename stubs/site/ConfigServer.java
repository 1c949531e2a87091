// Stand-in for the site's app/config.mg (the site's server can't be had here). It keeps each
// install's latest registration fields by uid, gives uid 0 the next number, prints what it keeps
// and answers {"uid": N}. Run: java -cp target/classes site.ConfigServer PORT
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigServer {
    public final Map<Integer, Map<String, String>> installs = new ConcurrentHashMap<>();
    public final HttpServer server;
    private int last;

    public ConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/config.mg", this::register);
        server.start();
    }

    private synchronized void register(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        int uid = Integer.parseInt(fields.getOrDefault("uid", "0"));
        if (uid == 0) {
            uid = last + 1;
        }
        last = Math.max(last, uid);
        installs.put(uid, fields);
        System.out.println("registered uid " + uid + ": " + fields);
        byte[] reply = ("{\"uid\": " + uid + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        ConfigServer site = new ConfigServer(Integer.parseInt(args[0]));
        System.out.println("config.mg stand-in on http://127.0.0.1:" + site.server.getAddress().getPort() + "/");
    }
}

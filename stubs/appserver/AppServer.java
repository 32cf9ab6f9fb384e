/*
 * Stand-in for the app's server, which can't be had here. It answers GET /url/get with the
 * project's envelope (code, msg, data): code 200 and the web app URL it was started with when the
 * request carries Basic authorization, else code 401 and a message.
 * Start: java stubs/appserver/AppServer.java <port> <web app URL>
 */
package appserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AppServer {
    public static HttpServer start(int port, String webAppUrl) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/url/get", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = authorization != null && authorization.startsWith("Basic ")
                    ? "{\"code\":200,\"msg\":\"ok\",\"data\":" + quote(webAppUrl) + "}"
                    : "{\"code\":401,\"msg\":\"unauthorized\",\"data\":null}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving GET /url/get on port " + server.getAddress().getPort());
    }
}

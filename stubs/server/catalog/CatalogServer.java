package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app catalog server that the exit screen and the privacy page use; JDK only,
 * on this machine's loopback address. It reads its data folder on every request:
 * GET /exit_6/{appId} answers {"data":[{"application_name":..,"application_link":..,"icon":..}]}
 * built from apps.tsv (name, link and icon file, tab-separated, one app a line),
 * GET /media/images/{icon} serves that file of images/, and GET /privacy_policy.html serves
 * privacy.html.
 * Run: java stubs/server/catalog/CatalogServer.java [port, 18089] [data folder, this one]
 */
public class CatalogServer {

    public static HttpServer start(int port, final Path dir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/exit_6/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder json = new StringBuilder("{\"data\":[");
                for (String line : Files.readAllLines(dir.resolve("apps.tsv"), StandardCharsets.UTF_8)) {
                    String[] app = line.split("\t");
                    if (app.length < 3) {
                        continue;
                    }
                    if (json.charAt(json.length() - 1) == '}') {
                        json.append(',');
                    }
                    json.append("{\"application_name\":").append(quote(app[0]))
                            .append(",\"application_link\":").append(quote(app[1]))
                            .append(",\"icon\":").append(quote(app[2])).append('}');
                }
                send(exchange, 200, "application/json", json.append("]}").toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/media/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
                sendFile(exchange, dir.resolve("images").resolve(name), "image/png");
            }
        });
        server.createContext("/privacy_policy.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendFile(exchange, dir.resolve("privacy.html"), "text/html; charset=utf-8");
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/server/catalog");
        start(port, dir);
        System.out.println("Catalog server on http://127.0.0.1:" + port + "/, data from " + dir);
    }
}

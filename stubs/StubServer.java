/*
 * StubServer: a stand-in for the program's update and city-download server.
 *
 * The program asks the host m.metro.example (update check: /metro/update.txt?ver=..., city data:
 * /metro/<name>). That host can not be had here, so this small HTTP server answers instead, from
 * the files under stubs/www: the URL path (query string ignored) names a file under that folder.
 *
 * Start from /work/main (Java 17, no dependencies, single-file source launch):
 *
 *     java stubs/StubServer.java PORT [WWW_DIR]
 *
 * PORT 0 picks a free port. WWW_DIR defaults to stubs/www under the working directory. Once ready
 * it prints exactly one line "listening on PORT" to stdout. It listens on 127.0.0.1 only.
 *
 * The program reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so
 * request lines come in absolute form ("GET http://m.metro.example/metro/1 HTTP/1.1");
 * origin form ("GET /metro/1 HTTP/1.1") works too. Only the path of the URL is used.
 *
 * Answers: existing regular file -> 200 with its bytes (text/plain; charset=utf-8 for .txt,
 * application/octet-stream otherwise); missing file or a path with ".." -> 404; a method other
 * than GET -> 405. One line per request is logged to stderr: method, path, status.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class StubServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/StubServer.java PORT [WWW_DIR]");
            System.exit(2);
        }
        int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (port < 0 || port > 65535) {
            System.err.println("bad port: " + args[0]);
            System.exit(2);
        }
        Path www = (args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "www"))
                .toAbsolutePath().normalize();
        if (!Files.isDirectory(www)) {
            System.err.println("www folder not found: " + www);
            System.exit(2);
        }

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> handle(exchange, www));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange, Path www) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        // Absolute form (proxy request) gives a URI with scheme and host; use only its path.
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        int status;
        try {
            exchange.getResponseHeaders().set("Connection", "close");
            if (!"GET".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET");
                status = sendText(exchange, 405, "405 method not allowed\n");
            } else {
                Path file = resolve(www, path);
                if (file == null || !Files.isRegularFile(file)) {
                    status = sendText(exchange, 404, "404 not found: " + path + "\n");
                } else {
                    byte[] body = Files.readAllBytes(file);
                    String type = file.getFileName().toString().endsWith(".txt")
                            ? "text/plain; charset=utf-8"
                            : "application/octet-stream";
                    status = send(exchange, 200, type, body);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(method + " " + path + " failed: " + e);
            System.err.flush();
            exchange.close();
            return;
        }
        System.err.println(method + " " + path + " " + status);
        System.err.flush();
    }

    /** The file under www that the URL path names, or null if the path is not acceptable. */
    private static Path resolve(Path www, String path) {
        if (path.contains("..") || path.indexOf('\0') >= 0 || path.indexOf('\\') >= 0) {
            return null;
        }
        String relative = path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        if (relative.isEmpty()) {
            return null;
        }
        Path file;
        try {
            file = www.resolve(relative).normalize();
        } catch (RuntimeException e) {
            return null;
        }
        return file.startsWith(www) ? file : null;
    }

    private static int sendText(HttpExchange exchange, int status, String text) throws IOException {
        return send(exchange, status, "text/plain; charset=utf-8",
                text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Length -1 tells HttpServer "no body" and makes it send Content-Length: 0
        // (0 would mean chunked). A HEAD request (answered 405) must get no body either.
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!noBody) {
                out.write(body);
            }
        }
        return status;
    }
}

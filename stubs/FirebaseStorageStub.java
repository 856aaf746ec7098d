// Stand-in for Firebase Storage (firebasestorage.googleapis.com), for local runs of the Hub Service.
// It serves only the download form that FirebaseStorageClient builds:
//   GET /v0/b/<bucket>/o/<url-encoded object path>?alt=media&key=<apiKey>
// The decoded object path is read as a relative path under a local folder.
//
// Run: java stubs/FirebaseStorageStub.java <folder> <port> <bucket> <apiKey>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorageStub {
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java FirebaseStorageStub.java <folder> <port> <bucket> <apiKey>");
            System.exit(2);
        }
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        String bucket = args[2];
        String apiKey = args[3];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, root, bucket, apiKey);
            } catch (Exception error) {
                System.err.println("request failed: " + error);
            }
        });
        server.start();
        System.out.println("Firebase Storage stub serving " + root + " on http://127.0.0.1:" + port
            + " for bucket " + bucket);
    }

    private static void handle(HttpExchange exchange, Path root, String bucket, String apiKey) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

        // Only downloads are served here, whereas the Firebase Storage API also accepts uploads
        // and deletes; this stub answers any method other than GET with 405.
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "method not allowed");
            return;
        }
        String prefix = "/v0/b/";
        int objectMarker = rawPath.indexOf("/o/");
        if (!rawPath.startsWith(prefix) || objectMarker < prefix.length()) {
            send(exchange, 404, "not found");
            return;
        }
        String requestBucket = rawPath.substring(prefix.length(), objectMarker);
        if (!requestBucket.equals(bucket) || !apiKey.equals(query.get("key"))) {
            send(exchange, 403, "refused");
            return;
        }
        // Without alt=media, the real Firebase Storage API answers a GET with the object's
        // metadata as JSON, while this stub refuses such requests with 400.
        if (!"media".equals(query.get("alt"))) {
            send(exchange, 400, "only alt=media is served");
            return;
        }

        String objectPath = URLDecoder.decode(rawPath.substring(objectMarker + "/o/".length()), StandardCharsets.UTF_8);
        boolean unsafe = objectPath.isEmpty() || objectPath.startsWith("/") || objectPath.contains("\\");
        for (String segment : objectPath.split("/")) {
            if (segment.equals("..")) unsafe = true;
        }
        Path file = root.resolve(objectPath).normalize();
        if (unsafe || !file.startsWith(root)) {
            send(exchange, 400, "invalid object path");
            return;
        }
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }

        // Every object goes out as application/octet-stream, whereas Firebase Storage sends the
        // content type stored with the object.
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long size = Files.size(file);
        // For this server a length of 0 means chunked, and -1 means an empty body.
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file, body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) return values;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            values.put(
                URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}

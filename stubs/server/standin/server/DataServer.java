/*
 * Stand-in for the maker's data and API servers, for running the app and its tests on this
 * machine. It listens on 127.0.0.1 only and:
 *  - serves the files of a data folder at the request paths (GET; the query string is ignored;
 *    404 when there is no such file), for Config.HTTPS_DATA_SERVER and the URL templates built
 *    from it (tours, xml, images, apps, ...);
 *  - answers the API paths under /racefeed/ (Config.API_SERVER) with RaceFeedApi, which does the
 *    work in memory.
 * JDK only (com.sun.net.httpserver). Run alone: java standin.server.DataServer DATA_DIR [PORT].
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DataServer {

    /** One upgrade-status report the app sent (report_upgrade). */
    public static final class UpgradeReport {
        public final String upgrade;
        public final String country;
        public final long timeMillis;

        UpgradeReport(String upgrade, String country, long timeMillis) {
            this.upgrade = upgrade;
            this.country = country;
            this.timeMillis = timeMillis;
        }

        @Override
        public String toString() {
            return "upgrade=" + upgrade + " country=" + country;
        }
    }

    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor;
    private final RaceFeedApi api = new RaceFeedApi();

    private DataServer(Path root, HttpServer server, ExecutorService executor) {
        this.root = root;
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts a server for the files under dataDir on 127.0.0.1:port (port 0 takes any free port).
     */
    public static DataServer start(File dataDir, int port) throws IOException {
        Path root = dataDir.getCanonicalFile().toPath();
        if (!Files.isDirectory(root)) {
            throw new IOException("not a folder: " + dataDir);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "DataServer");
            thread.setDaemon(true);
            return thread;
        });
        DataServer dataServer = new DataServer(root, server, executor);
        server.createContext("/", dataServer.new Handler());
        server.setExecutor(executor);
        server.start();
        return dataServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The upgrade-status reports received so far, oldest first. */
    public List<UpgradeReport> getUpgradeReports() {
        return api.upgradeReports();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java standin.server.DataServer DATA_DIR [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        final DataServer dataServer = start(new File(args[0]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(dataServer::stop));
        System.out.println("DataServer serving " + dataServer.root + " at " + dataServer.getBaseUrl());
        Thread.currentThread().join();
    }

    private final class Handler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                    send(exchange, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                if (path == null || path.isEmpty()) {
                    path = "/";
                }
                if (path.startsWith(RaceFeedApi.PREFIX)) {
                    String reply = api.answer(path, query(exchange.getRequestURI().getRawQuery()));
                    if (reply == null) {
                        notFound(exchange);
                    } else {
                        send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
                serveFile(exchange, path);
            } finally {
                exchange.close();
            }
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = root.resolve(path.substring(1)).normalize();
        // Nothing outside the data folder is served.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            notFound(exchange);
            return;
        }
        send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String extension = dot >= 0 ? lower.substring(dot + 1) : "";
        switch (extension) {
            case "xml":
                return "text/xml; charset=utf-8";
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "rss":
                return "application/rss+xml; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * The query's name=value pairs, the first of each name. Only %XX escapes are decoded; a '+'
     * stays a '+', because the app builds its URLs by percent-encoding them whole (an e-mail may
     * hold a '+').
     */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = percentDecode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? percentDecode(pair.substring(eq + 1)) : "";
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static String percentDecode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && hexValue(text.charAt(i + 1)) >= 0 && hexValue(text.charAt(i + 2)) >= 0) {
                out.write(hexValue(text.charAt(i + 1)) * 16 + hexValue(text.charAt(i + 2)));
                i += 3;
            } else {
                int codePoint = text.codePointAt(i);
                byte[] bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(codePoint);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

// Stand-in for the app's update server, which can't be had here. It answers the app's update
// check and serves the update's APK file, ranged requests included, on 127.0.0.1:18080.
// Start: java stubs/server/UpdateServer.java [data file]   (default: stubs/server/update.properties)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;

public class UpdateServer {
    public static final int PORT = 18080;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/server/update.properties");
        System.out.println("update server on http://127.0.0.1:" + PORT + "/update");
    }

    public static HttpServer start(String dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        int newest = Integer.parseInt(data.getProperty("version"));
        String apkName = data.getProperty("apk");
        Path apk = Paths.get(dataFile).resolveSibling(apkName);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/update")) {
                int version = newest;
                for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                    if (pair.startsWith("version=")) {
                        version = Integer.parseInt(pair.substring("version=".length()));
                    }
                }
                boolean older = version < newest;
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apkName;
                String json = "{\"umxp\": " + quote(data.getProperty("umxp", ""))
                        + ", \"updatetip\": " + quote(older ? data.getProperty("tip", "") : "")
                        + ", \"updateurl\": " + quote(older ? url : "") + "}";
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/" + apkName) && Files.isRegularFile(apk)) {
                byte[] bytes = Files.readAllBytes(apk);
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                int code = 200;
                if (range != null && range.matches("bytes=\\d+-")) {
                    code = 206;
                    from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), bytes.length);
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                }
                send(exchange, code, "application/vnd.android.package-archive",
                        Arrays.copyOfRange(bytes, from, bytes.length));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

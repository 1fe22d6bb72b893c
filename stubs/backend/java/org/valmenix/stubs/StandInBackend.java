/*
 * Stand-in for the app's backend (ApiConstants.BASE_URL) and for the host of its audio files,
 * neither of which can be reached from here. Plain JDK, on 127.0.0.1:
 *   GET /Registration.aspx?...  records the registration's query fields, prints them on one line
 *                               and answers JSON that ApiResponse reads;
 *   GET /any/other/path         serves that file from the folder, with its Content-Length, or 404.
 * Run: java stubs/backend/java/org/valmenix/stubs/StandInBackend.java <port> <folder>
 */
package org.valmenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInBackend {

    private final HttpServer mServer;
    private final File mFolder;
    private final List<Map<String, String>> mRegistrations = new CopyOnWriteArrayList<>();

    /**
     * Starts serving at once; port 0 takes a free port.
     */
    public StandInBackend(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * The query fields of each registration received so far, in order.
     */
    public List<Map<String, String>> getRegistrations() {
        return mRegistrations;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/Registration.aspx".equals(path)) {
            Map<String, String> fields = parseQuery(exchange.getRequestURI().getRawQuery());
            mRegistrations.add(fields);
            System.out.println("Registration: " + fields);
            send(exchange, 200, "application/json",
                    "{\"code\":1,\"message\":\"Registered\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(mFolder, path);
            if (file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: StandInBackend <port> <folder>");
            System.exit(2);
        }
        StandInBackend backend = new StandInBackend(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in backend at " + backend.getUrl() + ", serving " + args[1]);
    }

}

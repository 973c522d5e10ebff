// Stand-in for the Firebase Storage service (not to be had here): a small HTTP server for the
// storage client stand-in (com.google.firebase.storage). PUT /o/<path> stores the request body
// as <root>/<path>, GET /o/<path> serves it back, HEAD /o/<path> tells whether it exists.
// Run: java -cp <classes> stubserver.FirebaseStorageServer [port, 0 = any free one] [root folder]
// and give the app the printed address as -Dfirebase.storage.url=<address>.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FirebaseStorageServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9199;
        File root = new File(args.length > 1 ? args[1] : "firebase-storage");
        HttpServer server = start(port, root);
        System.out.println("Firebase storage server at " + url(server) + ", files in " + root.getAbsolutePath());
    }

    /** Starts serving root on localhost; stop it with server.stop(0). */
    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/o/", exchange -> {
            try {
                handle(exchange, root.getCanonicalFile());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The address to give the app as firebase.storage.url. */
    public static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring(3)).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath())) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "PUT":
                file.getParentFile().mkdirs();
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                exchange.sendResponseHeaders(200, -1);
                break;
            case "GET":
            case "HEAD":
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (exchange.getRequestMethod().equals("HEAD")) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                break;
            default:
                exchange.sendResponseHeaders(405, -1);
        }
    }
}

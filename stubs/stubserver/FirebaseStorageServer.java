// Stand-in for the Firebase Storage service (not to be had here): serves the storage client
// stand-in (com.google.firebase.storage). PUT /o/<path> stores the request body as <root>/<path>,
// GET /o/<path> serves it back, HEAD /o/<path> tells whether it exists. Started by LocalServers.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FirebaseStorageServer {

    /** Serves root under /o/ of the given server. */
    public static void register(HttpServer server, File root) {
        server.createContext("/o/", exchange -> {
            try {
                handle(exchange, root);
            } finally {
                exchange.close();
            }
        });
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring(3));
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

// Stand-in for the form template hosts (https://form-library.example/, www.survey-templates.example,
// www.forms.example; not to be had here): GET /<host>/<file> serves <root>/<host>/<file>, as
// utilities.io.LocalServer maps https://<host>/<file>. The templates are in stubs/stubserver/templates.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public final class TemplateServer {
    private TemplateServer() {
    }

    public static void register(HttpServer server, File root) {
        server.createContext("/", exchange -> {
            try {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } finally {
                exchange.close();
            }
        });
    }
}

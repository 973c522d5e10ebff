// Stand-in for the Google Drive v3 REST service (not to be had here): keeps files in memory and
// answers the calls the Drive client makes for the app (utilities/io/DriveServiceHelper.kt): the
// resumable upload of files.create (POST upload/drive/v3/files?uploadType=resumable with the JSON
// metadata, then PUT of the bytes), files.list with spaces and q "name = '...'" (newest first),
// files.get with alt=media (at download/drive/v3/files/<id>), and files.delete. Mounted under
// /www.googleapis.com/, the path utilities.io.LocalServer gives Drive's root address, and under
// /upload/, where the client sends uploads whatever the root's path.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
    static final String ROOT = "/www.googleapis.com/";

    /** One stored file. */
    public static final class DriveFile {
        public final String id, name, mimeType;
        public final List<String> parents;
        public byte[] content = new byte[0];

        DriveFile(String id, String name, String mimeType, List<String> parents) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.parents = parents;
        }

        String json() {
            StringBuilder p = new StringBuilder();
            for (String parent : parents) p.append(p.length() == 0 ? "" : ",").append(quote(parent));
            return "{\"kind\":\"drive#file\",\"id\":" + quote(id) + ",\"name\":" + quote(name)
                    + ",\"mimeType\":" + quote(mimeType) + ",\"parents\":[" + p + "]}";
        }
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, DriveFile> uploads = new HashMap<>();
    private int nextId = 1;

    public static DriveServer register(HttpServer server) {
        DriveServer drive = new DriveServer();
        for (String context : new String[]{ROOT, "/upload/"}) {
            server.createContext(context, exchange -> {
                try {
                    drive.handle(exchange);
                } finally {
                    exchange.close();
                }
            });
        }
        return drive;
    }

    /** The stored files, oldest first. */
    public synchronized List<DriveFile> files() {
        return new ArrayList<>(files.values());
    }

    /**
     * No Authorization header is checked here, whereas Drive rejects a request without a valid
     * OAuth token with 401.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Downloads come to download/drive/v3/files/<id>.
        String path = exchange.getRequestURI().getPath().replaceFirst("^" + ROOT + "|^/", "").replaceFirst("^download/", "");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        InputStream in = exchange.getRequestBody();
        byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
        if (path.equals("upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            String metadata = new String(body, StandardCharsets.UTF_8);
            String parents = field(metadata, "\"parents\"\\s*:\\s*\\[([^\\]]*)\\]", "");
            List<String> parentList = new ArrayList<>();
            for (String parent : parents.split(",")) if (!parent.trim().isEmpty()) parentList.add(unquote(parent.trim()));
            String id = "file" + nextId++;
            uploads.put(id, new DriveFile(id, unquote(field(metadata, "\"name\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")", "\"\"")),
                    unquote(field(metadata, "\"mimeType\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")", "\"application/octet-stream\"")),
                    parentList.isEmpty() ? Arrays.asList("root") : parentList));
            exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + ROOT + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, "");
        } else if (path.equals("upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
            DriveFile file = uploads.get(query.get("upload_id"));
            // Each chunk is appended to the bytes held, whatever start offset Content-Range gives,
            // whereas Drive places bytes at that offset, so a re-sent chunk is stored twice here.
            byte[] joined = Arrays.copyOf(file.content, file.content.length + body.length);
            System.arraycopy(body, 0, joined, file.content.length, body.length);
            file.content = joined;
            Matcher range = Pattern.compile("bytes \\d+-(\\d+)/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
            if (range.find() && Long.parseLong(range.group(1)) + 1 < Long.parseLong(range.group(2))) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + range.group(1));
                send(exchange, 308, "");
                return;
            }
            uploads.remove(file.id);
            files.put(file.id, file);
            send(exchange, 200, file.json());
        } else if (path.equals("drive/v3/files") && method.equals("GET")) {
            boolean appData = "appDataFolder".equals(query.get("spaces"));
            // Only a name = '...' term is taken from q, and other terms Drive applies, such as
            // trashed or parents conditions, are ignored; a q with no name term lists the whole
            // space.
            String name = query.containsKey("q") ? unquote(field(query.get("q"), "name\\s*=\\s*('(?:[^'\\\\]|\\\\.)*')", null)) : null;
            StringBuilder list = new StringBuilder();
            List<DriveFile> newestFirst = files();
            java.util.Collections.reverse(newestFirst);
            for (DriveFile file : newestFirst) {
                if (file.parents.contains("appDataFolder") != appData || (name != null && !name.equals(file.name))) continue;
                list.append(list.length() == 0 ? "" : ",").append(file.json());
            }
            // Every match comes in one response without nextPageToken, and fields is ignored, so
            // each file also carries parents, which Drive v3 returns only when fields asks for
            // them.
            send(exchange, 200, "{\"kind\":\"drive#fileList\",\"files\":[" + list + "]}");
        } else if (path.startsWith("drive/v3/files/") && files.containsKey(path.substring(15))) {
            DriveFile file = files.get(path.substring(15));
            if (method.equals("DELETE")) {
                files.remove(file.id);
                exchange.sendResponseHeaders(204, -1);
            } else if ("media".equals(query.get("alt"))) {
                exchange.sendResponseHeaders(200, file.content.length == 0 ? -1 : file.content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file.content);
                }
            } else {
                send(exchange, 200, file.json());
            }
        } else {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found.\"}}");
        }
    }

    private static String field(String text, String regex, String otherwise) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : otherwise;
    }

    /** The value of a JSON "string" or a Drive query 'string'. */
    private static String unquote(String quoted) {
        if (quoted == null) return null;
        return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

package utilities.io;

/**
 * The one setting that points the fixed https addresses the app contacts (Google Drive, the mail
 * service, the form template hosts) at replacement servers on this machine: with the system
 * property local.server.url set, for example to http://localhost:8080, https://host/path is
 * reached as http://localhost:8080/host/path. Without it, addresses stay as written.
 */
public final class LocalServer {
    private LocalServer() {
    }

    public static String url(String address) {
        String base = System.getProperty("local.server.url");
        if (base == null || !address.startsWith("https://")) return address;
        return base + "/" + address.substring("https://".length());
    }
}

// The replacement servers for the services the app contacts (none can be had here), together on
// one loopback port: Google Drive (DriveServer), mail (MailServer), form templates
// (TemplateServer) and Firebase storage (FirebaseStorageServer). The app finds them through one
// setting, the system property local.server.url (see utilities.io.LocalServer).
// Run: java -cp target/classes stubserver.LocalServers [port, default 8080, 0 = any free one]
//      [templates folder, default stubs/stubserver/templates] [storage folder, default firebase-storage]
// and start the app with -Dlocal.server.url=<the printed address>.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class LocalServers {
    public final HttpServer http;
    public final DriveServer drive;
    public final MailServer mail;

    private LocalServers(HttpServer http, File templates, File storage) throws IOException {
        this.http = http;
        drive = DriveServer.register(http);
        mail = MailServer.register(http);
        TemplateServer.register(http, templates);
        FirebaseStorageServer.register(http, storage);
    }

    public static void main(String[] args) throws IOException {
        LocalServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/stubserver/templates"),
                new File(args.length > 2 ? args[2] : "firebase-storage"));
        System.out.println("Servers at " + servers.url() + ": start the app with -Dlocal.server.url=" + servers.url());
    }

    /** Starts all the servers on localhost; stop them with stop(). */
    public static LocalServers start(int port, File templates, File storage) throws IOException {
        LocalServers servers = new LocalServers(HttpServer.create(new InetSocketAddress("localhost", port), 0), templates, storage);
        servers.http.start();
        return servers;
    }

    /** The address to give the app as local.server.url. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}

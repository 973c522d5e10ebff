// Stand-in for the SendGrid-style mail service (not to be had here): POST
// /mail.example/v3/mail/send (R.string.sendgrid_url as utilities.io.LocalServer maps it) keeps the
// JSON body of each message, prints it, and answers 202 as the service does.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class MailServer {
    private final List<String> messages = new ArrayList<>();

    public static MailServer register(HttpServer server) {
        MailServer mail = new MailServer();
        server.createContext("/mail.example/v3/mail/send", exchange -> {
            try {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                String message = new String(DriveServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                synchronized (mail) {
                    mail.messages.add(message);
                }
                System.out.println("Mail received: " + message);
                exchange.sendResponseHeaders(202, -1);
            } finally {
                exchange.close();
            }
        });
        return mail;
    }

    /** The JSON bodies received so far, oldest first. */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }
}

package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLContext;

/** Stand-in for Discord's webhook endpoint: answers POST /api/webhooks/ID/TOKEN with 204 and prints each JSON body. */
public final class DiscordReceiver {

    private DiscordReceiver() {}

    /**
     * Usage: {@code java -Djavax.net.ssl.keyStore=FILE -Djavax.net.ssl.keyStorePassword=PASS
     * -cp bloom-stubs-1.0.0-server.jar standin.DiscordReceiver [--port N]} (default 443).
     */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.err.println("Set -Djavax.net.ssl.keyStore=FILE and -Djavax.net.ssl.keyStorePassword=PASS");
            System.exit(2);
        }
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        // The default context takes its key from the javax.net.ssl.keyStore properties.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 404;
            if (exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().matches("/api/webhooks/[0-9]+/[A-Za-z0-9_-]+")) {
                // Like Discord, a body that is not a JSON object is a bad request.
                status = 400;
                try {
                    JsonElement json = JsonParser.parseString(body);
                    if (json.isJsonObject()) {
                        System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(json));
                        status = 204;
                    }
                } catch (JsonParseException ignored) {
                    // stays 400
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Discord receiver listening on port " + port);
    }
}

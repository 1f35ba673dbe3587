// Stand-in server: replaces the operator portal (operator-portal.example), the config server
// (process-config.example) and the Snowplow collector (snp.collector.example), which can't be had
// here. It listens over https on 127.0.0.1:443 with the self-signed certificate of stubs/server.jks;
// stubs/hosts (jdk.net.hosts.file) points the names at it and stubs/truststore.jks trusts it.
// Each area answers from the request and its own small state, in its own class.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One area of the server; answers true when it has replied to the request. */
    public interface Area {
        boolean handle(HttpExchange exchange, String host, String path, String body) throws IOException;
    }

    private static final Area[] AREAS = {
            new Portal(), new ConfigServer(), new AuthEndpoints(), new UpdateEndpoints(),
            new BillingEndpoints(), new Collector()
    };

    public static HttpsServer start(String keystore, String address, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::dispatch);
        server.start();
        return server;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[standin] " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
            for (Area area : AREAS) {
                if (area.handle(exchange, host, path, body)) {
                    return;
                }
            }
            reply(exchange, 404, "{\"code\":\"404\",\"status\":\"error\",\"user-msg\":\"Unknown endpoint\"}");
        } catch (RuntimeException exp) {
            exp.printStackTrace();
            reply(exchange, 500, "{\"code\":\"500\",\"status\":\"error\"}");
        } finally {
            exchange.close();
        }
    }

    public static void reply(HttpExchange exchange, int code, String json) throws IOException {
        reply(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "stubs/server.jks";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String address = args.length > 2 ? args[2] : "127.0.0.1";
        start(keystore, address, port);
        System.out.println("[standin] listening on " + address + ":" + port);
    }
}

// Stand-in server area for the config server (process-config.example), see StandInServer.
// Stands in for the server of the wrapper's process configuration and event flow:
//   /get, /get/force  the current process configuration, with its "md5" and "version" added; a
//                     request whose "md5" is the current one gets 304 (nothing new), and 204 when
//                     the server holds no configuration
//   /event/get        the current event-flow configuration; 204 when there is none
// Control path for tests and the README (POST, the JSON as body; an empty body clears it):
//   /_standin/config      sets the process configuration (its md5 is computed here)
//   /_standin/event-flow  sets the event-flow configuration
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Map;

public class ConfigServer implements StandInServer.Area {

    static final String HOST = "process-config.example";

    /** The configuration as served (with md5 and version), or null. */
    private static String config;
    private static String configMd5;
    private static String eventFlow;

    static synchronized void reset() {
        config = null;
        configMd5 = null;
        eventFlow = null;
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, String body) throws IOException {
        if (path.equals("/_standin/config")) {
            setConfig(body);
        } else if (path.equals("/_standin/event-flow")) {
            synchronized (ConfigServer.class) {
                eventFlow = body.isBlank() ? null : StandInServer.toJson(StandInServer.json(body));
            }
        } else if (!HOST.equals(host)) {
            return false;
        } else if (path.equals("/get") || path.equals("/get/force")) {
            config(exchange, StandInServer.json(body));
            return true;
        } else if (path.equals("/event/get")) {
            eventFlow(exchange);
            return true;
        } else {
            return false;
        }
        StandInServer.reply(exchange, 200, "{\"status\":\"OK\"}");
        return true;
    }

    /** The md5 is the hash of the configuration and the day it was set, as "hash|yyyy-mm-dd". */
    private static synchronized void setConfig(String body) {
        if (body.isBlank()) {
            config = null;
            configMd5 = null;
            return;
        }
        Map<String, Object> json = StandInServer.json(body);
        json.remove("md5");
        String text = StandInServer.toJson(json);
        String hash = md5(text);
        configMd5 = hash + "|" + LocalDate.now();
        if (!json.containsKey("version")) {
            json.put("version", hash);
        }
        json.put("md5", configMd5);
        config = StandInServer.toJson(json);
    }

    private static synchronized void config(HttpExchange exchange, Map<String, Object> request) throws IOException {
        if (config == null) {
            StandInServer.reply(exchange, 204, "");
        } else if (configMd5.equals(request.get("md5"))) {
            StandInServer.reply(exchange, 304, "");
        } else {
            StandInServer.reply(exchange, 200, config);
        }
    }

    static synchronized void eventFlow(HttpExchange exchange) throws IOException {
        if (eventFlow == null) {
            StandInServer.reply(exchange, 204, "");
        } else {
            StandInServer.reply(exchange, 200, eventFlow);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

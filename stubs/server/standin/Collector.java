// Stand-in server area, see StandInServer: the Snowplow collector (snp.collector.example). Keeps every
// event it receives (GET /i and POST /com.snowplowanalytics.snowplow/tp2), prints each one, and answers
// GET /_standin/events with the JSON list of them (base64 ue_px / cx also given decoded as ue_pr / co);
// DELETE /_standin/events forgets them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A GET to /i gets status 200 with type image/gif but an empty body, unlike the Snowplow
 * collector, which answers it with a one-pixel transparent GIF.
 */
public class Collector implements StandInServer.Area {
    static final String HOST = "snp.collector.example";

    private static final List<JsonObject> EVENTS = new ArrayList<>();

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, String body) throws IOException {
        if (!HOST.equals(host)) {
            return false;
        }
        String method = exchange.getRequestMethod();
        if (path.equals("/_standin/events")) {
            if (method.equals("DELETE")) {
                reset();
                StandInServer.reply(exchange, 200, "[]");
            } else {
                JsonArray list = new JsonArray();
                synchronized (EVENTS) {
                    for (JsonObject event : EVENTS) {
                        list.add(event);
                    }
                }
                StandInServer.reply(exchange, 200, list.toString());
            }
            return true;
        }
        if (path.equals("/com.snowplowanalytics.snowplow/tp2") && method.equals("POST")) {
            JsonElement payload = JsonParser.parseString(body);
            JsonArray data = payload.getAsJsonObject().getAsJsonArray("data");
            for (JsonElement event : data) {
                keep(event.getAsJsonObject());
            }
            StandInServer.reply(exchange, 200, "application/json", new byte[0]);
            return true;
        }
        if (path.equals("/i") && method.equals("GET")) {
            JsonObject event = new JsonObject();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    event.addProperty(key, value);
                }
            }
            keep(event);
            StandInServer.reply(exchange, 200, "image/gif", new byte[0]);
            return true;
        }
        return false;
    }

    static void reset() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }

    private static void keep(JsonObject event) {
        decode(event, "ue_px", "ue_pr");
        decode(event, "cx", "co");
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
        System.out.println("[collector] " + describe(event));
    }

    private static void decode(JsonObject event, String encodedKey, String plainKey) {
        if (event.has(encodedKey) && !event.has(plainKey)) {
            byte[] bytes = Base64.getUrlDecoder().decode(event.get(encodedKey).getAsString().replace('+', '-').replace('/', '_').replace("=", ""));
            event.addProperty(plainKey, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** e.g. "ue aid=prod_x iglu:com.orange/open_app/jsonschema/1-0-0 {...} contexts=[iglu:com.orange/wrapper/...]" */
    private static String describe(JsonObject event) {
        StringBuilder text = new StringBuilder();
        text.append(string(event, "e")).append(" aid=").append(string(event, "aid"));
        if (event.has("ue_pr")) {
            try {
                JsonObject inner = JsonParser.parseString(event.get("ue_pr").getAsString()).getAsJsonObject().getAsJsonObject("data");
                text.append(' ').append(string(inner, "schema")).append(' ').append(inner.get("data"));
            } catch (RuntimeException e) {
                text.append(' ').append(string(event, "ue_pr"));
            }
        }
        if (event.has("se_ac")) {
            text.append(" action=").append(string(event, "se_ac")).append(" value=").append(string(event, "se_va"));
        }
        if (event.has("co")) {
            List<String> schemas = new ArrayList<>();
            try {
                for (JsonElement context : JsonParser.parseString(event.get("co").getAsString()).getAsJsonObject().getAsJsonArray("data")) {
                    schemas.add(string(context.getAsJsonObject(), "schema"));
                }
            } catch (RuntimeException ignored) {
            }
            text.append(" contexts=").append(schemas);
        }
        return text.toString();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}

// Stand-in server area for the operator portal (operator-portal.example), see StandInServer.
// Stands in for the operator's wrapper web services under /s/wrapper/: the user status (subscribers
// by MSISDN; a request without an MSISDN gets the one the mobile network would add, the
// "network MSISDN"), stats, credit usage, purchase, the web-service preferences and the
// subscription page that the pre-paywall's Subscribe link opens. Nobody pays: every MSISDN's
// status is 0 and every payment is refused until /_standin/subscriber gives it a status other
// than 0 (a paying user). The event flow is served by ConfigServer, whose state it is.
//   /s/wrapper/api/subscribe          the subscription page (HTML), its Confirm link to
//   /s/wrapper/api/subscribe/confirm  charges the request's or the network's MSISDN: subscribed when
//                                     it pays, else "Payment refused"
//
// Control path for tests and the README (any of the stand-in's names, POST with a JSON body):
//   /_standin/subscriber   {"msisdn":"336..","wrapper-is-authorized":"0|1|2"}  or, for an error
//                          answer, {"msisdn":"..","code":"401|512|..","status":"..","user-msg":".."}
//                          (add "http":403 to answer with that HTTP status instead of 200)
//   /_standin/network      {"msisdn":"336.."}   the MSISDN the network adds ("" = none, e.g. Wi-Fi)
//   /_standin/preferences  {"key":"value",..}   added to what getCacheWebView (GetWSPreferences) answers
//   /_standin/received     (GET) the stats, credit usages and purchases received
//   /_standin/reset        back to the start state, in every area of the server
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Portal implements StandInServer.Area {

    static final String HOST = "operator-portal.example";

    /** The MSISDN of the SIM in the device at start: the one the network adds; it has not paid. */
    static final String DEFAULT_MSISDN = "33612345678";

    private static final Map<String, Map<String, Object>> subscribers = new LinkedHashMap<>();
    private static String networkMsisdn;
    private static Map<String, Object> wsPreferences;
    private static final Map<String, Integer> credits = new LinkedHashMap<>();
    private static final List<Object> stats = new ArrayList<>();
    private static final List<Object> creditUsages = new ArrayList<>();
    private static final List<Object> purchases = new ArrayList<>();

    static {
        reset();
    }

    static synchronized void reset() {
        subscribers.clear();
        networkMsisdn = DEFAULT_MSISDN;
        wsPreferences = new LinkedHashMap<>();
        credits.clear();
        stats.clear();
        creditUsages.clear();
        purchases.clear();
    }

    private static Map<String, Object> subscriber(String msisdn, String authorized) {
        Map<String, Object> sub = new LinkedHashMap<>();
        sub.put("msisdn", msisdn);
        sub.put("wrapper-is-authorized", authorized);
        return sub;
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, String body) throws IOException {
        if (path.startsWith("/_standin/")) {
            return control(exchange, path.substring("/_standin/".length()), body);
        }
        if (!HOST.equals(host)) {
            return false;
        }
        Map<String, Object> request = StandInServer.json(body);
        String header = exchange.getRequestHeaders().getFirst("X-MSISDN");
        if (header != null && !request.containsKey("msisdn")) {
            request.put("msisdn", header);
        }
        if (path.endsWith("/get/user/status") || path.endsWith("/getUserStatus")) {
            userStatus(exchange, request);
        } else if (path.endsWith("/sendUserStats")) {
            synchronized (Portal.class) {
                stats.add(request);
            }
            StandInServer.reply(exchange, 200, "{}");
        } else if (path.endsWith("/creditUsage")) {
            creditUsage(exchange, request);
        } else if (path.endsWith("/purchase")) {
            purchase(exchange, request);
        } else if (path.equals("/s/wrapper/api/subscribe")) {
            String confirm = "https://" + HOST + path + "/confirm?" + exchange.getRequestURI().getRawQuery();
            AuthEndpoints.html(exchange, 200, "Subscribe", "<p>Unlimited play, charged to your mobile bill each week.</p>"
                    + "<p><a id=\"confirm\" href=\"" + confirm.replace("&", "&amp;") + "\">Confirm</a></p>");
        } else if (path.equals("/s/wrapper/api/subscribe/confirm")) {
            subscribeConfirm(exchange, msisdnOf(request));
        } else if (path.endsWith("/getCacheWebView")) {
            synchronized (Portal.class) {
                // the resources served for the device's screen, plus what a test has set
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("wrapper-resources-density", request.getOrDefault("wrapper-screen-density", "mdpi"));
                answer.putAll(wsPreferences);
                StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
            }
        } else if (path.endsWith("/getEventFlow")) {
            ConfigServer.eventFlow(exchange);
        } else {
            return false;
        }
        return true;
    }

    /** The MSISDN the request carries (body or X-MSISDN header), else the one the mobile network adds. */
    private static String msisdnOf(Map<String, Object> request) {
        Object msisdn = request.get("msisdn");
        if (msisdn instanceof String && ((String) msisdn).length() > 0) {
            return (String) msisdn;
        }
        return networkMsisdn;
    }

    private static synchronized void userStatus(HttpExchange exchange, Map<String, Object> request) throws IOException {
        String msisdn = msisdnOf(request);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (msisdn == null || msisdn.length() == 0) {
            // nobody identified: an anonymous user
            answer.put("wrapper-is-authorized", "0");
            StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
            return;
        }
        Map<String, Object> sub = subscribers.get(msisdn);
        if (sub == null) {
            sub = subscriber(msisdn, "0"); // identified, never subscribed
        }
        if (sub.containsKey("code")) {
            answer.put("code", sub.get("code"));
            answer.put("status", sub.containsKey("status") ? sub.get("status") : "error");
            answer.put("user-msg", sub.containsKey("user-msg") ? sub.get("user-msg") : "");
            StandInServer.reply(exchange, httpStatus(sub), StandInServer.toJson(answer));
            return;
        }
        String authorized = String.valueOf(sub.get("wrapper-is-authorized"));
        answer.put("wrapper-is-authorized", authorized);
        answer.put("buongiorno_wrap_proto_msisdn", msisdn);
        answer.put("wrapper-user-id", "U" + Integer.toHexString(msisdn.hashCode()));
        if ("2".equals(authorized)) {
            answer.put("wrapper-subscribed-pid", "P" + msisdn.substring(Math.max(0, msisdn.length() - 4)));
        }
        StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
    }

    private static int httpStatus(Map<String, Object> sub) {
        Object http = sub.get("http");
        return http instanceof Number ? ((Number) http).intValue() : 200;
    }

    /** Each subscriber has 10 credits; every usage takes one. */
    private static synchronized void creditUsage(HttpExchange exchange, Map<String, Object> request) throws IOException {
        String msisdn = msisdnOf(request);
        if (!isSubscriber(msisdn)) {
            StandInServer.reply(exchange, 401, error("401", "Unauthorized", "No subscription for this number"));
            return;
        }
        int left = credits.getOrDefault(msisdn, 10);
        if (left <= 0) {
            StandInServer.reply(exchange, 402, error("402", "NoCredit", "No credit left"));
            return;
        }
        credits.put(msisdn, --left);
        creditUsages.add(request);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("wrapper-credits-left", String.valueOf(left));
        StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
    }

    /** A purchase goes through only for a paying user, who is then authorized for the game. */
    private static synchronized void purchase(HttpExchange exchange, Map<String, Object> request) throws IOException {
        String msisdn = msisdnOf(request);
        if (msisdn == null || msisdn.length() == 0) {
            StandInServer.reply(exchange, 401, error("401", "Unauthorized", "Unknown user"));
            return;
        }
        if (!subscribe(msisdn)) {
            StandInServer.reply(exchange, 402, error("402", "PaymentRefused", "Payment refused"));
            return;
        }
        purchases.add(request);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("wrapper-is-authorized", "2");
        answer.put("wrapper-purchase-id", "O" + purchases.size());
        StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
    }

    /** The MSISDN the mobile network adds to a request ("" for none). */
    static synchronized String networkMsisdn() {
        return networkMsisdn;
    }

    /** The MSISDN's wrapper-is-authorized as a control call set it; "0" for anyone else or an error answer. */
    private static synchronized String status(String msisdn) {
        Map<String, Object> sub = msisdn == null ? null : subscribers.get(msisdn);
        return sub == null || sub.containsKey("code") ? "0" : String.valueOf(sub.get("wrapper-is-authorized"));
    }

    /** Whether a control call gave the MSISDN a status other than 0: only such a user pays. */
    static boolean isPaying(String msisdn) {
        return !"0".equals(status(msisdn));
    }

    /** A line that pays subscribes (status 2); any other is refused and nothing is charged. */
    static synchronized boolean subscribe(String msisdn) {
        if (!isPaying(msisdn)) {
            return false;
        }
        subscribers.get(msisdn).put("wrapper-is-authorized", "2");
        return true;
    }

    private static void subscribeConfirm(HttpExchange exchange, String msisdn) throws IOException {
        if (subscribe(msisdn)) {
            AuthEndpoints.html(exchange, 200, "Subscribed", "<p>Your subscription is active.</p>");
        } else {
            AuthEndpoints.html(exchange, 200, "Payment refused", "<p>Nothing was charged.</p>");
        }
    }

    static boolean isSubscriber(String msisdn) {
        return "2".equals(status(msisdn));
    }

    static String error(String code, String status, String userMsg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("status", status);
        answer.put("user-msg", userMsg);
        return StandInServer.toJson(answer);
    }

    private static synchronized boolean control(HttpExchange exchange, String what, String body) throws IOException {
        Map<String, Object> request = StandInServer.json(body);
        switch (what) {
            case "subscriber": {
                Object msisdn = request.get("msisdn");
                if (!(msisdn instanceof String) || ((String) msisdn).isEmpty()) {
                    StandInServer.reply(exchange, 400, error("400", "BadRequest", "msisdn missing"));
                    return true;
                }
                if (!request.containsKey("code") && !request.containsKey("wrapper-is-authorized")) {
                    request.put("wrapper-is-authorized", "0");
                }
                subscribers.put((String) msisdn, request);
                break;
            }
            case "network": {
                Object msisdn = request.get("msisdn");
                networkMsisdn = msisdn instanceof String ? (String) msisdn : "";
                break;
            }
            case "preferences":
                wsPreferences = request;
                break;
            case "received": {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("stats", new ArrayList<>(stats));
                answer.put("credit-usage", new ArrayList<>(creditUsages));
                answer.put("purchases", new ArrayList<>(purchases));
                StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
                return true;
            }
            case "reset":
                reset();
                ConfigServer.reset();
                AuthEndpoints.reset();
                BillingEndpoints.reset();
                UpdateEndpoints.reset();
                Collector.reset();
                break;
            default:
                return false;
        }
        StandInServer.reply(exchange, 200, "{\"status\":\"OK\"}");
        return true;
    }
}

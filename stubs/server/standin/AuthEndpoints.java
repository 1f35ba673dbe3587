// Stand-in server area, see StandInServer: the operator portal's authentication, login pages and
// subscription status, and the Kliento subscription services. State: the tokens handed out (token
// -> MSISDN), the Kliento users with a live subscription and their operations, the WSSE nonces
// already seen. Who has subscribed and who pays is Portal's state: a subscription is paid for by
// the MSISDN of the request (X-MSISDN) or the one the network adds, and is refused unless
// /_standin/subscriber made that MSISDN a paying user.
//   GET  /s/wrapper/api/auth/available    GetAvailablesAuth: implicit/explicit methods; the header
//                                         enrichment only when X-MCC/X-MNC name a mobile network
//   POST /s/wrapper/api/auth/he           HeaderEnrichment strategy: the network's MSISDN; 403 off the
//                                         mobile network or when the network adds none
//   POST /s/wrapper/api/auth/msisdn       Msisdn strategy: 403 for a malformed MSISDN
//   GET  /s/wrapper/api/subscriber/<tok>  IsSubscriber: 401 for an unknown token
//   GET  /s/wrapper/login                 LoginRequest's page (HTML form)
//   GET  /s/wrapper/login/submit          302 to /s/wrapper/landingPage?newtonToken=..&user_id=..
//                                         or to /s/wrapper/loginPage?error=invalid_msisdn; "Subscribe
//                                         and log in" to ?error=payment_refused unless the MSISDN pays
//   GET  /s/wrapper/loginPage|landingPage JSON for the X-AUTHENTICATION-TOKEN (401 without one)
//   POST /kliento/api/is-auth             GetKlientoIsAuth (x-wsse; 401 when it doesn't verify)
//   POST /kliento/api/operation           GetKlientoOperation (x-wsse; 404 unknown operation)
//   GET  /kliento/landing?user-id=        landing page whose link subscribes
//   GET  /kliento/subscribe?user-id=      302 to /kliento/done?operationId=..: a live 30-day
//                                         subscription when the line pays, else &error=payment_refused
//   GET  /kliento/api/subscriptions/<product>/<user>  GetSubscribeKliento (Basic auth, 401)
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthEndpoints implements StandInServer.Area {

    /** The credentials of wrapper.properties (wsse_username, wsse_secret) the Kliento services accept. */
    static final String WSSE_USERNAME = "wrapper";
    static final String WSSE_SECRET = "wsse-standin-secret";
    /** The Basic credentials the subscriptions service accepts (GetSubscribeKliento's user/pass). */
    static final String KLIENTO_USER = "kliento";
    static final String KLIENTO_PASS = "kliento-standin-pass";

    private static final Pattern MSISDN = Pattern.compile("\\+?\\d{8,15}");
    private static final Pattern WSSE = Pattern.compile(
            "UsernameToken Username=\"([^\"]*)\", PasswordDigest=\"([^\"]*)\", Nonce=\"([^\"]*)\", Created=\"([^\"]*)\"");

    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Long> klientoRenewals = new HashMap<>();
    private static final Map<String, String> operations = new HashMap<>();
    private static final Set<String> nonces = new HashSet<>();
    private static int counter = 0;

    static synchronized void reset() {
        tokens.clear();
        klientoRenewals.clear();
        operations.clear();
        nonces.clear();
        counter = 0;
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, String body) throws IOException {
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String base = "https://" + (hostHeader == null ? host : hostHeader);
        Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/s/wrapper/api/auth/available":
                available(exchange);
                return true;
            case "/s/wrapper/api/auth/he":
                headerEnrichment(exchange, body);
                return true;
            case "/s/wrapper/api/auth/msisdn":
                msisdn(exchange, body);
                return true;
            case "/s/wrapper/login":
                StandInServer.reply(exchange, 200, "text/html; charset=utf-8", loginHtml(base).getBytes(StandardCharsets.UTF_8));
                return true;
            case "/s/wrapper/login/submit":
                loginSubmit(exchange, base, query);
                return true;
            case "/s/wrapper/loginPage":
            case "/s/wrapper/landingPage":
                loginAnswer(exchange, query);
                return true;
            case "/kliento/api/is-auth":
                klientoIsAuth(exchange, base, body);
                return true;
            case "/kliento/api/operation":
                klientoOperation(exchange, body);
                return true;
            case "/kliento/landing":
                klientoLanding(exchange, base, query);
                return true;
            case "/kliento/subscribe":
                klientoSubscribe(exchange, base, query);
                return true;
            case "/kliento/done":
                html(exchange, 200, "Subscription done", "<p>Your subscription is active.</p>");
                return true;
        }
        if (path.startsWith("/s/wrapper/api/subscriber/")) {
            isSubscriber(exchange, path.substring("/s/wrapper/api/subscriber/".length()));
            return true;
        }
        if (path.startsWith("/kliento/api/subscriptions/")) {
            klientoSubscriptions(exchange, path.substring("/kliento/api/subscriptions/".length()));
            return true;
        }
        return false;
    }

    /** The MSISDN a token was given for, or null; other areas check X-AUTHENTICATION-TOKEN with it. */
    public static synchronized String msisdnForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    private static boolean onMobileNetwork(HttpExchange exchange) {
        String mcc = exchange.getRequestHeaders().getFirst("X-MCC");
        String mnc = exchange.getRequestHeaders().getFirst("X-MNC");
        return mcc != null && !mcc.isEmpty() && mnc != null && !mnc.isEmpty();
    }

    private static void available(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("X-WRAPPER-ID-PROJECT") == null) {
            error(exchange, 400, "Missing project id");
            return;
        }
        String implicit = onMobileNetwork(exchange) ? "[\"HeaderEnrichment\",\"Msisdn\"]" : "[\"Msisdn\"]";
        StandInServer.reply(exchange, 200, "{\"implicit\":" + implicit + ",\"explicit\":[\"LoginPage\"]}");
    }

    private static void headerEnrichment(HttpExchange exchange, String body) throws IOException {
        String device = field(body, "device-id");
        String msisdn = Portal.networkMsisdn();
        if (!onMobileNetwork(exchange) || device == null || device.isEmpty() || msisdn.isEmpty()) {
            error(exchange, 403, "Not on the operator's mobile network");
            return;
        }
        tokenAnswer(exchange, msisdn);
    }

    private static void msisdn(HttpExchange exchange, String body) throws IOException {
        String msisdn = field(body, "msisdn");
        if (msisdn == null || !MSISDN.matcher(msisdn).matches()) {
            error(exchange, 403, "Unknown MSISDN");
            return;
        }
        tokenAnswer(exchange, msisdn);
    }

    private static void tokenAnswer(HttpExchange exchange, String msisdn) throws IOException {
        String token;
        synchronized (AuthEndpoints.class) {
            token = "tok-" + (++counter) + "-" + Integer.toHexString(msisdn.hashCode());
            tokens.put(token, msisdn);
        }
        StandInServer.reply(exchange, 200, "{\"authenticationToken\":\"" + token + "\",\"msisdn\":\"" + msisdn + "\"}");
    }

    private static void isSubscriber(HttpExchange exchange, String token) throws IOException {
        String msisdn = msisdnForToken(token);
        if (msisdn == null) {
            error(exchange, 401, "Unknown authentication token");
            return;
        }
        StandInServer.reply(exchange, 200, "{\"isSubscribed\":" + Portal.isSubscriber(msisdn) + ",\"msisdn\":\"" + msisdn + "\"}");
    }

    private static String loginHtml(String base) {
        return "<html><head><title>Log in</title></head><body><h1>Log in</h1>"
                + "<form method=\"get\" action=\"" + base + "/s/wrapper/login/submit\">"
                + "<label>Mobile number <input type=\"tel\" name=\"msisdn\"></label>"
                + "<button type=\"submit\" name=\"action\" value=\"login\">Log in</button>"
                + "<button type=\"submit\" name=\"action\" value=\"subscribe\">Subscribe and log in</button>"
                + "</form>"
                + "<p><a href=\"" + base + "/s/wrapper/landingPage\">Continue without logging in</a></p>"
                + "</body></html>";
    }

    private static void loginSubmit(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        String msisdn = query.get("msisdn");
        String location;
        if (msisdn == null || !MSISDN.matcher(msisdn.trim()).matches()) {
            location = base + "/s/wrapper/loginPage?error=invalid_msisdn";
        } else if ("subscribe".equals(query.get("action")) && !Portal.subscribe(msisdn.trim())) {
            location = base + "/s/wrapper/loginPage?error=payment_refused";
        } else {
            msisdn = msisdn.trim();
            synchronized (AuthEndpoints.class) {
                counter++;
            }
            String newtonToken = Base64.getEncoder().encodeToString(
                    ("newton:" + msisdn + ":" + counter).getBytes(StandardCharsets.UTF_8));
            location = base + "/s/wrapper/landingPage?newtonToken=" + URLEncoder.encode(newtonToken, "UTF-8")
                    + "&user_id=" + URLEncoder.encode("nw-" + msisdn, "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.reply(exchange, 302, "text/html; charset=utf-8",
                ("<a href=\"" + location + "\">Continue</a>").getBytes(StandardCharsets.UTF_8));
    }

    private static void loginAnswer(HttpExchange exchange, Map<String, String> query) throws IOException {
        String msisdn = msisdnForToken(exchange.getRequestHeaders().getFirst("X-AUTHENTICATION-TOKEN"));
        if (msisdn == null) {
            error(exchange, 401, "Unknown authentication token");
            return;
        }
        String error = query.get("error");
        StandInServer.reply(exchange, 200, "{\"status\":\"" + (error == null ? "ok" : "error") + "\""
                + (error == null ? "" : ",\"error\":\"" + error + "\"")
                + ",\"msisdn\":\"" + msisdn + "\",\"isSubscribed\":" + Portal.isSubscriber(msisdn) + "}");
    }

    /** True when the x-wsse header is a fresh UsernameToken signed with the configured secret. */
    private static boolean wsseValid(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("x-wsse");
        if (header == null) {
            return false;
        }
        Matcher m = WSSE.matcher(header);
        if (!m.matches() || !WSSE_USERNAME.equals(m.group(1))) {
            return false;
        }
        try {
            byte[] nonce = Base64.getDecoder().decode(m.group(3));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long created = format.parse(m.group(4)).getTime();
            if (Math.abs(System.currentTimeMillis() - created) > 5 * 60 * 1000L) {
                return false;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(m.group(4).getBytes(StandardCharsets.UTF_8));
            sha1.update(WSSE_SECRET.getBytes(StandardCharsets.UTF_8));
            if (!Base64.getEncoder().encodeToString(sha1.digest()).equals(m.group(2))) {
                return false;
            }
            synchronized (AuthEndpoints.class) {
                return nonces.add(m.group(3));
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized boolean klientoLive(String userId) {
        Long renewal = klientoRenewals.get(userId);
        return renewal != null && renewal > System.currentTimeMillis();
    }

    private static void klientoIsAuth(HttpExchange exchange, String base, String body) throws IOException {
        if (!wsseValid(exchange)) {
            error(exchange, 401, "WSSE authentication failed");
            return;
        }
        String userId = field(body, "user-id");
        if (userId == null || userId.isEmpty() || userId.equals("null")) {
            userId = "anonymous";
        }
        if (klientoLive(userId)) {
            StandInServer.reply(exchange, 200, "{\"is-authorized\":true,\"user-id\":\"" + userId + "\"}");
        } else {
            StandInServer.reply(exchange, 200, "{\"is-authorized\":false,\"user-id\":\"" + userId
                    + "\",\"landing-page\":\"" + base + "/kliento/landing?user-id=" + URLEncoder.encode(userId, "UTF-8") + "\"}");
        }
    }

    private static void klientoOperation(HttpExchange exchange, String body) throws IOException {
        if (!wsseValid(exchange)) {
            error(exchange, 401, "WSSE authentication failed");
            return;
        }
        String operationId = field(body, "operation-id");
        String userId;
        synchronized (AuthEndpoints.class) {
            userId = operationId == null ? null : operations.get(operationId);
        }
        if (userId == null) {
            error(exchange, 404, "Unknown operation");
            return;
        }
        StandInServer.reply(exchange, 200, "{\"is-authorized\":" + klientoLive(userId) + ",\"user-id\":\"" + userId + "\"}");
    }

    private static void klientoLanding(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        String userId = query.getOrDefault("user-id", "anonymous");
        html(exchange, 200, "Subscribe", "<p>Subscribe to play without limits: 30 days, renewed monthly.</p>"
                + "<p><a href=\"" + base + "/kliento/subscribe?user-id=" + URLEncoder.encode(userId, "UTF-8")
                + "\">Subscribe</a></p>");
    }

    private static void klientoSubscribe(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        String userId = query.get("user-id");
        String payer = exchange.getRequestHeaders().getFirst("X-MSISDN");
        boolean paid = Portal.isPaying(payer != null ? payer : Portal.networkMsisdn());
        String operationId;
        synchronized (AuthEndpoints.class) {
            counter++;
            // An anonymous visitor gets a Kliento user id of its own.
            if (userId == null || userId.isEmpty() || userId.equals("anonymous") || userId.equals("null")) {
                userId = "kl-" + counter;
            }
            if (paid) {
                klientoRenewals.put(userId, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
            }
            operationId = "op-" + counter;
            operations.put(operationId, userId);
        }
        String location = base + "/kliento/done?operationId=" + operationId + (paid ? "" : "&error=payment_refused");
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.reply(exchange, 302, "text/html; charset=utf-8",
                ("<a href=\"" + location + "\">Continue</a>").getBytes(StandardCharsets.UTF_8));
    }

    private static void klientoSubscriptions(HttpExchange exchange, String rest) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (KLIENTO_USER + ":" + KLIENTO_PASS).getBytes(StandardCharsets.ISO_8859_1));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "Bad credentials");
            return;
        }
        String userId = URLDecoder.decode(rest.substring(rest.indexOf('/') + 1), "UTF-8");
        Long renewal;
        synchronized (AuthEndpoints.class) {
            renewal = klientoRenewals.get(userId);
        }
        StringBuilder capacities = new StringBuilder();
        if (renewal != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            capacities.append("{\"status_label\":\"")
                    .append(renewal > System.currentTimeMillis() ? "subscribed" : "expired")
                    .append("\",\"capacity_type\":\"subscribed\",\"extradata\":{\"nextCycleDate\":\"")
                    .append(format.format(new Date(renewal))).append("\"}}");
        }
        StandInServer.reply(exchange, 200, "{\"data\":[{\"user_id\":\"" + userId + "\",\"accounts\":[{\"capacities\":["
                + capacities + "]}]}]}");
    }

    static void html(HttpExchange exchange, int code, String title, String content) throws IOException {
        StandInServer.reply(exchange, code, "text/html; charset=utf-8",
                ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        StandInServer.reply(exchange, code, "{\"code\":\"" + code + "\",\"status\":\"error\",\"user-msg\":\"" + message + "\"}");
    }

    /** A value of the JSON body as text, or null. */
    private static String field(String body, String name) {
        Object value = StandInServer.json(body).get(name);
        return value == null ? null : value.toString();
    }
}

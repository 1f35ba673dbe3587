// Stand-in server area, see StandInServer: the operator portal's in-app billing services, as
// GenericBillingService and the billing actions call them (POST bodies are JSON objects). State: a
// SKU catalogue, the buy orders, and the purchases of each user (by the MSISDN of the
// X-AUTHENTICATION-TOKEN, see AuthEndpoints.msisdnForToken). It answers as for an unpaid user: no
// purchases, and a buy is not completed (responseCode 1), unless a test's own call recorded a
// purchase of that SKU (control path below); then the buy gives that purchase, GetPurchases lists
// it and ConsumePurchase removes it. A token that is sent must be known (401 otherwise); the
// user's services (purchases, consume, buy) need one.
//   POST /s/wrapper/api/billing/isBillingSupported  IsBillingSupported {type}: 0 for inapp/subs, 3 otherwise
//   POST /s/wrapper/api/billing/skuDetails          GetSkuDetails {type, skuList}: skuDetailsList
//   POST /s/wrapper/api/billing/productDetails      GetProductDetails {type, skuList}: productDetailsList
//   POST /s/wrapper/api/billing/popup               OpenBillingPopup {type}: skuDetailsList of the type
//   POST /s/wrapper/api/billing/purchases           GetPurchases {type}: skuList, dataList, signatureList, extraInfoList
//   POST /s/wrapper/api/billing/consume             ConsumePurchase {purchaseToken}: 0, or 8 when not owned
//   POST /s/wrapper/api/billing/buyIntent           BillingRequest {type, sku, billingMethod, developerPayload}:
//                                                   {redirectUrl}: the billing page for billingMethod
//                                                   "bridge_external_payment", else the /getbuyintent url
//   GET  /s/wrapper/billing/page?order=             the billing page: a link to /getbuyintent and a cancel link
//   GET  /s/wrapper/api/billing/getbuyintent?order= the buy's result {responseCode, data, signature, extraInfo}
//   GET  /s/wrapper/billing/cancel?order=           the order is cancelled (HTML)
//   GET  /s/wrapper/api/billing/external?sku=&type= BillingRequestExternal: {redirectUrl} to /getbuyintent
//                                                   (sent without a token: the order is of no one user)
//   POST /_standin/billing/purchase                 control: {sku, type, msisdn} records a purchase for the
//                                                   user of msisdn (or of the X-AUTHENTICATION-TOKEN;
//                                                   with neither, for every user); answers the purchase
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingEndpoints implements StandInServer.Area {

    private static final String API = "/s/wrapper/api/billing/";
    /** The purchases recorded for every user (control call without a user). */
    private static final String ANY_USER = "*";

    /** One SKU of the catalogue. */
    private static final class Sku {
        final String id, type, title, description, price, currency, period;
        final long micros;

        Sku(String id, String type, String title, String description, String price, long micros, String currency, String period) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.description = description;
            this.price = price;
            this.micros = micros;
            this.currency = currency;
            this.period = period;
        }
    }

    private static final class Order {
        final String id, msisdn, sku, type, developerPayload;
        String state = "pending";

        Order(String id, String msisdn, String sku, String type, String developerPayload) {
            this.id = id;
            this.msisdn = msisdn;
            this.sku = sku;
            this.type = type;
            this.developerPayload = developerPayload;
        }
    }

    private static final class Purchase {
        final String orderId, sku, type, token, packageName, nextReconductionDate;
        final long time;
        String developerPayload;

        Purchase(String orderId, String sku, String type, String token, String packageName, long time, String nextReconductionDate) {
            this.orderId = orderId;
            this.sku = sku;
            this.type = type;
            this.token = token;
            this.packageName = packageName;
            this.time = time;
            this.nextReconductionDate = nextReconductionDate;
        }

        String data() {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("orderId", orderId);
            data.put("packageName", packageName);
            data.put("productId", sku);
            data.put("purchaseTime", time);
            data.put("purchaseState", 0);
            data.put("developerPayload", developerPayload);
            data.put("purchaseToken", token);
            return StandInServer.toJson(data);
        }

        Map<String, Object> extraInfo() {
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("nextReconductionDate", nextReconductionDate);
            return extra;
        }
    }

    private static final Map<String, Sku> catalogue = new LinkedHashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    /** MSISDN (or ANY_USER) -> purchases, oldest first. */
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();
    private static int counter = 0;

    static {
        add(new Sku("gold5", "inapp", "5 gold coins", "A bag of 5 gold coins", "0,99 €", 990000L, "EUR", null));
        add(new Sku("gold20", "inapp", "20 gold coins", "A chest of 20 gold coins", "2,99 €", 2990000L, "EUR", null));
        add(new Sku("premium_week", "subs", "Premium", "Every level unlocked, renewed each week", "1,99 €", 1990000L, "EUR", "P1W"));
    }

    static synchronized void reset() {
        orders.clear();
        purchases.clear();
        counter = 0;
    }

    private static void add(Sku sku) {
        catalogue.put(sku.id, sku);
    }

    @Override
    public boolean handle(HttpExchange exchange, String host, String path, String body) throws IOException {
        if (!path.startsWith(API) && !path.startsWith("/s/wrapper/billing/") && !path.equals("/_standin/billing/purchase")) {
            return false;
        }
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String base = "https://" + (hostHeader == null ? host : hostHeader);
        Map<String, Object> params = params(exchange, body);

        // A sent token must be one the portal handed out.
        String token = exchange.getRequestHeaders().getFirst("X-AUTHENTICATION-TOKEN");
        boolean hasToken = token != null && !token.isEmpty();
        String msisdn = hasToken ? AuthEndpoints.msisdnForToken(token) : null;
        if (hasToken && msisdn == null && !path.equals("/_standin/billing/purchase")) {
            error(exchange, 401, "Unknown authentication token");
            return true;
        }

        switch (path) {
            case API + "isBillingSupported": {
                String type = string(params, "type");
                answer(exchange, code("inapp".equals(type) || "subs".equals(type) ? 0 : 3));
                return true;
            }
            case API + "skuDetails":
                details(exchange, params, false, true);
                return true;
            case API + "popup":
                details(exchange, params, false, false);
                return true;
            case API + "productDetails":
                details(exchange, params, true, true);
                return true;
            case "/s/wrapper/billing/page":
                page(exchange, base, string(params, "order"));
                return true;
            case "/s/wrapper/billing/cancel":
                cancel(exchange, string(params, "order"));
                return true;
            case "/_standin/billing/purchase":
                record(exchange, params, msisdn);
                return true;
            case API + "external":
                // The external service is called without a token: its orders are of no one user.
                buyIntent(exchange, base, msisdn != null ? msisdn : ANY_USER, params, false);
                return true;
            case API + "getbuyintent":
                buyResult(exchange, msisdn != null ? msisdn : ANY_USER, string(params, "order"));
                return true;
        }
        // The user's own services.
        if (msisdn == null) {
            error(exchange, 401, "Missing authentication token");
            return true;
        }
        switch (path) {
            case API + "purchases":
                purchases(exchange, msisdn, string(params, "type"));
                return true;
            case API + "consume":
                consume(exchange, msisdn, string(params, "purchaseToken"));
                return true;
            case API + "buyIntent":
                buyIntent(exchange, base, msisdn, params, "bridge_external_payment".equals(string(params, "billingMethod")));
                return true;
        }
        error(exchange, 404, "Unknown billing service");
        return true;
    }

    private static Map<String, Object> code(int responseCode) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responseCode", responseCode);
        return answer;
    }

    /** The catalogue entries of the type, limited to skuList when it is given. */
    private static synchronized List<Sku> skus(Map<String, Object> params, boolean bySkuList) {
        String type = string(params, "type");
        List<Sku> found = new ArrayList<>();
        Object list = params.get("skuList");
        if (bySkuList && list instanceof List && !((List<?>) list).isEmpty()) {
            for (Object id : (List<?>) list) {
                Sku sku = catalogue.get(String.valueOf(id));
                if (sku != null && sku.type.equals(type)) {
                    found.add(sku);
                }
            }
        } else {
            for (Sku sku : catalogue.values()) {
                if (sku.type.equals(type)) {
                    found.add(sku);
                }
            }
        }
        return found;
    }

    private static void details(HttpExchange exchange, Map<String, Object> params, boolean products, boolean bySkuList) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Sku sku : skus(params, bySkuList)) {
            list.add(products ? productDetail(sku) : skuDetail(sku));
        }
        Map<String, Object> answer = code(0);
        answer.put(products ? "productDetailsList" : "skuDetailsList", list);
        answer(exchange, answer);
    }

    private static Map<String, Object> skuDetail(Sku sku) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("productId", sku.id);
        detail.put("type", sku.type);
        detail.put("title", sku.title);
        detail.put("description", sku.description);
        detail.put("price", sku.price);
        detail.put("price_amount_micros", sku.micros);
        detail.put("price_currency_code", sku.currency);
        if (sku.period != null) {
            detail.put("subscriptionPeriod", sku.period);
        }
        detail.put("subtype", 0);
        return detail;
    }

    private static Map<String, Object> productDetail(Sku sku) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("productId", sku.id);
        detail.put("type", sku.type);
        detail.put("title", sku.title);
        detail.put("name", sku.title);
        detail.put("description", sku.description);
        detail.put("subtype", 0);
        Map<String, Object> price = new LinkedHashMap<>();
        price.put("formattedPrice", sku.price);
        price.put("priceAmountMicros", sku.micros);
        price.put("priceCurrencyCode", sku.currency);
        if (sku.period == null) {
            detail.put("oneTimePurchaseOfferDetails", price);
        } else {
            price.put("billingPeriod", sku.period);
            Map<String, Object> phases = new LinkedHashMap<>();
            phases.put("pricingPhaseList", List.of(price));
            Map<String, Object> offer = new LinkedHashMap<>();
            offer.put("pricingPhases", phases);
            detail.put("subscriptionOfferDetails", List.of(offer));
        }
        return detail;
    }

    /** The user's purchases, with those recorded for every user. */
    private static List<Purchase> owned(String msisdn) {
        List<Purchase> list = new ArrayList<>();
        list.addAll(purchases.getOrDefault(ANY_USER, List.of()));
        list.addAll(purchases.getOrDefault(msisdn, List.of()));
        return list;
    }

    private static void purchases(HttpExchange exchange, String msisdn, String type) throws IOException {
        List<Object> skuList = new ArrayList<>(), dataList = new ArrayList<>(), signatureList = new ArrayList<>(), extraInfoList = new ArrayList<>();
        synchronized (BillingEndpoints.class) {
            for (Purchase purchase : owned(msisdn)) {
                if (purchase.type.equals(type)) {
                    String data = purchase.data();
                    skuList.add(purchase.sku);
                    dataList.add(data);
                    signatureList.add(sign(data));
                    extraInfoList.add(purchase.extraInfo());
                }
            }
        }
        Map<String, Object> answer = code(0);
        answer.put("skuList", skuList);
        answer.put("dataList", dataList);
        answer.put("signatureList", signatureList);
        answer.put("extraInfoList", extraInfoList);
        answer(exchange, answer);
    }

    private static void consume(HttpExchange exchange, String msisdn, String purchaseToken) throws IOException {
        boolean removed = false;
        synchronized (BillingEndpoints.class) {
            for (String user : new String[]{msisdn, ANY_USER}) {
                List<Purchase> list = purchases.get(user);
                if (list == null) {
                    continue;
                }
                for (Iterator<Purchase> i = list.iterator(); i.hasNext(); ) {
                    if (i.next().token.equals(purchaseToken)) {
                        i.remove();
                        removed = true;
                    }
                }
            }
        }
        // 8: the item is not owned.
        answer(exchange, code(removed ? 0 : 8));
    }

    private static void buyIntent(HttpExchange exchange, String base, String msisdn, Map<String, Object> params, boolean page) throws IOException {
        String skuId = string(params, "sku");
        String type = string(params, "type");
        if (type == null) {
            type = "inapp";
        }
        String orderId;
        synchronized (BillingEndpoints.class) {
            Sku sku = skuId == null ? null : catalogue.get(skuId);
            if (sku == null || !sku.type.equals(type)) {
                // 4: the item is not available.
                answer(exchange, code(4));
                return;
            }
            orderId = "ORD-" + (++counter);
            orders.put(orderId, new Order(orderId, msisdn, skuId, type, string(params, "developerPayload")));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("redirectUrl", base + (page ? "/s/wrapper/billing/page?order=" : API + "getbuyintent?order=") + orderId);
        answer(exchange, answer);
    }

    private static synchronized Order order(String orderId) {
        return orderId == null ? null : orders.get(orderId);
    }

    private static void page(HttpExchange exchange, String base, String orderId) throws IOException {
        Order order = order(orderId);
        if (order == null) {
            html(exchange, 404, "Unknown order", "<p>This order does not exist.</p>");
            return;
        }
        Sku sku = catalogue.get(order.sku);
        String id = URLEncoder.encode(order.id, "UTF-8");
        html(exchange, 200, "Buy " + sku.title,
                "<p>" + sku.description + "</p><p>Price: " + sku.price + (sku.period != null ? " / " + sku.period : "") + "</p>"
                        + "<p><a id=\"buy\" href=\"" + base + API + "getbuyintent?order=" + id + "\">Buy for " + sku.price + "</a></p>"
                        + "<p><a id=\"cancel\" href=\"" + base + "/s/wrapper/billing/cancel?order=" + id + "\">Cancel</a></p>");
    }

    private static void cancel(HttpExchange exchange, String orderId) throws IOException {
        synchronized (BillingEndpoints.class) {
            Order order = order(orderId);
            if (order != null && order.state.equals("pending")) {
                order.state = "cancelled";
            }
        }
        html(exchange, 200, "Purchase cancelled", "<p>Nothing was charged.</p>");
    }

    /**
     * The result of a buy: the recorded purchase of the SKU when there is one (0), else not
     * completed (1); 6 for an unknown or cancelled order, or another user's.
     */
    private static void buyResult(HttpExchange exchange, String msisdn, String orderId) throws IOException {
        Map<String, Object> answer;
        synchronized (BillingEndpoints.class) {
            Order order = order(orderId);
            if (order == null || !order.msisdn.equals(msisdn) || order.state.equals("cancelled")) {
                answer = code(6);
            } else {
                Purchase bought = null;
                for (Purchase purchase : owned(msisdn)) {
                    if (purchase.sku.equals(order.sku) && purchase.type.equals(order.type)) {
                        bought = purchase;
                    }
                }
                if (bought == null) {
                    order.state = "not completed";
                    answer = code(1);
                } else {
                    order.state = "completed";
                    bought.developerPayload = order.developerPayload;
                    String data = bought.data();
                    answer = code(0);
                    answer.put("data", data);
                    answer.put("signature", sign(data));
                    answer.put("extraInfo", bought.extraInfo());
                }
            }
        }
        answer(exchange, answer);
    }

    private static void record(HttpExchange exchange, Map<String, Object> params, String tokenMsisdn) throws IOException {
        String skuId = string(params, "sku");
        Sku sku = skuId == null ? null : catalogue.get(skuId);
        if (sku == null) {
            error(exchange, 400, "Unknown sku");
            return;
        }
        String user = string(params, "msisdn");
        if (user == null) {
            user = tokenMsisdn != null ? tokenMsisdn : ANY_USER;
        }
        String packageName = string(params, "packageName");
        Purchase purchase;
        synchronized (BillingEndpoints.class) {
            int n = ++counter;
            String nextReconductionDate = null;
            if (sku.period != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                nextReconductionDate = format.format(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
            }
            purchase = new Purchase("GPA.STANDIN-" + n, sku.id, sku.type, "ptok-" + n + "-" + sku.id,
                    packageName != null ? packageName : "com.mileren.wrapper", System.currentTimeMillis(), nextReconductionDate);
            purchases.computeIfAbsent(user, k -> new ArrayList<>()).add(purchase);
        }
        Map<String, Object> answer = code(0);
        answer.put("msisdn", user);
        answer.put("purchaseToken", purchase.token);
        answer.put("orderId", purchase.orderId);
        answer.put("data", purchase.data());
        answer(exchange, answer);
    }

    /** The stand-in's signature of purchase data: Base64 of SHA-256 over it. */
    private static String sign(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(("standin:" + data).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query's parameters, then those of a JSON (or form) body. */
    private static Map<String, Object> params(HttpExchange exchange, String body) {
        Map<String, Object> params = new LinkedHashMap<>(StandInServer.query(exchange.getRequestURI().getRawQuery()));
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.startsWith("{")) {
            params.putAll(StandInServer.json(trimmed));
        } else if (!trimmed.isEmpty()) {
            params.putAll(StandInServer.query(trimmed));
        }
        return params;
    }

    private static String string(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value == null ? null : String.valueOf(value);
    }

    private static void answer(HttpExchange exchange, Map<String, Object> answer) throws IOException {
        StandInServer.reply(exchange, 200, StandInServer.toJson(answer));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        StandInServer.reply(exchange, code, "{\"code\":\"" + code + "\",\"status\":\"error\",\"user-msg\":\"" + message + "\"}");
    }

    private static void html(HttpExchange exchange, int code, String title, String content) throws IOException {
        StandInServer.reply(exchange, code, "text/html; charset=utf-8",
                ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}

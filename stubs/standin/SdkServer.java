// A local stand-in for the game SDK's server (the host named by the manifest meta-data FN_DOMAIN), for the tests and the
// start command. It serves HTTPS with the build's self-signed key (target/standin.p12) and answers each endpoint from what
// it is sent and what it has stored: a device id and account token per device, a uid per login identity, orders and their
// state, offers, game records. Every request is recorded (received(), await()) and printed as one "[server]" line.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SdkServer {

    /** One request as received: method, normalised path (no trailing slash), form / query / JSON fields, raw body, Host header. */
    public record Received(String method, String path, Map<String, String> fields, String body, String host) {
        public String field(String key) {
            return fields.get(key);
        }
    }

    private record Reply(int status, String type, String body) {}

    private record Refusal(int ret, String msg, boolean once) {}

    private static final class Device {
        String id, token;
        boolean reportedOpenid;
    }

    private static final class Order {
        String id, uid, pid, storePid, offerId;
        int price, usd;
        boolean paid;

        Order(String id, Map<String, String> f, String storePid) {
            this.id = id;
            uid = uid(f);
            pid = f.getOrDefault("pid", "");
            this.storePid = storePid;
            price = num(f, "price");
            usd = f.containsKey("priceUsd") ? num(f, "priceUsd") : price;
            offerId = f.getOrDefault("offerId", "");
        }
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String PNG = "image/png";
    // The images served under /img/NAME.png (pay sheet banner and icons): one solid shape each, in a colour of its own;
    // a circle per pay method (pmN), a square per reward (first pay, paid-total steps) and the banner.
    private static final Map<String, Integer> IMAGES = Map.of("pm11", 0x34A853, "pm14", 0x4285F4, "first", 0xFBBC05,
            "act999", 0xEA4335, "act4999", 0x8E24AA, "act9999", 0x00ACC1, "banner", 0x607D8B);
    private static final int WEB_PM = 14;
    private static final int[] PRICE_TIERS = {99, 199, 499, 999, 1999, 4999, 9999};
    private static final int[] ACT_STEPS = {999, 4999, 9999};
    private static final Map<String, String> CURRENCY = Map.of("GB", "GBP", "JP", "JPY", "DE", "EUR", "FR", "EUR", "IT", "EUR", "ES", "EUR");
    private static final Map<String, Double> RATES = Map.of("USD", 1.0, "GBP", 0.79, "JPY", 150.0, "EUR", 0.92);
    // The offer templates every user's offers are made from: type 1 = amount off (cents), type 3 = percent to pay.
    private static final List<Map<String, Object>> TEMPLATES = List.of(
            o("templateId", 1, "offerType", 1, "faceValue", 100, "offerName", "$1 off", "level", 1),
            o("templateId", 2, "offerType", 3, "faceValue", 90, "offerName", "10% off", "level", 2));

    private static SdkServer instance;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Received> received = new ArrayList<>();
    private final Set<Received> awaited = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, Refusal> refusals = new HashMap<>();
    private final Set<String> downHosts = new HashSet<>();                 // Host headers answered 503
    private final int port;
    private int actUiVer = 3;
    private int minVersionCode;
    private boolean actEvents = true;
    private String probePath;
    private int seq;

    private final Map<String, Device> devices = new HashMap<>();           // device key -> device
    private final Map<String, String> tokens = new HashMap<>();            // account token or mt_key -> device key
    private final Map<String, String> identities = new HashMap<>();        // "login_type:identity" -> uid
    private final Map<String, Long> paidUsd = new HashMap<>();             // uid -> paid total in cents
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> storePids = new HashMap<>();         // pid -> store pid sent with an order
    private final Set<Integer> prices = new TreeSet<>();
    private final Map<String, List<Map<String, Object>>> offers = new HashMap<>(); // uid -> available offers
    private final Map<String, Integer> records = new HashMap<>();          // appid/openid/goodsId -> quantity

    private SdkServer(int port) throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pw);
        }
        // SunJSSE explicitly, so a security provider installed by the test host does not change the server side.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        this.port = port;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        Arrays.stream(PRICE_TIERS).forEach(prices::add);
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running in this class loader. */
    public static synchronized SdkServer start(int port) {
        if (instance == null) {
            try {
                instance = new SdkServer(port);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server cannot start on port " + port, e);
            }
            instance.server.start();
            System.out.println("[server] listening on https://localhost:" + port);
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits for the earliest request to path that no earlier await returned; null on timeout or interrupt. */
    public synchronized Received await(String path, long timeoutMs) {
        String p = normalise(path);
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Received r : received) {
                if (r.path().equals(p) && awaited.add(r)) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Makes path answer {"ret":ret,"msg":msg} until clearRefusals(). */
    public synchronized void refuse(String path, int ret, String msg) {
        refusals.put(normalise(path), new Refusal(ret, msg, false));
    }

    /** Makes the next request to path answer {"ret":ret,"msg":msg}. */
    public synchronized void refuseOnce(String path, int ret, String msg) {
        refusals.put(normalise(path), new Refusal(ret, msg, true));
    }

    /** Makes the next request to path fail with this HTTP status (a 4xx is not retried). */
    public synchronized void failHttpOnce(String path, int status) {
        refusals.put(normalise(path), new Refusal(status, null, true));
    }

    public synchronized void clearRefusals() {
        refusals.clear();
        downHosts.clear();
    }

    /** Makes every request sent to this Host ("localhost:18443") fail with 503, as a server down on one route, until clearRefusals(). */
    public synchronized void failHost(String host) {
        downHosts.add(host);
    }

    /** Makes path fail with the HTTP status (a server outage) until clearRefusals(). */
    public synchronized void failHttp(String path, int status) {
        refusals.put(normalise(path), new Refusal(status, null, false));
    }

    /** Login replies name this path on the server as probeUrl, the URL the SDK probes after login; null: none. */
    public synchronized void setProbePath(String path) {
        probePath = path;
    }

    /** The lowest app versionCode that needs no update: /box/app/force_update answers force_update for any version below it. */
    public synchronized void setMinVersionCode(int versionCode) {
        minVersionCode = versionCode;
    }

    /** uiVer of /pay/act/info: 0 refuses it (the pay sheet is off), 1 or 3 answer with that sheet version. */
    public synchronized void setActUiVer(int uiVer) {
        actUiVer = uiVer;
    }

    /** Whether /pay/act/info lists running events (first-pay rewards and the paid-total steps); off, the V3 sheet shows its banner. */
    public synchronized void setActEvents(boolean on) {
        actEvents = on;
    }

    /** Lets the player's offer expire now: /pay/act/info then answers it with tag 4 (expired). */
    public synchronized void expireOffer(int offerId) {
        offers.values().forEach(l -> l.stream().filter(x -> x.get("offerId").equals(offerId))
                .forEach(x -> x.put("validateTo", System.currentTimeMillis() / 1000 - 1)));
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = normalise(ex.getRequestURI().getRawPath());
        Map<String, String> fields = new LinkedHashMap<>(form(ex.getRequestURI().getRawQuery()));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        fields.putAll(type.contains("json") || body.startsWith("{") ? parseFlatJson(body) : form(body));
        String host = "https://" + ex.getRequestHeaders().getFirst("Host");
        Reply reply;
        synchronized (this) {
            Received r = new Received(ex.getRequestMethod(), path, Collections.unmodifiableMap(fields), body,
                    ex.getRequestHeaders().getFirst("Host"));
            Refusal refusal = downHosts.contains(r.host()) ? new Refusal(503, null, false)
                    : refusals.containsKey(path) && refusals.get(path).once() ? refusals.remove(path) : refusals.get(path);
            try {
                reply = refusal == null ? route(path, fields, host) : refusal.msg() == null ? new Reply(refusal.ret(), JSON, "{}")
                        : json(o("ret", refusal.ret(), "msg", refusal.msg()));
            } catch (RuntimeException e) {
                reply = new Reply(500, JSON, toJson(o("ret", 500, "msg", String.valueOf(e))));
            }
            received.add(r);
            notifyAll();
        }
        System.out.println("[server] " + ex.getRequestMethod() + " " + path + summary(fields) + " -> " + reply.status()
                + (reply.type().equals(JSON) ? " " + reply.body().substring(0, Math.min(reply.body().length(), 120)) : ""));
        byte[] out = reply.type().equals(PNG) ? image(reply.body()) : reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(String path, Map<String, String> f, String host) {
        if (path.startsWith("/box/stats/report/") || path.startsWith("/box/data/")) {
            return ok(null);
        }
        if (path.startsWith("/img/") && IMAGES.containsKey(path.substring(5).replace(".png", ""))) {
            return new Reply(200, PNG, path.substring(5).replace(".png", ""));
        }
        if (path.startsWith("/download/") && path.endsWith(".apk")) {
            return download(path.substring("/download/".length()), f);
        }
        return switch (path) {
            case "/box/app/account" -> account(f);
            case "/box/app/login" -> login(f, host);
            case "/box/account/bind" -> bind(f);
            case "/box/app/v1/account/del" -> deleteAccount(f);
            case "/box/stats_sdk_new" -> stats(f);
            case "/box/app/device/sync", "/pay/payfail", "/box/friends", "/box/wx/msgSecCheck" -> ok(null);
            case "/box/app/v1/firebase/sync" -> num(f, "fsid") > 0 ? ok(null) : fail(1, "fsid required");
            case "/box/adjust/evt/map" -> ok(o());
            case "/box/app/share/cnf" -> ok(o("default", List.of(o("text", "Come and play with me! (app " + f.get("appid") + ")",
                    "img", host + "/box/links/?scene=share&appid=" + f.get("appid")))));
            case "/box/fb/uids" -> fbUids(f);
            case "/box/app/ping" -> json(o("ret", 0, "msg", "pong"));
            case "/cf/routes.json" -> json(o("data", List.of("localhost:" + port, "127.0.0.1:" + port)));
            case "/pay/google/order" -> googleOrder(f);
            case "/pay/google/settle" -> settle(f);
            case "/pay/pid/normalize" -> normalizePids(f);
            case "/pay/pid/price_normalize" -> priceList(f);
            case "/pay/act/info" -> actInfo(f, host);
            case "/pay/pay/order" -> webOrder(f, host);
            case "/pay/order/query" -> queryOrder(f);
            case "/pay/offer/v1/user/available" -> ok(o("offers", offersOf(uid(f))));
            case "/pay/offer/v1/products/best" -> bestOffers(f);
            case "/pay/offer/v1/app/templates" -> ok(o("templates", TEMPLATES));
            case "/box/game/record/get", "/box/game/record/set" -> record(path.endsWith("set"), f);
            case "/checkout" -> checkout(f);
            case "/box/app/force_update" -> ok(o("force_update", num(f, "versionCode") < minVersionCode, "mandatory_update_version", minVersionCode));
            case "/box/qn/info" -> html("Survey " + esc(f.get("id")), "<form method='post' action='/box/qn/finished'>"
                    + hidden("id", f.get("id")) + hidden("fnUid", f.get("fnUid")) + hidden("appid", f.get("appid"))
                    + "<p>How do you like the game?</p><label><input type='radio' name='answer' value='1' checked>Good</label>"
                    + "<label><input type='radio' name='answer' value='2'>Bad</label><p><button id='submit'>Submit</button></p></form>");
            case "/box/qn/finished" -> html("Thank you", "<p>Survey " + esc(f.get("id")) + " answered: " + esc(f.get("answer")) + "</p>");
            case "/box/links" -> html("Link " + esc(f.get("scene")), "<p>Scene " + esc(f.get("scene")) + " for player "
                    + esc(f.get("fnUid")) + " (app " + esc(f.get("appid")) + ")</p>");
            case "/box/home" -> html("Home of " + esc(f.get("uid")), "<p>App " + esc(f.get("appid")) + ", role "
                    + esc(f.get("roleid")) + ", zone " + esc(f.get("zoneid")) + "</p>");
            case "/box/app/direct" -> html("Player " + esc(f.get("fn_uid")), "<p>App " + esc(f.get("appid")) + ", role "
                    + esc(f.get("roleid")) + ", zone " + esc(f.get("zoneid")) + "</p>");
            default -> new Reply(404, JSON, toJson(o("ret", 404, "msg", "not found: " + path)));
        };
    }

    // ---- app update ----

    /** An update package (UpdateApp's download): its bytes name the file and the version asked for. */
    private Reply download(String name, Map<String, String> f) {
        return new Reply(200, "application/vnd.android.package-archive", "stand-in package " + name + " version " + f.getOrDefault("v", ""));
    }

    // ---- account and login ----

    private Reply account(Map<String, String> f) {
        String key = deviceKey(f);
        boolean isNew = !devices.containsKey(key);
        Device d = devices.computeIfAbsent(key, k -> {
            Device n = new Device();
            n.id = "d" + (++seq);
            n.token = newToken(k);
            return n;
        });
        return ok(o("is_new", isNew, "fn_device_id", d.id, "account_token", d.token, "is_reported_openid", d.reportedOpenid,
                "privacy_checked", true, "adjust_info", o()));
    }

    private Reply login(Map<String, String> f, String host) {
        String dev = tokens.get(f.getOrDefault("account_token", ""));
        if (dev == null) {
            return fail(1001, "invalid account token");
        }
        String identity = identity(f, dev);
        if (identity == null) {
            return fail(1002, "login identity missing for login_type " + f.get("login_type"));
        }
        boolean isNew = !identities.containsKey(identity);
        String uid = identities.computeIfAbsent(identity, k -> String.valueOf(10000000 + (++seq)));
        String openid = openid(identity);
        return ok(o("fn_uid", uid, "mt_key", newToken(dev), "login_type", num(f, "login_type"), "openid", openid,
                "plat_id", uid, "fn_deviceid", devices.get(dev).id, "is_new_user", isNew, "is_new", isNew,
                "login_at", System.currentTimeMillis() / 1000, "pAmt", paidUsd.getOrDefault(uid, 0L), "needBind", false,
                "ad_channel", "", "ad_account_id", "", "ad_id", "", "creative_id", "", "ad_material_id", "", "home", host + "/box/home",
                "probeUrl", probePath == null ? "" : host + probePath, "acc_bind_status", o("6", boundTo(uid, "6"), "9", boundTo(uid, "9"))));
    }

    /** Whether the account holds an identity of that login type (Facebook 6, Google 9: the channels a guest binds). */
    private boolean boundTo(String uid, String type) {
        return identities.entrySet().stream().anyMatch(e -> e.getKey().startsWith(type + ":") && e.getValue().equals(uid));
    }

    private Reply bind(Map<String, String> f) {
        String uid = uid(f);
        if (uid.isEmpty() || !identities.containsValue(uid)) {
            return fail(1, "not logged in");
        }
        String identity = identity(f, null);
        if (identity == null) {
            return fail(1002, "bind identity missing for login_type " + f.get("login_type"));
        }
        String owner = identities.putIfAbsent(identity, uid);
        if (owner != null && !owner.equals(uid)) {
            return fail(2, "already bound to another account");
        }
        return ok(o("openid", openid(identity)));
    }

    private Reply deleteAccount(Map<String, String> f) {
        String uid = f.getOrDefault("account_id", "");
        if (uid.isEmpty() || !identities.values().removeIf(uid::equals)) {
            return fail(1, "unknown account");
        }
        offers.remove(uid);
        return ok(null);
    }

    private Reply stats(Map<String, String> f) {
        Device d = devices.get(deviceKey(f));
        if (d != null && "openId".equals(f.get("report_type"))) {
            d.reportedOpenid = true;
        }
        return ok(null);
    }

    private Reply fbUids(Map<String, String> f) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String openid : f.getOrDefault("openids", "").split(",")) {
            String uid = identities.get("6:" + openid);
            if (uid != null) {
                data.put(openid, uid);
            }
        }
        return ok(data);
    }

    /** The device by its ids (guid, android id, ad id), else by the token it was given. */
    private String deviceKey(Map<String, String> f) {
        for (String k : new String[]{"guid", "android_id", "gpsAdid", "oaid"}) {
            if (!f.getOrDefault(k, "").isEmpty()) {
                return k + ":" + f.get(k);
            }
        }
        return tokens.getOrDefault(f.getOrDefault("account_token", ""), "anonymous");
    }

    /** "login_type:id": Facebook by fbid, Google by userName or code, guest (1, 8) by device; null when missing. */
    private static String identity(Map<String, String> f, String device) {
        String type = f.getOrDefault("login_type", "");
        if ("1".equals(type) || "8".equals(type)) {
            return device == null ? null : type + ":" + device;
        }
        for (String k : new String[]{"fbid", "userName", "code", "auth_code"}) {
            if (!f.getOrDefault(k, "").isEmpty()) {
                return type + ":" + f.get(k);
            }
        }
        return null;
    }

    private static String openid(String identity) {
        String id = identity.substring(identity.indexOf(':') + 1);
        return identity.startsWith("1:") || identity.startsWith("8:") ? "guest_" + Integer.toHexString(id.hashCode()) : id;
    }

    private String newToken(String device) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, device);
        return t;
    }

    private static String uid(Map<String, String> f) {
        String uid = f.getOrDefault("fn_uid", "");
        return uid.isEmpty() ? f.getOrDefault("fnUid", "") : uid;
    }

    // ---- pay ----

    private Order newOrder(Map<String, String> f, String storePid) {
        Order o = new Order("FN" + System.currentTimeMillis() + "_" + (++seq), f, storePid);
        orders.put(o.id, o);
        prices.add(o.price);
        return o;
    }

    private Reply googleOrder(Map<String, String> f) {
        String pid = f.getOrDefault("pid", "");
        if (pid.isEmpty()) {
            return fail(1, "pid required");
        }
        if (!f.getOrDefault("store_pid", "").isEmpty()) {
            storePids.put(pid, f.get("store_pid"));
        }
        Order o = newOrder(f, storePidOf(pid));
        return ok(o("orderid", o.id, "FPBOrderID", o.id, "storePid", o.storePid));
    }

    private Reply settle(Map<String, String> f) {
        Order o = orders.get(f.getOrDefault("fn_orderid", ""));
        if (o == null) {
            return fail(1, "order not found");
        }
        if (o.paid) {
            return fail(2, "order already settled");
        }
        String storePid = f.getOrDefault("store_pid", "");
        if (!storePid.isEmpty() && !storePid.equals(o.storePid)) {
            return fail(3, "store_pid does not match the order");
        }
        markPaid(o);
        return ok(o("orderid", o.id, "status", 2));
    }

    private Reply normalizePids(Map<String, String> f) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String pid : f.getOrDefault("pids", "").split(",")) {
            if (!pid.isEmpty()) {
                data.put(pid, storePidOf(pid));
            }
        }
        return ok(data);
    }

    private String storePidOf(String pid) {
        return storePids.getOrDefault(pid, ("p" + pid).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.]", "_"));
    }

    /** Every price tier known (the catalogue and the prices sent so far) in the currency of the sent region. */
    private Reply priceList(Map<String, String> f) {
        String cc = CURRENCY.getOrDefault(f.getOrDefault("region", "").toUpperCase(Locale.ROOT), "USD");
        List<Object> data = new ArrayList<>();
        for (int p : prices) {
            if (p > 0) {
                data.add(o("price", p, "storepid", "tier_" + p, "localPrice", money(cc, p)));
            }
        }
        return json(o("ret", 0, "msg", "ok", "currencyCode", cc, "data", data));
    }

    private static String money(String cc, long usdCents) {
        return String.format(Locale.ROOT, "%s %.2f", cc, usdCents * RATES.get(cc) / 100);
    }

    /** The pay sheet's config for the sent product and the player's paid total and offers. */
    private Reply actInfo(Map<String, String> f, String host) {
        if (actUiVer == 0) {
            return fail(1, "pay sheet disabled");
        }
        int price = num(f, "price");
        prices.add(price);
        String uid = uid(f);
        long paid = paidUsd.getOrDefault(uid, 0L);
        List<Object> tires = price > 0 ? List.of(price) : List.of();
        List<Object> act = new ArrayList<>();
        for (int step : actEvents ? ACT_STEPS : new int[0]) {
            act.add(o("status", paid >= step ? 1 : 0, "img", host + "/img/act" + step + ".png", "num", "x" + (step / 100), "usdAmt", step,
                    "usd", money("USD", step), "lc", money("USD", step), "lcc", "USD"));
        }
        return ok(o("uiVer", actUiVer, "uco", 1, "ts", System.currentTimeMillis() / 1000,
                "pid", f.getOrDefault("pid", ""), "price", price, "localPrice", f.getOrDefault("localFPrice", ""),
                "list", List.of(o("pm", 11, "name", "Google Play", "icon", host + "/img/pm11.png", "tires", tires),
                        o("pm", WEB_PM, "name", "Web Checkout", "icon", host + "/img/pm" + WEB_PM + ".png", "tires", tires, "extraLv", 1)),
                "perPayExtra", List.of(o("min", 0, "max", 1000000, "extra", List.of(0, 10))),
                "firstPayRewards", paid == 0 && actEvents ? List.of(o("img", host + "/img/first.png", "num", "x2")) : List.of(),
                "act", act, "offers", offersOf(uid), "exchangeRate", o("lcc", "USD", "rate", 1),
                "detail", o("foldStatus", 0, "list", List.of(11), "confirm", "Google Play gives no web bonus. Pay there anyway?",
                        "btnYes", "Back", "btnNo", "Continue"), "total", o("text", "Paid so far", "usd", paid)));
    }

    private Reply webOrder(Map<String, String> f, String host) {
        String offerId = f.getOrDefault("offerId", "");
        if (!offerId.isEmpty() && offersOf(uid(f)).stream().noneMatch(x -> offerId.equals(String.valueOf(x.get("offerId"))))) {
            return fail(1, "offer " + offerId + " not available");
        }
        if (f.getOrDefault("pid", "").isEmpty()) {
            return fail(1, "pid required");
        }
        Order o = newOrder(f, storePidOf(f.get("pid")));
        return ok(o("FPBOrderID", o.id, "orderid", o.id, "fntype" + WEB_PM, host + "/checkout?order=" + o.id));
    }

    private Reply queryOrder(Map<String, String> f) {
        Order o = orders.get(f.getOrDefault("orderId", ""));
        return o == null ? fail(1, "order not found") : ok(o("orderId", o.id, "status", o.paid ? 2 : 1));
    }

    /** The checkout page of a web order; pay=1 (its form) pays it. */
    private Reply checkout(Map<String, String> f) {
        Order o = orders.get(f.getOrDefault("order", ""));
        if (o == null) {
            return new Reply(404, HTML, "<html><body>Unknown order</body></html>");
        }
        if ("1".equals(f.get("pay"))) {
            markPaid(o);
        }
        String title = "Order " + esc(o.id);
        if (o.paid) {
            return html(title, "<p id='paid'>Paid</p><script>if (window.HybridAPI) HybridAPI.sendToNative('{\"Ret\":0,\"Msg\":\"paid\"}');</script>");
        }
        return html(title, "<p>" + esc(o.pid) + ": " + money("USD", o.usd) + "</p><form method='post' action='/checkout'>"
                + hidden("order", o.id) + hidden("pay", "1") + "<button id='pay'>Pay</button></form>");
    }

    private void markPaid(Order o) {
        if (o.paid) {
            return;
        }
        o.paid = true;
        paidUsd.merge(o.uid, (long) o.usd, Long::sum);
        offersOf(o.uid).removeIf(x -> o.offerId.equals(String.valueOf(x.get("offerId"))));
    }

    /** The player's available offers, made from the templates on first use. */
    private List<Map<String, Object>> offersOf(String uid) {
        if (uid.isEmpty()) {
            return new ArrayList<>();
        }
        long now = System.currentTimeMillis() / 1000;
        List<Map<String, Object>> list = offers.computeIfAbsent(uid, u -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> t : TEMPLATES) {
                Map<String, Object> x = new LinkedHashMap<>(t);
                x.put("offerId", ++seq);
                x.put("tag", 0);
                x.put("desc", t.get("offerName") + " on your next web purchase");
                x.put("validateTo", now + 7 * 86400);
                l.add(x);
            }
            return l;
        });
        list.forEach(x -> x.put("serverTime", now));
        list.forEach(x -> x.put("tag", (Long) x.get("validateTo") <= now ? 4 : 0));
        return list;
    }

    /** The player's offers with the discount each gives on the sent price, best first. */
    private Reply bestOffers(Map<String, String> f) {
        int price = num(f, "price");
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> x : offersOf(uid(f))) {
            int type = (Integer) x.get("offerType");
            int face = (Integer) x.get("faceValue");
            int off = type == 3 ? price * (100 - face) / 100 : price > 0 ? Math.min(face, price) : face;
            results.add(o("offerId", x.get("offerId"), "offerName", x.get("offerName"), "price", price, "discount", off));
        }
        results.sort((a, b) -> (Integer) b.get("discount") - (Integer) a.get("discount"));
        return ok(o("results", results));
    }

    // ---- game records ----

    private Reply record(boolean set, Map<String, String> f) {
        String goodsId = f.getOrDefault("goodsId", "");
        if (goodsId.isEmpty()) {
            return fail(1, "goodsId required");
        }
        String key = f.get("appid") + "/" + f.get("openid") + "/" + goodsId;
        if (set) {
            records.put(key, num(f, "goodsQuantity"));
        }
        return ok(o("appid", f.get("appid"), "openid", f.get("openid"), "goodsId", goodsId,
                "goodsQuantity", records.getOrDefault(key, 0)));
    }

    // ---- small helpers: images, paths, forms, JSON, HTML ----

    /** The PNG of the image named: its shape filled with its colour. */
    private static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(IMAGES.get(name)));
        if (name.startsWith("pm")) {
            g.fillOval(0, 0, 48, 48);
        } else {
            g.fillRect(4, 4, 40, 40);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Resolves "." and ".." ("/box/../pay/x" is "/pay/x") and drops a trailing slash. */
    private static String normalise(String rawPath) {
        String p = URI.create(rawPath == null || rawPath.isEmpty() ? "/" : rawPath).normalize().getPath();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern JSON_PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+.\\w]+)");

    /** The string, number and boolean members of a flat JSON object (the game-record bodies). */
    private static Map<String, String> parseFlatJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher mt = JSON_PAIR.matcher(s);
        while (mt.find()) {
            m.put(unescape(mt.group(1)), mt.group(3) != null ? unescape(mt.group(3)) : mt.group(2));
        }
        return m;
    }

    /** Undoes the escapes org.json writes for quote, backslash and slash (enough for ids and names). */
    private static String unescape(String s) {
        return s.replaceAll("\\\\([\"\\\\/])", "$1");
    }

    private static int num(Map<String, String> f, String key) {
        String v = f.getOrDefault(key, "").trim();
        return v.matches("-?\\d{1,9}") ? Integer.parseInt(v) : 0;
    }

    private static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String toJson(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(toJson(String.valueOf(k)) + ":" + toJson(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(toJson(x)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static Reply json(Map<String, Object> m) {
        return new Reply(200, JSON, toJson(m));
    }

    private static Reply ok(Object data) {
        return data == null ? json(o("ret", 0, "msg", "ok")) : json(o("ret", 0, "msg", "ok", "data", data));
    }

    private static Reply fail(int ret, String msg) {
        return json(o("ret", ret, "msg", msg));
    }

    private static Reply html(String title, String content) {
        return new Reply(200, HTML, "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + content + "</body></html>");
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + esc(value) + "'>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static final String[] SHOWN = {"appid", "login_type", "pid", "store_pid", "price", "fn_orderid", "orderId", "order",
            "pay_type", "offerId", "pids", "goodsId", "goodsQuantity", "report_type", "type", "sub_type", "openids", "fsid", "scene", "id"};

    private static String summary(Map<String, String> f) {
        StringBuilder b = new StringBuilder();
        for (String k : SHOWN) {
            if (f.containsKey(k)) {
                b.append(' ').append(k).append('=').append(f.get(k));
            }
        }
        return b.toString();
    }
}

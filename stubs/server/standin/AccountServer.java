// Stand-in for the SDK's account and tracking server, written for this project; not the real
// server. It does only what the SDK calls, and is used by the tests and the example. It keeps
// accounts, tokens, orders, messages, error reports and tracking events in memory, answers on
// 127.0.0.1 and signs each reply's data the way the SDK checks it.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class AccountServer {

    /** One player account. kind is "user" (account + password), "guest", "facebook" or "google". */
    public static class Account {
        public String kind;
        public String account;
        public String password;
        public String email;
        public String uuid;
        public String username;
        public String token;
    }

    /** One order; paid turns true when a Google Play or Amazon notification settles it. */
    public static class Order {
        public String id;
        public String productId;
        public String uuid;
        public String extInfo;
        public boolean paid;
    }

    /** The app id that init accepts. */
    public volatile String appId = "test_app";

    /** Usernames whose auto login the server treats as coming through a VPN, whatever vpn_status says. */
    public final Set<String> vpnUsers = new HashSet<String>();

    /** When true, every signed data object carries a signature that does not match it. */
    public volatile boolean signWrongly = false;

    /** When set, every request is answered with this body instead. */
    public volatile String reply;

    /** What init answers as data; a test may change it. */
    public final JSONObject initData = new JSONObject();

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, String> fcmTokens = new HashMap<String, String>();
    private final Map<String, String> uaids = new HashMap<String, String>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, JSONObject> messages = new HashMap<String, JSONObject>();
    private final List<Map<String, String>> errorReports = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
    private int nextUuid = 100001;
    private int nextOrder = 1;

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        JSONObject notice = new JSONObject();
        notice.put("content", "");
        notice.put("href", "");
        notice.put("force", "off");
        initData.put("facebook_page", url() + "/page/facebook");
        initData.put("customer", url() + "/page/customer");
        initData.put("user_center", url() + "/page/user_center");
        initData.put("notice", notice);
        initData.put("cs_ctrl", "off");
        initData.put("facebook_auth", 0);
        initData.put("google_auth", 0);
        initData.put("verify_mode", "on");
        initData.put("verify_version", "");
        initData.put("min_level", "0");
    }

    public static AccountServer start() {
        try {
            AccountServer s = new AccountServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- test-facing state ----

    public synchronized Account addAccount(String account, String password, String email) {
        return newAccount("user", account, password, email);
    }

    /** The account whose account name, provider id, device id or username is name, or null. */
    public synchronized Account findAccount(String name) {
        for (Account a : accounts.values()) {
            if (name.equals(a.account) || name.equals(a.username)) {
                return a;
            }
        }
        return null;
    }

    public synchronized void setMessages(String username, int msgCs, String banned) {
        JSONObject m = new JSONObject();
        m.put("msg_cs", msgCs);
        m.put("banned", banned);
        messages.put(username, m);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<Order>(orders.values());
    }

    public synchronized Order order(String id) {
        return orders.get(id);
    }

    /** The form fields of each log/android report. */
    public synchronized List<Map<String, String>> errorReports() {
        return new ArrayList<Map<String, String>>(errorReports);
    }

    /** Each tracking event as {event, data, token}. */
    public synchronized List<Map<String, String>> events() {
        return new ArrayList<Map<String, String>>(events);
    }

    /** The fcm_token last sent with an auto login of this token, or null. */
    public synchronized String lastFcmToken(String token) {
        return fcmTokens.get(token);
    }

    /** The uaid (advertising id) last sent with an auto login of this token, or null. */
    public synchronized String lastUaid(String token) {
        return uaids.get(token);
    }

    /** Lowercase hex MD5 of the entries sorted by key, written key=value and joined with &. */
    public static String sign(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<String, Object>(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(String.valueOf(e.getValue()));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        // A missing field reads as "".
        Map<String, String> p = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String v = super.get(key);
                return v == null ? "" : v;
            }
        };
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(readBody(ex.getRequestBody()), p);
        String body;
        int status = 200;
        try {
            body = reply != null ? reply : answer(ex.getRequestURI().getPath(), p);
            if (body == null) {
                status = 404;
                body = "not found";
            }
        } catch (Exception e) {
            status = 500;
            body = "error: " + e;
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(String path, Map<String, String> p) {
        if (p.containsKey("signature")) {
            Map<String, String> signed = new HashMap<String, String>(p);
            signed.remove("signature");
            signed.remove("fcm_token");
            if (!p.get("signature").equals(sign(signed))) {
                return envelope(false, 403, "signature error", null);
            }
        }
        Account a;
        Order o;
        JSONObject d = new JSONObject();
        switch (path) {
            case "/rest/v2/init":
                if (!appId.equals(p.get("app_id"))) {
                    return envelope(false, 404, "unknown app_id " + p.get("app_id"), null);
                }
                return envelope(true, 200, "success", initData);
            case "/rest/v2.1/passport/signup":
                if (accounts.containsKey("user:" + p.get("account"))) {
                    return envelope(false, 400, "account already exists", null);
                }
                if (!p.get("password").equals(p.get("confirm_password"))) {
                    return envelope(false, 400, "passwords do not match", null);
                }
                return ok(loginData(newAccount("user", p.get("account"), p.get("password"), p.get("email")), true));
            case "/rest/v2.1/passport/signin":
                a = null;
                for (Account u : accounts.values()) {
                    if (u.kind.equals("user") && (u.account.equals(p.get("account")) || u.email.equals(p.get("account")))) {
                        a = u;
                    }
                }
                if (a == null) {
                    return envelope(false, 400, "unknown account", null);
                }
                if (!a.password.equals(p.get("password"))) {
                    return envelope(false, 400, "wrong password", null);
                }
                return ok(loginData(a, false));
            case "/rest/v2.1/passport/try":
                return providerLogin("guest", p.get("device_id"), "");
            case "/rest/v2.1/passport/login_facebook":
            case "/rest/v2/passport/facebook":
                return providerLogin("facebook", p.get("account"), p.get("email"));
            case "/rest/v2.1/passport/login_google":
            case "/rest/v2.1/passport/google":
                return providerLogin("google", p.get("account"), p.get("email"));
            case "/rest/v2/passport/reset":
                for (Account u : accounts.values()) {
                    if (!p.get("email").isEmpty() && u.email.equals(p.get("email"))) {
                        return envelope(true, 200, "success", "mail sent");
                    }
                }
                return envelope(false, 400, "no account with this email", null);
            case "/rest/v2/":
                if (!p.get("fcm_token").isEmpty()) {
                    fcmTokens.put(p.get("token"), p.get("fcm_token"));
                }
                uaids.put(p.get("token"), p.get("uaid"));
                a = tokens.get(p.get("token"));
                if (a == null) {
                    return envelope(false, 401, "token expired", null);
                }
                d.put("uuid", a.uuid);
                d.put("username", a.username);
                if (p.get("vpn_status").equals("1") || vpnUsers.contains(a.username)) {
                    return envelope(false, 20200, "Please turn off your VPN", signed(d));
                }
                return ok(d);
            case "/rest/v2/order/id":
                // The request names no player and no product: the order is kept by its id alone.
                o = new Order();
                o.id = newOrderId();
                orders.put(o.id, o);
                d.put("id", o.id);
                return ok(d);
            case "/rest/v2/order/create":
                a = tokens.get(p.get("token"));
                if (a == null) {
                    return envelope(false, 401, "invalid token", null);
                }
                o = new Order();
                o.id = newOrderId();
                o.productId = p.get("product_id");
                o.uuid = a.uuid;
                o.extInfo = p.get("extInfo");
                orders.put(o.id, o);
                d.put("order_id", o.id);
                return ok(d);
            case "/rest/v2/pay/notify/GooglePlay":
                o = orders.get(p.get("order_id"));
                String productId = JSON.parseObject(p.get("originalJson")).getString("productId");
                if (o == null || o.paid || !productId.equals(o.productId)) {
                    return "fail";
                }
                o.paid = true;
                return "ok";
            case "/rest/v2/log/android":
                errorReports.add(new HashMap<String, String>(p));
                return envelope(true, 10770, "logged", null);
            case "/rest/v2/pay/notify/Amazon":
                o = orders.get(p.get("orderId"));
                d.put("orderId", p.get("orderId"));
                d.put("receiptId", p.get("receiptId"));
                if (o == null || o.paid) {
                    d.put("status", "fail");
                } else {
                    o.paid = true;
                    d.put("status", "success");
                }
                return signed(d).toJSONString();
            case "/rest/v2/messages":
                JSONObject m = messages.get(p.get("username"));
                if (m == null) {
                    d.put("msg_cs", 0);
                    d.put("banned", "N");
                } else {
                    d = m.clone();
                }
                return ok(d);
            case "/api/v1/service/init":
                d.put("token", UUID.randomUUID().toString().replace("-", ""));
                return envelope(true, 1200, "success", signed(d));
            case "/api/v1/service/event":
                Map<String, String> e = new HashMap<String, String>();
                e.put("event", p.get("event"));
                e.put("data", p.get("data"));
                e.put("token", p.get("token"));
                events.add(e);
                return envelope(true, 1200, "success", null);
            default:
                return null;
        }
    }

    private String providerLogin(String kind, String id, String email) {
        Account a = accounts.get(kind + ":" + id);
        if (a == null) {
            return ok(loginData(newAccount(kind, id, "", email), true));
        }
        return ok(loginData(a, false));
    }

    private Account newAccount(String kind, String account, String password, String email) {
        Account a = new Account();
        a.kind = kind;
        a.account = account;
        a.password = password;
        a.email = email == null ? "" : email;
        a.uuid = String.valueOf(nextUuid++);
        a.username = kind.equals("guest") ? "guest" + a.uuid : account;
        a.token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(kind + ":" + account, a);
        tokens.put(a.token, a);
        return a;
    }

    private String newOrderId() {
        return String.valueOf(1000000 + nextOrder++);
    }

    private JSONObject loginData(Account a, boolean isNew) {
        JSONObject d = new JSONObject();
        d.put("token", a.token);
        d.put("isNew", isNew ? 1 : 0);
        d.put("username", a.username);
        return d;
    }

    private JSONObject signed(JSONObject d) {
        d.put("signature", signWrongly ? "x" + sign(d) : sign(d));
        return d;
    }

    private String ok(JSONObject data) {
        return envelope(true, 200, "success", signed(data));
    }

    private static String envelope(boolean success, int code, String message, Object data) {
        JSONObject r = new JSONObject();
        r.put("status", success ? "success" : "fail");
        r.put("messageCode", code);
        r.put("message", message);
        r.put("data", data);
        return r.toJSONString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}

package com.welvaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers (api, data-log, mobile pages, Facebook-status and ad-config hosts),
 * written for this project; the real servers can't be had here. A plain in-memory HTTP server on
 * 127.0.0.1 and a free port: point the SDK at it with the ext-param "serverUrl" = {@link #getUrl()}.
 * It keeps accounts and issued tokens, takes signed or RSA-encrypted fields as sent (it cannot read
 * them) and records every request.
 */
public class StandInServer {

    /** One request as it arrived: path (without trailing slash), method and decoded query/form params. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    private static final class Account {
        String suid;
        String username;
        boolean bound;
        int logins;
    }

    private static final String APK_PATH = "/apk/update.apk";
    private static final byte[] APK = new byte[4096];
    /** A patch release's download: the patch holds the whole new apk, the format the libpackjni stand-in takes. */
    private static final String PATCH_PATH = "/apk/update.patch";

    private final HttpServer server;
    private final Random random = new Random();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> autoStrs = new HashMap<>();
    private final Map<String, JSONObject> fbStatus = new HashMap<>();
    private final Set<String> bannedGoogle = new HashSet<>();
    private boolean newsShown = false;
    private boolean verificationFails = false;
    private boolean serverInfoDown = false;
    private String randStatus = "0";
    private String versionCode = "0.0";
    private boolean forceUpdate = false;
    private boolean patch = false;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests that arrived at this path (a trailing slash is ignored), oldest first. */
    public synchronized List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(trim(path))) list.add(r);
        }
        return list;
    }

    /** event/getNewsStatus answers show "true" or "false" (default). */
    public synchronized void setNewsShown(boolean show) {
        newsShown = show;
    }

    /** The record service/version/get_info publishes. Default "0.0" (none newer); "0" is a broken record. */
    public synchronized void setVersion(String versionCode, boolean force) {
        this.versionCode = versionCode;
        this.forceUpdate = force;
    }

    /** The version record offers a patch (hasPatch "1", downloadUrl the patch) instead of the whole apk. */
    public synchronized void setPatch(boolean patch) {
        this.patch = patch;
    }

    /** login_google_by_token answers HTTP 401 for this email (or token). */
    public synchronized void banGoogleAccount(String email) {
        bannedGoogle.add(email);
    }

    /** init_info.php (the data-log server's time and settings) answers HTTP 503. */
    public synchronized void setServerInfoDown(boolean down) {
        serverInfoDown = down;
    }

    /** Payment verification answers a failure code instead of 0. */
    public synchronized void setVerificationFails(boolean fails) {
        verificationFails = fails;
    }

    /** The randstatus that login replies carry ("0" by default; "2" with a bound account asks to bind on a new day). */
    public synchronized void setRandStatus(String status) {
        randStatus = status;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = trim(ex.getRequestURI().getPath());
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            requests.add(new Request(ex.getRequestMethod(), path, p));
            String now = String.valueOf(System.currentTimeMillis() / 1000);
            switch (path) {
                case "/user/auto_login": {
                    Account a = autoStrs.get(p.get("autoStr"));
                    json(ex, a != null ? login(a) : fail("Login expired, please log in again"));
                    break;
                }
                case "/user/direct_login":
                    json(ex, login(account("guest:" + first(p, "did", "device_id", "new_device_id", "android_id"), "guest", false)));
                    break;
                case "/user/login":
                    json(ex, login(account("user:" + first(p, "user_id", "did", "device_id"), "user", true)));
                    break;
                case "/user/login_apple_by_token":
                    json(ex, thirdPartyLogin(p, "apple:" + p.get("identityToken"), "apple"));
                    break;
                case "/user/login_google_by_token":
                    if (bannedGoogle.contains(p.get("email")) || bannedGoogle.contains(p.get("token"))) {
                        send(ex, 401, "application/json; charset=utf-8", fail("This account is banned").toString());
                    } else {
                        json(ex, thirdPartyLogin(p, "google:" + first(p, "email", "token"), "google"));
                    }
                    break;
                case "/user/login_facebook_by_token":
                    json(ex, thirdPartyLogin(p, "facebook:" + p.get("token"), "facebook"));
                    break;
                case "/user/do_find_id": {
                    JSONArray ids = new JSONArray();
                    for (Account a : new LinkedHashSet<>(accounts.values())) ids.put(a.username);
                    json(ex, ids.length() > 0 ? new JSONObject().put("code", 0).put("content", ids) : fail("No account found on this device"));
                    break;
                }
                case "/user/do_find_pwd":
                    json(ex, new JSONObject().put("code", 0).put("content", "A password reset guide has been sent."));
                    break;
                case "/event/getNewsStatus":
                    json(ex, new JSONObject().put("code", 0).put("content", new JSONObject().put("show", String.valueOf(newsShown))));
                    break;
                case "/pay/gwallet":
                case "/api/promoSuccess":
                case "/pay/tstore":
                case "/pay/samsung":
                    // Success or failure here depends only on the setVerificationFails flag, and
                    // no purchase or receipt field of the request is read, whereas a real payment
                    // verification service decides from the purchase data it is sent.
                    json(ex, verificationFails ? new JSONObject().put("code", 1).put("result", "verification failed")
                            : new JSONObject().put("code", 0).put("result", "ok"));
                    break;
                case "/service/version/get_info":
                    json(ex, new JSONObject().put("versionCode", versionCode).put("downloadUrl", getUrl() + (patch ? PATCH_PATH : APK_PATH))
                            .put("forceUpdate", forceUpdate ? "1" : "0").put("hasPatch", patch ? "1" : "0").put("updateDesc", ""));
                    break;
                case APK_PATH:
                case PATCH_PATH:
                    apk(ex);
                    break;
                case "/init_info.php":
                    if (serverInfoDown) {
                        send(ex, 503, "text/plain; charset=utf-8", "down");
                        break;
                    }
                    json(ex, new JSONObject().put("serverTime", Long.parseLong(now)).put("sendIntervalForOnlineLog", 5).put("sendOnlyWifiForOnlineLog", 0));
                    break;
                case "/activity_open.php":
                case "/activity_before_login.php":
                case "/user_server_login.php":
                case "/user_online.php":
                case "/role_level.php":
                case "/user_create_role.php":
                case "/ads.php":
                    send(ex, 200, "text/plain; charset=utf-8", "1");
                    break;
                case "/api/getFbStatus":
                case "/api/updateFbStatus": {
                    String key = p.get("role_id") + "@" + p.get("server_id");
                    JSONObject s = fbStatus.get(key);
                    if (s == null) {
                        s = new JSONObject().put("fb_liked", false).put("fb_shared_time", "0").put("fb_invited_time", "0");
                        fbStatus.put(key, s);
                    }
                    if ("true".equals(p.get("fb_liked"))) s.put("fb_liked", true);
                    if ("true".equals(p.get("fb_shared"))) s.put("fb_shared_time", now);
                    if ("true".equals(p.get("fb_invited"))) s.put("fb_invited_time", now);
                    json(ex, new JSONObject(s.toString()).put("code", 0).put("time", now));
                    break;
                }
                case "/setting/in_game_ads_conf":
                    json(ex, new JSONObject().put("code", "0").put("result", new JSONObject().put("content", new JSONArray()
                            .put(new JSONObject().put("channel", "video_network").put("placementId", "rewarded_video_1")))));
                    break;
                case "/":
                    if ("util".equals(p.get("ct")) && "googleTranslate".equals(p.get("ac"))) {
                        // No translation is done here: the reply is the sent content prefixed with
                        // the target code in brackets, for example target "fr" and content "hi"
                        // give "[fr] hi", whereas a real translation service returns text in the
                        // target language.
                        json(ex, new JSONObject().put("code", 0).put("content", "[" + p.get("target") + "] " + p.get("content")));
                    } else if ("help".equals(p.get("ct")) || "help".equals(p.get("ac"))) {
                        page(ex, "Help");
                    } else {
                        send(ex, 404, "text/plain; charset=utf-8", "not found");
                    }
                    break;
                case "/event/full_banner":
                case "/event/news":
                case "/passport/pwd":
                case "/passport/drop":
                case "/passport/inquiry":
                case "/callback":
                    page(ex, path.substring(1));
                    break;
                default:
                    send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    /** Apple/Google: bind_tmp_user=yes binds the key to the account of oauth_token. */
    private JSONObject thirdPartyLogin(Map<String, String> p, String key, String kind) throws Exception {
        if ("yes".equals(p.get("bind_tmp_user"))) {
            Account a = tokens.get(p.get("oauth_token"));
            if (a == null) return fail("Invalid oauth_token");
            a.bound = true;
            accounts.put(key, a);
            return login(a);
        }
        return login(account(key, kind, true));
    }

    private Account account(String key, String kind, boolean bound) {
        Account a = accounts.get(key);
        if (a == null) {
            a = new Account();
            a.suid = String.valueOf(100001 + accounts.size());
            a.username = kind + a.suid;
            a.bound = bound;
            accounts.put(key, a);
        }
        return a;
    }

    private JSONObject login(Account a) throws Exception {
        String token = hex32();
        String autoStr = hex32();
        tokens.put(token, a);
        autoStrs.put(autoStr, a);
        String first = a.logins++ == 0 ? "1" : "0";
        JSONObject c = new JSONObject().put("access_token", token).put("expires_in", "604800")
                .put("username", a.username).put("suid", a.suid).put("autoStr", autoStr).put("targetServerId", "0")
                .put("didauth", hex32()).put("bindstatus", a.bound ? "1" : "0").put("randstatus", randStatus)
                .put("fromRegister", first).put("gameRegister", first)
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("signStr", hex32()).put("suidSignStr", hex32());
        return new JSONObject().put("code", 0).put("content", c);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("code", 1).put("content", message);
    }

    /** The apk the version record names; honours "Range: bytes=start-[end]". */
    private void apk(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, "application/vnd.android.package-archive", APK);
            return;
        }
        String[] se = range.replace("bytes=", "").split("-", -1);
        int start = Integer.parseInt(se[0].trim());
        int end = se[1].trim().isEmpty() ? APK.length - 1 : Math.min(Integer.parseInt(se[1].trim()), APK.length - 1);
        if (start >= APK.length) {
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + APK.length);
        send(ex, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(APK, start, end + 1));
    }

    private static void page(HttpExchange ex, String title) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            if (p.get(k) != null && !p.get(k).isEmpty()) return p.get(k);
        }
        return "";
    }

    private static String trim(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private String hex32() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }
}

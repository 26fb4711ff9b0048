/*
 * Stand-in for the app's own back end (accounts, stations, the orders that command the charging piles,
 * balance, feedback, updates) and for WeChat's OAuth and user-info API, in memory, for runs and tests on
 * this machine. Every answer is computed from the request and the server's state; nothing is sent
 * anywhere else. Start alone: `java standin.StandInServer [port]` (default 8088) with fastjson on the
 * class path.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's back-end routes and WeChat's OAuth and user-info endpoints from in-memory
 * maps, handling one request at a time under the instance lock. It serves plain HTTP on the
 * loopback address, where WeChat's API is served over HTTPS. Unlike WeChat, its OAuth endpoints
 * check neither appid, secret nor grant_type. All state is lost when the server stops.
 */
public class StandInServer {
    /** Minutes a reservation is held, seconds a parking lock stays open, SMS timings, favourites cap. */
    private static final int RETAIN = 15, AUTO_CLOSE = 180, SMS_WAIT = 60_000, SMS_TTL = 300_000, MAX_FAVORITES = 3;
    /** Electricity 1.2 元/kWh = 12 fen per 100 Wh; parking 5 fen a started minute. */
    private static final int FEN_PER_100WH = 12, PARK_FEN_PER_MIN = 5;

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final JSONArray stations;
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();   // mobile -> user
    private final Map<String, String> tokens = new HashMap<>();            // user token -> mobile
    private final Map<String, Object[]> sms = new HashMap<>();             // mobile -> {code, sent at}
    private final Map<String, Order> orders = new HashMap<>();             // mobile -> open order
    private final Map<String, JSONArray> expenses = new HashMap<>();       // mobile -> records, newest first
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, JSONObject> wxUsers = new HashMap<>();       // openid -> WeChat identity
    private final Map<String, String> wxGrants = new HashMap<>();          // "code:"/"at:"/"rt:" + value -> openid
    private final List<JSONObject> received = new ArrayList<>();           // feedback, applications, recharge orders
    private int latestCode = Integer.getInteger("standin.latestVersionCode", 2);
    private String latestName = "1." + (latestCode - 1), latestNotes = "优化充电流程;修复已知问题";

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private record Raw(int status, String type, byte[] bytes) {
    }

    private static class Order {
        String uuid;
        JSONObject station, pile;
        int status = 5;                                  // 5 reserved, 3 charging, 4 parked or stopped
        long created, begun, parkStart, chargeStart, charged;
    }

    private StandInServer(int port) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/stations.json");
        try (InputStream s = in != null ? in : new FileInputStream("stubs/server/stations.json")) {
            stations = JSON.parseArray(new String(s.readAllBytes(), UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("[standin] listening on " + server.getUrl());
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- test hooks: plain views of the state, and what the WeChat app and a charging pile would do ----

    /** The last SMS code made (and logged) for this mobile, or null. */
    public synchronized String smsCode(String mobile) {
        Object[] s = sms.get(mobile);
        return s == null ? null : (String) s[0];
    }

    /** What the WeChat app hands the app after the user confirms: a fresh OAuth code for that identity. */
    public synchronized String issueWxCode(String openid, String nickname) {
        JSONObject id = wxUsers.computeIfAbsent(openid, k -> new JSONObject(true));
        id.put("openid", openid);
        id.put("nickname", nickname);
        id.put("sex", 1);
        id.put("language", "zh_CN");
        id.put("city", "长沙");
        id.put("province", "湖南");
        id.put("country", "中国");
        id.put("headimgurl", getUrl() + "/wx/headimg/" + openid);
        id.put("privilege", new JSONArray());
        id.put("unionid", "union_" + openid);
        String code = hex(32);
        wxGrants.put("code:" + code, openid);
        return code;
    }

    /**
     * What the pile reports when the driver unplugs: the user's open order ends and is settled (the
     * balance is charged). Returns the expense record, which is also what the settlement push carries,
     * or null when the user has no open order.
     */
    public synchronized JSONObject finishOrder(String mobile) {
        long now = System.currentTimeMillis();
        Order o = orders.remove(mobile);
        if (o == null) {
            return null;
        }
        if (o.status == 3) {
            o.charged += now - o.chargeStart;
            o.status = 4;
        }
        int[] m = meter(o, now);
        long from = o.begun > 0 ? o.begun : o.created;
        JSONObject r = new JSONObject(true);
        r.put("uuid", o.uuid);
        r.put("stationName", o.station.getString("stationName"));
        r.put("serviceType", (m[1] > 0 ? 1 : 0) + (o.parkStart > 0 ? 2 : 0));
        r.put("clientType", users.get(mobile).getString("clientType"));
        r.put("startTime", time(from));
        r.put("endTime", time(now));
        r.put("allTimeLen", minutes(now - from));
        r.put("chargeTimeLen", m[1]);
        r.put("chargeEnergy", m[0]);
        r.put("chargeCost", m[2]);
        r.put("parkTimeLen", m[3]);
        r.put("parkCost", m[4]);
        r.put("allCost", m[2] + m[4]);
        r.put("promotionFee", 0);
        r.put("finalCost", m[2] + m[4]);
        expenses.computeIfAbsent(mobile, k -> new JSONArray()).add(0, r);
        JSONObject u = users.get(mobile);
        u.put("balance", u.getIntValue("balance") - m[2] - m[4]);
        System.out.println("[standin] order " + o.uuid + " of " + mobile + " settled: " + r);
        return r;
    }

    /** Forgets every account, order and form, as a fresh server would; access tokens and images stay valid. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        sms.clear();
        orders.clear();
        expenses.clear();
        wxUsers.clear();
        wxGrants.clear();
        received.clear();
        int code = Integer.getInteger("standin.latestVersionCode", 2);
        setLatestVersion(code, "1." + (code - 1), "优化充电流程;修复已知问题");
    }

    /** The version the server offers as the latest (default code from -Dstandin.latestVersionCode, else 2). */
    public synchronized void setLatestVersion(int code, String name, String notes) {
        latestCode = code;
        latestName = name;
        latestNotes = notes;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Raw raw;
        String note = "";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                try {
                    reply = route(ex, path, body);
                } catch (Fail f) {
                    reply = new JSONObject(true).fluentPut("success", false).fluentPut("errorCode", f.code);
                    note = " errorCode " + f.code;
                }
            }
            if (reply instanceof JSONObject) {
                raw = new Raw(200, "application/json;charset=UTF-8", ((JSONObject) reply).toJSONString().getBytes(UTF_8));
            } else {
                raw = reply != null ? (Raw) reply : new Raw(404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            raw = new Raw(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        System.out.println("[standin] " + ex.getRequestMethod() + " " + path + " -> " + raw.status + note);
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    private Object route(HttpExchange ex, String path, byte[] body) {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, UTF_8), p);
        }
        long now = System.currentTimeMillis();
        orders.values().removeIf(o -> o.status == 5 && now - o.created > RETAIN * 60_000L);
        switch (path) {      // open to anyone: pages, images, the file, and WeChat's API
            case "/api/app/user/hnem/agreement":
                return page("用户协议", "注册即表示您同意：按实际充电电量与停车时长付费；预约在保留时间（" + RETAIN
                        + "分钟）内未开始充电将自动取消；请妥善保管您的账号与密码。");
            case "/api/app/user/hnem/aboutUs":
                return page("关于我们", "我们为电动汽车车主提供充电站查询、预约、充电与结算服务。");
            case "/api/app/image":
                byte[] img = images.get(p.get("id"));
                return img == null ? null : new Raw(200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
            case "/api/app/version/file":
                return num(p.get("versionCode"), -1) == latestCode ? new Raw(200, "application/vnd.android.package-archive", payload()) : null;
            // WeChat lets an unused code expire after five minutes; here a code stays valid until
            // it is exchanged once or reset clears it.
            case "/sns/oauth2/access_token":
                String openid = wxGrants.remove("code:" + p.get("code"));
                return openid == null ? wxError(40029, "invalid code") : wxTokens(openid, hex(32));
            case "/sns/oauth2/refresh_token":
                openid = wxGrants.get("rt:" + p.get("refresh_token"));
                return openid == null ? wxError(40030, "invalid refresh_token") : wxTokens(openid, p.get("refresh_token"));
            case "/sns/userinfo":
                openid = wxGrants.get("at:" + p.get("access_token"));
                return openid == null || !openid.equals(p.get("openid")) ? wxError(40001, "invalid credential") : wxUsers.get(openid);
            default:
                break;
        }
        if (path.startsWith("/wx/headimg/") && wxUsers.containsKey(path.substring(12))) {
            // WeChat's headimgurl leads to the user's picture. Here it is a 64×64 PNG of a single
            // colour taken from the low 24 bits of the openid's hash, so a given openid always
            // gets the same colour.
            return new Raw(200, "image/png", png(path.substring(12).hashCode() & 0xffffff));
        }
        if (!path.startsWith("/api/app/")) {
            return null;
        }
        if (path.equals("/api/app/accessToken")) {
            if (!"YOUR_API_KEY".equals(p.get("apiKey"))) {
                throw new Fail(1400);
            }
            String t = hex(32);
            accessTokens.add(t);
            return ok("accessToken", t);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isEmpty()) {
            throw new Fail(1300);
        }
        if (!auth.startsWith("Basic ") || !accessTokens.contains(auth.substring(6))) {
            throw new Fail(1400);
        }
        String mobile;
        JSONObject u;
        Order o;
        switch (path.substring(9)) {
            case "user/verifyCode":
                mobile = need(p, "mobile");
                if (!mobile.matches("1\\d{10}")) {
                    throw new Fail(1401);
                }
                Object[] last = sms.get(mobile);
                if (last != null && now - (Long) last[1] < SMS_WAIT) {
                    throw new Fail(1410);
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                sms.put(mobile, new Object[]{code, now});
                System.out.println("[standin] SMS to " + mobile + ": 您的验证码是 " + code);
                return ok();
            case "user/signUp":
                mobile = need(p, "mobile");
                String password = need(p, "password");
                if (users.containsKey(mobile)) {
                    throw new Fail(1409);
                }
                checkCode(mobile, p.get("verifyCode"), now);
                newUser(mobile).put("password", password);
                return ok();
            case "user/signIn":
                u = users.get(need(p, "mobile"));
                if (u == null) {
                    throw new Fail(1400);
                }
                if (!need(p, "password").equals(u.getString("password"))) {
                    throw new Fail(1411);
                }
                return account(u, newToken(u));
            case "user/resetPwd":
                u = users.get(need(p, "mobile"));
                if (u == null) {
                    throw new Fail(1400);
                }
                checkCode(u.getString("mobile"), p.get("verificationCode"), now);
                u.put("password", need(p, "newPwd"));
                return ok();
            case "user/bindPush":
                u = user(p);
                u.put("registId", need(p, "registId"));
                u.put("clientType", p.getOrDefault("type", "ANDROID"));
                return ok();
            case "user/wxOauth":
                u = byUnionid(need(p, "unionid"));
                if (u == null) {
                    throw new Fail(1400);
                }
                return account(u, newToken(u));
            case "user/wxSignUp":
                String unionid = need(p, "unionid");
                mobile = need(p, "mobile");
                checkCode(mobile, p.get("verifyCode"), now);
                u = users.get(mobile);
                JSONObject bound = byUnionid(unionid);
                if (u != null && u.getString("unionid") != null && !unionid.equals(u.getString("unionid"))
                        || bound != null && bound != u) {
                    throw new Fail(1409);
                }
                u = u != null ? u : newUser(mobile);
                u.put("unionid", unionid);
                for (JSONObject id : wxUsers.values()) {
                    if (unionid.equals(id.getString("unionid"))) {
                        u.put("weChatHeadImgUrl", id.getString("headimgurl"));
                        if (u.getString("password") == null) {
                            u.put("nickname", id.getString("nickname"));
                        }
                    }
                }
                return account(u, newToken(u));
            case "user/info":
                u = user(p);
                return account(u, p.get("token"));
            case "user/modify":
                u = user(p);
                u.put("nickname", need(p, "nickname"));
                u.put("sex", num(p.get("sex"), u.getIntValue("sex")));
                u.put("email", p.getOrDefault("email", u.getString("email")));
                return ok();
            case "user/modifyPwd":
                u = user(p);
                if (!need(p, "oldPwd").equals(u.getString("password"))) {
                    throw new Fail(1411);
                }
                u.put("password", need(p, "newPwd"));
                return ok();
            case "user/avatar":
                u = user(p);
                byte[] file = part(type, body, "imageFile");
                if (file == null || file.length == 0) {
                    throw new Fail(1401);
                }
                String imageId = hex(24);
                images.put(imageId, file);
                u.put("avatarUrl", imageId);
                return ok("imageId", imageId);
            case "user/sync":
                o = orders.get(user(p).getString("mobile"));
                return ok("info", o == null ? new JSONObject() : info(o, now));
            case "user/expenses":
                JSONArray all = expenses.getOrDefault(user(p).getString("mobile"), new JSONArray());
                int size = Math.max(1, num(p.get("pageSize"), 20)), from = Math.max(0, num(p.get("page"), 0)) * size;
                return ok("content", new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
            case "user/advice":
                u = user(p);
                receive(new JSONObject(true).fluentPut("advice", need(p, "content")).fluentPut("mobile", u.get("mobile")));
                return ok();
            case "user/application":
                u = user(p);
                if (!need(p, "applicationType").matches("BUILD|SHARE") || !need(p, "carportType").endsWith("_CARPORT")) {
                    throw new Fail(1401);
                }
                receive(new JSONObject(true).fluentPut("application", p).fluentPut("address", need(p, "address"))
                        .fluentPut("contact", need(p, "mobile")).fluentPut("mobile", u.get("mobile")));
                return ok();
            case "stations":
                JSONArray list = new JSONArray();
                for (Object s : stations) {
                    list.add(view((JSONObject) s, p.get("lonLat")));
                }
                list.sort((a, b) -> ((JSONObject) a).getIntValue("stationDist") - ((JSONObject) b).getIntValue("stationDist"));
                return ok("content", list);
            case "user/favorite/add":
                JSONArray fav = user(p).getJSONArray("favorites");
                int id = station(p.get("stationId"), 1401).getIntValue("stationId");
                if (fav.contains(id)) {
                    throw new Fail(1421);
                }
                if (fav.size() >= MAX_FAVORITES) {
                    throw new Fail(1413);
                }
                fav.add(id);
                return ok();
            case "user/favorite/list":
                list = new JSONArray();
                for (Object f : user(p).getJSONArray("favorites")) {
                    list.add(view(station(f.toString(), 1401), p.get("lonLat")));
                }
                return ok("content", list);
            case "user/favorite/cancel":
                if (!user(p).getJSONArray("favorites").remove((Object) num(p.get("stationId"), -1))) {
                    throw new Fail(1412);
                }
                return ok();
            case "order/appoint":
                mobile = user(p).getString("mobile");
                JSONObject station = station(p.get("stationId"), 1405);
                String kind = p.get("chargeType");
                if (!"SLOW".equals(kind) && !"FAST".equals(kind)) {
                    throw new Fail(1424);
                }
                if (orders.containsKey(mobile)) {
                    throw new Fail(1409);
                }
                List<JSONObject> free = free(station, kind);
                if (free.isEmpty()) {
                    throw new Fail(1403);
                }
                return newOrder(mobile, station, free.get(0), now);
            case "order/chargeBySn":
            case "order/chargeByQrcode":
                mobile = user(p).getString("mobile");
                String sn = String.valueOf(p.containsKey("sn") ? p.get("sn") : p.get("code")).trim().toUpperCase();
                for (Object s : stations) {
                    for (Object pile : ((JSONObject) s).getJSONArray("piles")) {
                        if (sn.equals(((JSONObject) pile).getString("csno"))) {
                            if (orders.containsKey(mobile)) {
                                throw new Fail(1409);
                            }
                            if (!free((JSONObject) s, ((JSONObject) pile).getString("chargeType")).contains(pile)) {
                                throw new Fail(1427);
                            }
                            return newOrder(mobile, (JSONObject) s, (JSONObject) pile, now);
                        }
                    }
                }
                throw new Fail(1422);
            case "order/cancel":
                o = order(p);
                if (o.status != 5 && (o.status != 4 || o.chargeStart != 0)) {
                    throw new Fail(1420);
                }
                orders.values().remove(o);
                return ok();
            case "order/start":
                o = order(p);
                if (o.status != 3) {
                    o.status = 3;
                    o.chargeStart = now;
                    o.begun = o.begun > 0 ? o.begun : now;
                    if (o.parkStart == 0 && o.pile.getIntValue("type") >= 17) {
                        o.parkStart = now;
                    }
                }
                return info(o, now).fluentPut("success", true);
            case "order/stop":
                o = order(p);
                if (o.status != 3) {
                    throw new Fail(1405);
                }
                o.charged += now - o.chargeStart;
                o.status = 4;
                return info(o, now).fluentPut("success", true);
            case "order/park":
                o = order(p);
                if (!o.pile.getString("csno").equals(p.get("chargerId"))) {
                    throw new Fail(1422);
                }
                if (o.parkStart == 0) {
                    o.parkStart = now;
                    o.begun = o.begun > 0 ? o.begun : now;
                }
                o.status = o.status == 5 ? 4 : o.status;
                return info(o, now).fluentPut("success", true).fluentPut("autoCloseTime", AUTO_CLOSE);
            case "order/wxPay":
                u = user(p);
                int fee = num(p.get("total_fee"), 0);
                if (fee <= 0) {
                    throw new Fail(1401);
                }
                // With WeChat Pay, the prepay id comes from WeChat and the sign covers the sorted
                // parameters plus the merchant key. Here the prepay id is random and the partnerid
                // is fixed. The sign is an uppercase MD5 of prepayid, noncestr and timestamp
                // joined. No payment ever completes, so the recorded recharge stays NOTPAY and no
                // route raises the balance.
                JSONObject pay = ok("prepayid", "wx" + hex(30), "partnerid", "1900000109", "noncestr", hex(32),
                        "timestamp", String.valueOf(now / 1000));
                pay.put("sign", md5(pay.getString("prepayid") + pay.getString("noncestr") + pay.getString("timestamp")));
                pay.put("trade_state", "NOTPAY");
                receive(new JSONObject(true).fluentPut("recharge", fee).fluentPut("mobile", u.get("mobile"))
                        .fluentPut("prepayid", pay.get("prepayid")).fluentPut("trade_state", "NOTPAY"));
                return pay;
            case "version/latest":
                if (num(p.get("versionCode"), 0) >= latestCode) {
                    return ok("content", "{}");
                }
                JSONObject c = new JSONObject(true);
                c.put("packageName", p.get("packageName"));
                c.put("versionCode", latestCode);
                c.put("versionName", latestName);
                c.put("upgradeDetail", latestNotes);
                c.put("fileName", "hnem-electric-" + latestName + ".apk");
                c.put("fileSize", payload().length);
                return ok("content", c.toJSONString());
            default:
                return null;
        }
    }

    // ---- accounts ----

    private JSONObject newUser(String mobile) {
        JSONObject u = new JSONObject(true);
        u.put("mobile", mobile);
        u.put("nickname", "用户" + mobile.substring(mobile.length() - 4));
        u.put("sex", 0);
        u.put("email", "");
        u.put("avatarUrl", "");
        u.put("balance", 0);
        u.put("clientType", "ANDROID");
        u.put("favorites", new JSONArray());
        users.put(mobile, u);
        return u;
    }

    private String newToken(JSONObject u) {
        String t = hex(32);
        tokens.put(t, u.getString("mobile"));
        return t;
    }

    private JSONObject account(JSONObject u, String token) {
        JSONObject r = ok("token", token);
        for (String k : new String[]{"mobile", "nickname", "sex", "email", "avatarUrl", "balance", "weChatHeadImgUrl"}) {
            r.put(k, u.get(k));
        }
        return r;
    }

    private JSONObject user(Map<String, String> p) {
        String token = p.get("token");
        if (token == null || token.isEmpty()) {
            throw new Fail(1300);
        }
        JSONObject u = users.get(tokens.get(token));
        if (u == null) {
            throw new Fail(1400);
        }
        return u;
    }

    private JSONObject byUnionid(String unionid) {
        for (JSONObject u : users.values()) {
            if (unionid.equals(u.getString("unionid"))) {
                return u;
            }
        }
        return null;
    }

    private void checkCode(String mobile, String code, long now) {
        Object[] s = sms.get(mobile);
        if (s == null || !s[0].equals(code)) {
            throw new Fail(1407);
        }
        if (now - (Long) s[1] > SMS_TTL) {
            throw new Fail(1406);
        }
        sms.remove(mobile);     // a code is used once; a new one may be asked for at once
    }

    // ---- stations and orders ----

    private JSONObject station(String id, int error) {
        for (Object s : stations) {
            if (((JSONObject) s).getString("stationId").equals(id)) {
                return (JSONObject) s;
            }
        }
        throw new Fail(error);
    }

    private List<JSONObject> free(JSONObject station, String kind) {
        List<JSONObject> free = new ArrayList<>();
        for (Object pile : station.getJSONArray("piles")) {
            boolean busy = orders.values().stream().anyMatch(o -> o.pile == pile);
            if (!busy && kind.equals(((JSONObject) pile).getString("chargeType"))) {
                free.add((JSONObject) pile);
            }
        }
        return free;
    }

    private JSONObject view(JSONObject s, String at) {
        JSONObject v = new JSONObject(true);
        for (String k : new String[]{"stationId", "stationName", "addr", "lonLat", "stationPhone", "stationType", "stationImg"}) {
            v.put(k, s.get(k));
        }
        v.put("slowChargers", free(s, "SLOW").size());
        v.put("rapidChargers", free(s, "FAST").size());
        int dist = 0;
        try {
            String[] a = at.split(","), b = s.getString("lonLat").split(",");
            double lat1 = Math.toRadians(Double.parseDouble(a[1])), lat2 = Math.toRadians(Double.parseDouble(b[1]));
            double dLon = Math.toRadians(Double.parseDouble(b[0]) - Double.parseDouble(a[0]));
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            dist = (int) Math.round(2 * 6_371_000 * Math.asin(Math.sqrt(h)));
        } catch (RuntimeException e) {
            // no usable position given: distance 0
        }
        v.put("stationDist", dist);
        return v;
    }

    private JSONObject newOrder(String mobile, JSONObject station, JSONObject pile, long now) {
        Order o = new Order();
        o.uuid = hex(32);
        o.station = station;
        o.pile = pile;
        o.created = now;
        orders.put(mobile, o);
        return info(o, now).fluentPut("success", true);
    }

    private Order order(Map<String, String> p) {
        Order o = orders.get(user(p).getString("mobile"));
        if (o == null) {
            throw new Fail(1405);
        }
        return o;
    }

    /** {energy Wh, charge minutes, charge fen, park minutes, park fen} as of now. */
    private static int[] meter(Order o, long now) {
        long charged = o.charged + (o.status == 3 ? now - o.chargeStart : 0);
        int energy = (int) (charged * o.pile.getIntValue("power") / 3600);
        int parkMinutes = o.parkStart > 0 ? minutes(now - o.parkStart) : 0;
        return new int[]{energy, minutes(charged), (energy * FEN_PER_100WH + 99) / 100, parkMinutes, parkMinutes * PARK_FEN_PER_MIN};
    }

    private static JSONObject info(Order o, long now) {
        JSONObject i = new JSONObject(true);
        i.put("uuid", o.uuid);
        for (String k : new String[]{"stationId", "stationName", "addr", "lonLat"}) {
            i.put(k, o.station.get(k));
        }
        for (String k : new String[]{"csno", "alias", "type", "desc", "chargeType"}) {
            i.put(k, o.pile.get(k));
        }
        i.put("status", o.status);
        i.put("finish", false);
        i.put("lockStatus", o.parkStart > 0 ? 1 : 0);
        i.put("retain", RETAIN);
        i.put("startTime", time(o.created));
        i.put("nowTime", time(now));
        int[] m = meter(o, now);
        i.put("chargeEnergy", m[0]);
        i.put("chargeTimeLen", m[1]);
        i.put("elecFee", m[2]);
        i.put("parkTimeLen", m[3]);
        i.put("parkFee", m[4]);
        return i;
    }

    // ---- WeChat ----

    private JSONObject wxTokens(String openid, String refreshToken) {
        // The reply claims expires_in 7200, but nothing removes the "at:" or "rt:" entries except
        // reset. The access token therefore keeps working for userinfo well past the two hours
        // WeChat allows.
        String accessToken = hex(32);
        wxGrants.put("at:" + accessToken, openid);
        wxGrants.put("rt:" + refreshToken, openid);
        return new JSONObject(true).fluentPut("access_token", accessToken).fluentPut("expires_in", 7200)
                .fluentPut("refresh_token", refreshToken).fluentPut("openid", openid).fluentPut("scope", "snsapi_userinfo")
                .fluentPut("unionid", wxUsers.get(openid).getString("unionid"));
    }

    private static JSONObject wxError(int code, String msg) {
        return new JSONObject(true).fluentPut("errcode", code).fluentPut("errmsg", msg);
    }

    // ---- small helpers ----

    /** The newest of what the server only keeps: feedback, an application or a recharge order. */
    public synchronized JSONObject lastReceived() {
        return received.get(received.size() - 1);
    }

    private void receive(JSONObject item) {
        received.add(item);
        System.out.println("[standin] received " + item);
    }

    private static JSONObject ok(Object... keysAndValues) {
        JSONObject r = new JSONObject(true).fluentPut("success", true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            r.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return r;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(1401);
        }
        return v;
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static int minutes(long millis) {
        return (int) ((millis + 59_999) / 60_000);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private String hex(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) {
            b.append(Integer.toHexString(random.nextInt(16)));
        }
        return b.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] part(String contentType, byte[] body, String name) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0 && part.substring(0, h).contains("name=\"" + name + "\"")) {
                String data = part.substring(h + 4);
                return (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(ISO_8859_1);
            }
        }
        return null;
    }

    private static Raw page(String title, String text) {
        return new Raw(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3><p>" + text + "</p></body></html>").getBytes(UTF_8));
    }

    /** The latest version's package: a small byte payload named after the version. */
    private byte[] payload() {
        // The served file is 4096 bytes repeating this text line, not an installable Android
        // package, so an update download succeeds but cannot be installed.
        byte[] line = ("stand-in package " + latestName + " (" + latestCode + ")\n").getBytes(UTF_8);
        byte[] out = new byte[4096];
        for (int i = 0; i < out.length; i++) {
            out[i] = line[i % line.length];
        }
        return out;
    }

    private static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

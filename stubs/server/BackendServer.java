// Stands in for the app's backend server (users, videos, likes, follows, task messages, uploads,
// video-upload credentials), which can't be had. JDK HTTP server on 127.0.0.1, state in memory,
// seeded from videos.json beside this file. Start: main(port [dataFile]) or BackendServer.start(port).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    static final String GUEST_LIKE = "当前为游客，无法操作";
    static final String GUEST_FOCUS = "当前为游客，不能关注";

    static class User {
        int id, gold;
        String token = "", name = "", icon = "", sex = "", weixinId = "", qqId = "", channel = "";
        final Set<Integer> liked = new HashSet<>(), looked = new HashSet<>(), bought = new HashSet<>(), follows = new HashSet<>();
        final List<Map<String, Object>> tasks = new ArrayList<>();
    }

    static class Video {
        int id, uid, likeNum, lookNum, price;
        boolean members;
        String title, cover, url, gifUrl;
        List<String> tags;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject app;
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Video> videos = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int uploads;
    private final List<String> records = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;
    private String domain;

    /** The seed file's shape: {"app": {...}, "users": [User...], "videos": [Video...]}. */
    static class Seed {
        JsonObject app;
        List<User> users;
        List<Video> videos;
    }

    BackendServer(Seed seed) throws IOException {
        app = seed.app;
        for (User u : seed.users) users.put(u.id, u);
        for (Video v : seed.videos) videos.put(v.id, v);
        // the media the seed names are plain placeholders, one of each kind, in media/ beside this file
        placeholder(app.get("shareImgMsg").getAsString(), media("share.png"));
        byte[] icon = media("icon.png"), cover = media("cover.jpg"), gif = media("preview.gif");
        for (User u : seed.users) placeholder(u.icon, icon);
        for (Video v : seed.videos) {
            placeholder(v.cover, cover);
            placeholder(v.gifUrl, gif);
        }
    }

    private void placeholder(String name, byte[] body) {
        if (name != null && name.startsWith("/files/")) files.put(name.substring(7), body);
    }

    private static byte[] media(String file) throws IOException {
        try (InputStream in = beside("media/" + file)) {
            return in.readAllBytes();
        }
    }

    /** A file of this package: from the class path, else from stubs/server/. */
    private static InputStream beside(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream(name);
        return in != null ? in : new FileInputStream("stubs/server/" + name);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the seed data videos.json. */
    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /** dataFile null: videos.json from the class path (package server), else stubs/server/videos.json. */
    public static BackendServer start(int port, String dataFile) throws IOException {
        InputStream in = dataFile != null ? new FileInputStream(dataFile) : beside("videos.json");
        BackendServer s;
        try {
            s = new BackendServer(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class));
        } finally {
            in.close();
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.domain = "http://127.0.0.1:" + s.port();
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("Backend server at " + s.domain());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The "domain" a login hands to the app. */
    public String domain() {
        return domain;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What the server recorded (behaviour logs, shares, upgrades, follows), oldest first. */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] body;
                synchronized (this) {
                    body = files.get(path.substring(7));
                }
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body, type != null ? type : "application/octet-stream");
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> upload = new HashMap<>();
            parse(ex, p, upload);
            Object reply;
            synchronized (this) {
                reply = route(path, p, upload);
            }
            if (reply == null) {
                send(ex, 404, "{\"success\":false,\"msg\":\"no such path\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            } else if (reply instanceof String) {
                send(ex, 200, ((String) reply).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            } else {
                send(ex, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private Object route(String path, Map<String, String> p, Map<String, byte[]> upload) {
        User u = byToken(p.get("token"));
        switch (path) {
            case "/user/register": return register(p);
            case "/web/dictionary/getAppMsg": return ok(appMsg());
            case "/userTask/findTaskMsgInfo": return taskMsgs(u);
            case "/storage/createSecurityToken": return securityToken(p.get("session"));
            case "/video/browse": return browse(u, video(p.get("id")), true);
            case "/video/getVideoDetails": return browse(u, video(p.get("vid")), false);
            case "/video/like": return like(u, video(p.get("vid")));
            case "/user/focus": return focus(u, p);
            case "/video/likeVideoList": return related(u, p);
            case "/video/openWinParam": return openWinParam(u, video(p.get("vid")), p.get("token"));
            case "/share/addShare": return share(u, p);
            case "/user/upgrade": return record("upgrade", u, "");
            case "/behaviorLog/addBehaviorLog":
                return blank(p.get("type")) ? fail("缺少type") : record("behaviorLog", u, p.get("type"));
            case "/file/upload": return store(p, upload);
            default: return null;
        }
    }

    private Map<String, Object> register(Map<String, String> p) {
        String wx = nz(p.get("weixinId")), qq = nz(p.get("qqId"));
        if (wx.isEmpty() && qq.isEmpty()) return fail("缺少weixinId或qqId");
        User u = null;
        for (User x : users.values()) {
            if ((!wx.isEmpty() && wx.equals(x.weixinId)) || (!qq.isEmpty() && qq.equals(x.qqId))) u = x;
        }
        if (u == null) {
            u = new User();
            u.id = users.isEmpty() ? 1 : ((TreeMap<Integer, User>) users).lastKey() + 1;
            u.weixinId = wx;
            u.qqId = qq;
            u.token = newSecret(16);
            u.gold = appInt("signUpGold");
            users.put(u.id, u);
            task(u, "注册成功", "+" + u.gold);
        }
        if (!blank(p.get("name"))) u.name = p.get("name");
        if (!blank(p.get("icon"))) u.icon = p.get("icon");
        if (!blank(p.get("sex"))) u.sex = p.get("sex");
        if (!blank(p.get("channel"))) u.channel = p.get("channel");
        records.add("register " + u.id + " " + nz(p.get("plat")) + " " + nz(p.get("lastIp")));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("token", u.token);
        d.put("id", String.valueOf(u.id));
        d.put("name", u.name);
        d.put("icon", u.icon);
        d.put("sex", u.sex);
        d.put("userType", "1");
        d.put("gold", u.gold);
        d.put("domain", domain);
        d.put("uploadImgUrl", domain + "/file/upload");
        d.put("chatid", "chat" + u.id);
        d.put("noticeId", "notice" + u.id);
        return ok(d);
    }

    private Map<String, Object> appMsg() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("openTime", appInt("openTime"));
        d.put("tipsTime", appInt("tipsTime"));
        d.put("shareMsg", "分享视频给好友，可得" + appInt("shareGold") + "金币");
        d.put("shareTitleMsg", app.get("shareTitleMsg").getAsString());
        d.put("shareContentMsg", app.get("shareContentMsg").getAsString());
        d.put("shareImgMsg", abs(app.get("shareImgMsg").getAsString()));
        return d;
    }

    private Map<String, Object> taskMsgs(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (u != null) {
            list.addAll(u.tasks);
            u.tasks.clear();
        }
        return ok(list);
    }

    private Map<String, Object> securityToken(String session) {
        Map<String, Object> r = new LinkedHashMap<>();
        User u = session == null ? null : users.get(toInt(session, -1));
        if (u == null || u.token.isEmpty()) {
            r.put("success", false);
            r.put("msg", "会话无效");
            return r;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("AccessKeyId", "STS." + newSecret(8));
        d.put("AccessKeySecret", newSecret(15));
        d.put("SecurityToken", newSecret(32));
        d.put("Expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        d.put("returnUrl", domain + "/files/vod/");
        return ok(d);
    }

    private Map<String, Object> browse(User u, Video v, boolean look) {
        if (v == null) return fail("视频不存在");
        boolean first = u != null && !u.looked.contains(v.id);
        if (look) {
            if (v.members && u == null) return fail(40002, "该视频仅限会员观看，请先登录");
            boolean paid = u != null && (u.bought.contains(v.id) || u.id == v.uid);
            if (v.price > 0 && !paid) {
                if (u == null || u.gold < v.price) return fail(4001, "金币不足，观看需要" + v.price + "金币");
                u.gold -= v.price;
                u.bought.add(v.id);
                task(u, "观看付费视频", "-" + v.price);
            } else if (first) {
                u.gold += appInt("firstLookGold");
                task(u, "首次观看视频", "+" + appInt("firstLookGold"));
            }
            if (u != null) u.looked.add(v.id);
            v.lookNum++;
        }
        User author = users.get(v.uid);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", v.id);
        d.put("uid", v.uid);
        d.put("userIcon", author == null ? "" : abs(author.icon));
        d.put("cover", abs(v.cover));
        d.put("url", abs(v.url));
        d.put("gifUrl", abs(v.gifUrl));
        d.put("title", v.title);
        d.put("tagName", v.tags);
        d.put("likeNum", v.likeNum);
        d.put("lookNum", v.lookNum);
        d.put("like", u != null && u.liked.contains(v.id));
        d.put("finance", u != null && u.follows.contains(v.uid));
        d.put("firstLook", first);
        d.put("visitor", u == null);
        return ok(d);
    }

    private Map<String, Object> like(User u, Video v) {
        if (u == null) return fail(GUEST_LIKE);
        if (v == null) return fail("视频不存在");
        boolean now = !u.liked.remove(v.id);
        if (now) u.liked.add(v.id);
        v.likeNum += now ? 1 : -1;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("like", now);
        d.put("likeNum", v.likeNum);
        return ok(d);
    }

    private Map<String, Object> focus(User u, Map<String, String> p) {
        if (u == null) return fail(GUEST_FOCUS);
        int fansId = toInt(p.get("fansId"), -1);
        if (!users.containsKey(fansId)) return fail("用户不存在");
        if (fansId == u.id) return fail("不能关注自己");
        boolean now = !u.follows.remove(fansId);
        if (now) {
            u.follows.add(fansId);
            records.add("behaviorLog " + u.id + " " + nz(p.get("behaviorLogType")));
        }
        records.add("focus " + u.id + " " + fansId + " " + now);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("finance", now);
        return ok(d);
    }

    private Map<String, Object> related(User u, Map<String, String> p) {
        int vid = toInt(p.get("vid"), -1), size = Math.max(1, toInt(p.get("size"), 6)), cursor = Math.max(0, toInt(p.get("cursor"), 0));
        List<Video> others = new ArrayList<>();
        for (Video v : videos.values()) if (v.id != vid) others.add(v);
        int end = Math.min(others.size(), cursor + size);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = Math.min(cursor, end); i < end; i++) {
            Video v = others.get(i);
            User author = users.get(v.uid);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("vid", v.id);
            d.put("vuid", v.uid);
            d.put("cover", abs(v.cover));
            d.put("gifUrl", abs(v.gifUrl));
            d.put("icon", author == null ? "" : abs(author.icon));
            d.put("likeCount", v.likeNum);
            d.put("views", v.lookNum);
            d.put("ifLook", u != null && !u.looked.contains(v.id));
            list.add(d);
        }
        Map<String, Object> r = ok(list);
        r.put("hasnext", end < others.size());
        r.put("nextCursor", String.valueOf(end));
        return r;
    }

    /** The openWin "param" a page passes to the video page (VideoInfoActivity's "json" extra). */
    private Map<String, Object> openWinParam(User u, Video v, String token) {
        if (v == null) return fail("视频不存在");
        User author = users.get(v.uid);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("visitor", u == null ? "1" : "0");
        d.put("pId", String.valueOf(v.uid));
        d.put("pIcon", author == null ? "" : abs(author.icon));
        d.put("playImg", abs(v.cover));
        d.put("palyurl", abs(v.url));
        d.put("like", u != null && u.liked.contains(v.id));
        d.put("focus", u != null && u.follows.contains(v.uid));
        d.put("likenumber", String.valueOf(v.likeNum));
        d.put("watchnumber", String.valueOf(v.lookNum));
        d.put("title", v.title);
        d.put("labeltype", v.tags);
        d.put("vId", String.valueOf(v.id));
        d.put("upgradeUrl", domain + "/user/upgrade");
        d.put("likeUrl", domain + "/video/like");
        d.put("focusUrl", domain + "/user/focus");
        d.put("browseUrl", domain + "/video/browse");
        d.put("likeVideoUrl", domain + "/video/likeVideoList");
        d.put("addShareUrl", domain + "/share/addShare");
        d.put("hotVersion", "1");
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("url", abs(v.url));
        share.put("shareUid", u == null ? "" : String.valueOf(u.id));
        share.put("banneType", "1");
        share.put("banneId", String.valueOf(v.id));
        d.put("shareData", share);
        return ok(d);
    }

    private Map<String, Object> share(User u, Map<String, String> p) {
        if (u == null) return fail(GUEST_LIKE);
        u.gold += appInt("shareGold");
        task(u, "分享成功", "+" + appInt("shareGold"));
        return record("share", u, nz(p.get("banneType")) + " " + nz(p.get("banneId")));
    }

    private Map<String, Object> store(Map<String, String> p, Map<String, byte[]> upload) {
        byte[] body = upload.get("file");
        if (body == null) return fail("缺少file");
        String name = (++uploads) + "_" + nz(p.get("file.filename")).replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, body);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", domain + "/files/" + name);
        return r;
    }

    private Map<String, Object> record(String what, User u, String detail) {
        records.add(what + " " + (u == null ? "guest" : String.valueOf(u.id)) + " " + detail);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        return r;
    }

    private void task(User u, String msg, String num) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("msg", msg);
        t.put("num", num);
        t.put("ext", "金币余额" + u.gold);
        u.tasks.add(t);
    }

    private User byToken(String token) {
        if (blank(token)) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    private Video video(String id) {
        return videos.get(toInt(id, -1));
    }

    private int appInt(String key) {
        return app.get(key).getAsInt();
    }

    private String abs(String path) {
        return path.startsWith("/") ? domain + path : path;
    }

    private String newSecret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", true);
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", false);
        r.put("msg", msg);
        return r;
    }

    private static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> r = fail(msg);
        r.put("code", code);
        return r;
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** Query, form (x-www-form-urlencoded) and multipart params; a file part's bytes go to files, its name to "<part>.filename". */
    private static void parse(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = nz(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            int at = type.indexOf("boundary=");
            if (at < 0) return;
            String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2;
                byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = headerParam(head, "name");
                String filename = headerParam(head, "filename");
                if (name != null) {
                    if (filename != null) {
                        files.put(name, data);
                        p.put(name + ".filename", filename);
                    } else {
                        p.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static String headerParam(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    private static void decodeForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}

package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stands in for the network services the app names and that can't be had here: its backend
 * (Global.getServerHost()), its image host (QiniuPath, GET /images/{key}), its Qiniu upload host
 * (Uploader's zone, POST /qiniuup), the Caiyun weather API (GET /v2/{key}/{lng},{lat}/...json,
 * answered from the seed's place nearest to lng,lat) and the Mob SMS service (the SMS stand-in posts
 * to /smsstub/api/v1/codes; the code is printed here).
 * Everything lives in memory, seeded at start from stubs/server/seed.json (or -Dstubs.server.seed).
 * Alone: java stubs.server.StubServer PORT. In tests: StubServer.start(port).
 */
public class StubServer {

    /** Notification.type values, as the app's NotificationType has them. */
    static final int OFFICIAL = 0, BOOK = 1, TOPUP = 2;
    static final String INBOX = "stubs.server.sms.";
    static final String[] PICS = {"diagnosepics", "examinationpics", "medicinepics", "otherpics"};
    static final Set<String> CONTROL = new HashSet<>(Arrays.asList(
            "key", "pageno", "pagesize", "israndom", "randomcount", "replycount", "starttime", "endtime"));
    static final String[] SEARCH = {"name", "title", "author", "trade_name", "common_name", "patientname", "patientnamespell"};
    static final Set<String> PRIVATE = new HashSet<>(Arrays.asList("password", "balance", "pushtoken", "devicetype"));
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> uptokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private JsonArray places;
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) {
        start(Integer.parseInt(args[0]));
        System.out.println("Replacement server on http://127.0.0.1:" + args[0]);
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The code last texted to a phone and not used yet (the phone's inbox, JVM-wide), or null. */
    public static String lastSms(String phone) {
        return System.getProperty(INBOX + phone);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private StubServer(int port) throws IOException {
        load(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.server.seed", "stubs/server/seed.json"))),
                StandardCharsets.UTF_8));
        routes();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    // ---------------------------------------------------------------- seed

    private void load(String text) throws IOException {
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tables").entrySet())
            for (JsonElement e : t.getValue().getAsJsonArray()) insert(t.getKey(), e.getAsJsonObject());
        for (JsonObject u : table("users")) u.addProperty("password", hash(str(u, "password")));
        for (JsonObject c : table("medicinecategorys"))
            c.addProperty("haschildren", where("medicinecategorys", "parentid", c.get("id")).isEmpty() ? 0 : 1);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Arrays.fill(((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData(),
                    Color.decode(e.getValue().getAsString()).getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.put(e.getKey(), png.toByteArray());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet())
            pages.put(e.getKey(), e.getValue().getAsString());
        places = seed.getAsJsonObject("weather").getAsJsonArray("places");
    }

    /** The password digest the app sends: md5(md5(p) + "cbsapp"), lower-case hex. */
    static String hash(String p) {
        return md5(md5(p.getBytes(StandardCharsets.UTF_8)) + "cbsapp").toLowerCase();
    }

    static String md5(Object data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data instanceof byte[] ? (byte[]) data
                    : data.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        // account
        on("GET", "/user/api/v1/users", false, c -> {
            JsonObject u = userByName(c.q("username"));
            if (u == null || !str(u, "password").equals(c.q("password"))) throw fail(403, 4011, "用户名或密码错误");
            return userView(u, newToken(u));
        });
        on("POST", "/user/api/v1/users", false, c -> {
            String phone = c.need("username"), password = c.need("password");
            if (userByName(phone) != null) throw fail(409, 4009, "用户已存在");
            useCode(phone, c.f("verifycode"));
            JsonObject u = insert("users", obj("username", phone, "password", password, "nickname", "", "realname", "",
                    "sex", -1, "birthday", "", "avatar", "", "homeimage", "", "extra_1", "", "extra_2", "", "extra_3", "",
                    "extra_4", "", "extra_5", "", "balance", 0));
            return reply(201, userView(u, newToken(u)));
        });
        on("HEAD", "/user/api/v1/usernames/*", false, c -> reply(userByName(c.p[0]) == null ? 404 : 200, null));
        on("GET", "/verify/api/v1/code", false, c -> {
            useCode(c.q("phone"), c.q("code"));
            return new JsonObject();
        });
        on("PUT", "/user/api/v1/users/*/password", false, c -> {
            JsonObject u = userByName(c.p[0]);
            if (u == null) throw fail(404, 4004, "用户不存在");
            String password = c.need("newpassword");
            useCode(c.p[0], c.f("verifycode"));
            u.addProperty("password", password);
            return reply(201, new JsonObject());
        });
        on("GET", "/user/api/v1/users/*/informations", true, c -> userView(c.user, c.token));
        on("PATCH", "/user/api/v1/users/*/information", true, c -> {
            for (String k : new String[]{"nickname", "realname", "birthday", "avatar", "homeimage",
                    "extra_1", "extra_2", "extra_3", "extra_4", "extra_5"})
                if (c.f.containsKey(k)) c.user.addProperty(k, c.f(k));
            if (c.f.containsKey("sex")) c.user.addProperty("sex", c.fi("sex", 0));
            return reply(201, userView(c.user, c.token));
        });
        on("PATCH", "/user/api/v1/users/*", true, c -> {
            if (!str(c.user, "password").equals(c.f("oldpassword"))) throw fail(403, 4011, "原密码不正确");
            if (c.f.containsKey("newpassword")) {
                c.user.addProperty("password", c.need("newpassword"));
            } else {
                String phone = c.need("newusername");
                if (userByName(phone) != null) throw fail(409, 4009, "用户已存在");
                useCode(phone, c.f("verifycode"));
                c.user.addProperty("username", phone);
            }
            return reply(201, userView(c.user, c.token));
        });
        on("POST", "/user/api/v1/users/*/pushtoken", true, c -> {
            c.user.addProperty("pushtoken", c.f("pushtoken"));
            c.user.addProperty("devicetype", c.fi("devicetype", 0));
            return reply(201, new JsonObject());
        });
        on("GET", "/user/api/v1/users/*/settings", true, c -> {
            JsonArray a = new JsonArray();
            for (JsonObject s : where("settings", "userid", c.uid())) a.add(obj("attr", s.get("attr"), "value", s.get("value")));
            return a;
        });
        on("GET", "/user/api/v1/users/*/settings/*", true, c -> {
            JsonObject s = setting(c.uid(), c.p[1]);
            return obj("attr", c.p[1], "value", s == null ? "" : str(s, "value"));
        });
        on("POST", "/user/api/v1/users/*/settings/heap", true, c -> {
            JsonObject values = c.json();
            for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                JsonObject s = setting(c.uid(), e.getKey());
                if (s == null) s = insert("settings", obj("userid", c.uid(), "attr", e.getKey()));
                s.addProperty("value", e.getValue().isJsonNull() ? "" : str(e.getValue()));
            }
            return reply(201, new JsonObject());
        });
        on("GET", "/user/api/v1/topupusers/*", true, c -> obj("userid", c.uid(), "balance", c.user.get("balance")));
        on("POST", "/smsstub/api/v1/codes", false, c -> {
            String phone = c.need("phone");
            if (!phone.matches("\\d{5,15}")) throw fail(400, 4001, "手机号码格式不正确");
            String code = String.format("%04d", random.nextInt(10000));
            codes.put(phone, code);
            System.setProperty(INBOX + phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return reply(201, obj("country", c.f("country"), "phone", phone));
        });

        // storage: upload token, the Qiniu-style upload host, images, static pages
        on("GET", "/qiniustorage/api/v1/uptoken", false, c -> {
            if (c.q("module").isEmpty() || c.q("operation").isEmpty()) throw fail(400, 4001, "缺少参数");
            int deadline = now() + 3600;
            String policy = GSON.toJson(obj("scope", "medicalnote-" + c.q("module"), "deadline", deadline,
                    "returnBody", "{\"name\":$(key)}"));
            String token = "stub:" + hex(12) + ":" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
            uptokens.put(token, deadline);
            return obj("uptoken", token);
        });
        on("POST", "/qiniuup**", false, this::upload);
        on("GET", "/images/**", false, c -> {
            byte[] b = images.get(c.p[0]);
            if (b == null) throw fail(404, 4004, "图片不存在");
            String type = b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png"
                    : b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? "image/jpeg" : "application/octet-stream";
            return new Reply(200, b, type);
        });
        on("GET", "/storage/api/v1/public/binary/**", false, c -> {
            String page = pages.get(c.p[0]);
            if (page == null) throw fail(404, 4004, "页面不存在");
            String type = c.p[0].startsWith("css/") ? "text/css" : c.p[0].startsWith("javascript/") ? "application/javascript" : "text/html";
            return new Reply(200, page.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
        });
        on("GET", "/dynamicpages/discoverys/#", false, c -> {
            JsonObject d = need("discoverys", c.id(0), "内容不存在");
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(d, "title") + "</title></head><body><h2>"
                    + str(d, "title") + "</h2><img src=\"/images/" + str(d, "image") + "\"><p><a href=\"/storage/api/v1/public/binary/html/bookdiscovery/"
                    + str(d, "contenturl") + "\">阅读全文</a></p></body></html>";
            return new Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });

        // a subject's shared page: the server knows a subject by the title its comments' snapshots carry
        on("GET", "/dynamicpages/subjects/#", false, c -> {
            List<JsonObject> comments = where("comments", "subjectid", c.id(0));
            String title = "";
            for (JsonObject cm : comments) if (!str(cm, "subjecttitle").isEmpty()) title = str(cm, "subjecttitle");
            if (title.isEmpty()) throw fail(404, 4004, "内容不存在");
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>"
                    + title + "</h2><p>" + comments.size() + " 条评论</p></body></html>";
            return new Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });

        // weather (Caiyun v2 shapes)
        on("GET", "/v2/*/*/forecast.json", false, c -> weather(c, true));
        on("GET", "/v2/*/*/realtime.json", false, c -> weather(c, false));

        // notes and patients, per user
        on("GET", "/note/api/v1/users/*/notes", true, c -> {
            int from = c.qi("starttime", Integer.MIN_VALUE), to = c.qi("endtime", Integer.MAX_VALUE);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : find("notes", c.mine())) {
                int t = n.get("timestamp").getAsInt();
                if (t >= from && t <= to) out.add(noteView(n));
            }
            return arr(page(sorted(out, "timestamp", false), c.q));
        });
        on("POST", "/note/api/v1/users/*/notes", true, c -> reply(201, noteView(insert("notes", noteFrom(c, new JsonObject())))));
        on("GET", "/note/api/v1/users/*/notes/#", true, c -> noteView(own("notes", c.id(1), c, "笔记不存在")));
        on("PUT", "/note/api/v1/users/*/notes/#", true, c -> reply(201, noteView(noteFrom(c, own("notes", c.id(1), c, "笔记不存在")))));
        on("DELETE", "/note/api/v1/users/*/notes/#", true, c -> remove("notes", own("notes", c.id(1), c, "笔记不存在")));
        on("GET", "/note/api/v1/users/*/patients", true, c -> arr(page(sorted(find("patients", c.mine()), "timestamp", false), c.q)));
        on("POST", "/note/api/v1/users/*/patients", true, c -> reply(201, insert("patients", patientFrom(c, new JsonObject()))));
        on("GET", "/note/api/v1/users/*/patients/#", true, c -> own("patients", c.id(1), c, "患者不存在"));
        on("PUT", "/note/api/v1/users/*/patients/#", true, c -> reply(201, patientFrom(c, own("patients", c.id(1), c, "患者不存在"))));
        on("DELETE", "/note/api/v1/users/*/patients/#", true, c -> remove("patients", own("patients", c.id(1), c, "患者不存在")));

        // notifications: the official ones for everybody plus the user's own, newest first
        on("GET", "/notification/api/v1/users/*/notifications", true, c -> {
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject o : table("officialnotifications"))
                all.add(obj("id", o.get("id"), "title", o.get("title"), "timestamp", o.get("timestamp"), "type", OFFICIAL, "subjectid", o.get("id")));
            all.addAll(where("notifications", "userid", c.uid()));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : all) if (keep(o, c.q)) out.add(o);
            return arr(page(sorted(out, "timestamp", true), c.q));
        });

        // books
        on("GET", "/book/api/v1/books/newest", false, c -> books(page(sorted(find("books", c.q), "publishtime", true), c.q)));
        on("GET", "/book/api/v1/books/popular", false, c -> books(page(sorted(find("books", c.q), "collectcount", true), c.q)));
        on("GET", "/book/api/v1/books/recommended", false, c -> {
            List<JsonObject> l = find("books", c.q);
            if (c.qi("israndom", 0) == 1) Collections.shuffle(l, random);
            int n = c.qi("randomcount", l.size());
            return books(l.subList(0, Math.max(0, Math.min(n, l.size()))));
        });
        on("GET", "/book/api/v1/books", false, c -> books(page(find("books", c.q), c.q)));
        on("GET", "/book/api/v1/books/#", false, c -> bookView(need("books", c.id(0), "图书不存在")));
        on("GET", "/book/api/v1/users/*/books", true, c -> books(page(userBooks(c, "booksubscriptions"), c.q)));
        on("GET", "/book/api/v1/users/*/books/collected", true, c -> books(userBooks(c, "bookcollections")));
        on("POST", "/book/api/v1/users/*/bookcollections", true, c -> {
            JsonObject b = need("books", c.fi("bookid", -1), "图书不存在");
            if (mine("bookcollections", c, b) != null) throw fail(409, 4009, "已经收藏过了");
            b.addProperty("collectcount", b.get("collectcount").getAsInt() + 1);
            return reply(201, insert("bookcollections", obj("userid", c.uid(), "bookid", b.get("id"), "timestamp", now())));
        });
        on("DELETE", "/book/api/v1/bookcollections/#", true, c -> {
            JsonObject col = own("bookcollections", c.id(0), c, "收藏不存在");
            JsonObject b = byId("books", col.get("bookid").getAsInt());
            if (b != null) b.addProperty("collectcount", Math.max(0, b.get("collectcount").getAsInt() - 1));
            return remove("bookcollections", col);
        });
        on("POST", "/book/api/v1/users/*/booksubscriptions", true, c -> {
            JsonObject b = need("books", c.fi("bookid", -1), "图书不存在");
            if (mine("booksubscriptions", c, b) != null) throw fail(409, 4009, "已经购买过了");
            int price = b.has("price") ? b.get("price").getAsInt() : 0, balance = c.user.get("balance").getAsInt();
            if (balance < price) throw fail(402, 4128, "余额不足");
            c.user.addProperty("balance", balance - price);
            notify(c.uid(), BOOK, "购买成功：《" + str(b, "name") + "》", b.get("id").getAsInt());
            return reply(201, insert("booksubscriptions", obj("userid", c.uid(), "bookid", b.get("id"), "timestamp", now())));
        });

        // the rest of the library: plain lists (filtered by any field named in the query) and items
        String[][] plain = {{"/discovery/api/v1/discoverys", "discoverys"}, {"/special/api/v1/bookspecials", "bookspecials"},
                {"/book/api/v1/bookcategorys", "bookcategorys"}, {"/disease/api/v1/diseasecategorys", "diseasecategorys"},
                {"/medicine/api/v1/medicinecategorys", "medicinecategorys"}, {"/medicine/api/v1/medicines", "medicines"},
                {"/examination/api/v1/examinationcategorys", "examinationcategorys"},
                {"/examination/api/v1/examinations", "examinations"},
                {"/notification/api/v1/officialnotifications", "officialnotifications"}, {"/topup/api/v1/topups", "topups"}};
        for (String[] t : plain) {
            on("GET", t[0], false, c -> arr(page(find(t[1], c.q), c.q)));
            on("GET", t[0] + "/#", false, c -> need(t[1], c.id(0), "内容不存在"));
        }

        // top-up and Alipay
        on("POST", "/pay/api/v1/users/*/alipayorders", true, c -> {
            if (c.fi("goodstype", -1) != 1) throw fail(400, 4001, "不支持的商品类型");
            JsonObject t = need("topups", c.fi("goodsid", -1), "充值项目不存在");
            String no = "STUB" + now() + hex(4), title = "充值" + t.get("feathercount").getAsInt() + "羽毛";
            int price = t.get("price").getAsInt();
            JsonObject o = insert("alipayorders", obj("userid", String.valueOf(c.uid()), "goodstype", "1",
                    "goodsid", str(t, "id"), "paytype", c.fi("paytype", 1), "totalfee", price,
                    "title", title, "detail", title, "trade_no", no, "timestamp", now(), "timeexpire", now() + 1800,
                    "status", "unpaid"));
            o.addProperty("param", "out_trade_no=" + no + "&total_amount=" + String.format(Locale.US, "%.2f", price / 100.0)
                    + "&subject=" + enc(title) + "&order_id=" + o.get("id"));
            return reply(201, o);
        });
        on("POST", "/pay/api/v1/users/*/alipaysyncresults", true, c -> {
            JsonObject o = own("alipayorders", c.fi("orderid", -1), c, "订单不存在");
            JsonObject value;
            try {
                value = JsonParser.parseString(c.f("value")).getAsJsonObject();
            } catch (RuntimeException e) {
                throw fail(400, 4001, "支付结果格式不正确");
            }
            insert("alipayresults", obj("userid", c.uid(), "orderid", o.get("id"), "value", value, "timestamp", now()));
            if ("9000".equals(str(value, "resultStatus")) && "unpaid".equals(str(o, "status"))) {
                JsonObject t = need("topups", Integer.parseInt(str(o, "goodsid")), "充值项目不存在");
                o.addProperty("status", "paid");
                c.user.addProperty("balance", c.user.get("balance").getAsInt() + t.get("feathercount").getAsInt());
                notify(c.uid(), TOPUP, "充值成功：" + t.get("feathercount") + " 羽毛", o.get("id").getAsInt());
            }
            return reply(201, new JsonObject());
        });

        // discussion
        String base = "/social/api/v1/forums/#/subjects/#/comments";
        on("GET", base, false, c -> comments(c, "id"));
        on("GET", base + "/top", false, c -> comments(c, "starcount"));
        on("HEAD", base, false, c -> {
            Reply r = reply(200, null);
            r.headers.put("count", String.valueOf(subjectComments(c).size()));
            return r;
        });
        on("POST", base, true, c -> reply(201, commentView(insert("comments", obj("forumid", c.id(0), "subjectid", c.id(1),
                "senderid", c.uid(), "sendernickname", str(c.user, "nickname"), "sendersex", c.user.get("sex"),
                "senderavatar", str(c.user, "avatar"), "timestamp", now(), "content", c.need("content"),
                "subjecttitle", c.f("snapshot").isEmpty() ? "" : str(JsonParser.parseString(c.f("snapshot")).getAsJsonObject(), "subjecttitle"))), -1)));
        on("GET", base + "/#", false, c -> commentView(comment(c), -1));
        on("POST", base + "/#/stars", true, c -> {
            JsonObject cm = comment(c);
            for (JsonObject s : where("stars", "commentid", cm.get("id")))
                if (s.get("userid").getAsInt() == c.uid()) throw fail(409, 4009, "已经赞过了");
            return reply(201, insert("stars", obj("forumid", c.id(0), "subjectid", c.id(1), "commentid", cm.get("id"),
                    "userid", c.uid(), "timestamp", now())));
        });
        on("DELETE", base + "/#/stars/#", true, c -> {
            JsonObject s = own("stars", c.id(3), c, "赞不存在");
            if (s.get("commentid").getAsInt() != comment(c).get("id").getAsInt()) throw fail(404, 4004, "赞不存在");
            return remove("stars", s);
        });
        on("POST", base + "/#/reports", true, c -> reply(201, insert("reports", obj("forumid", c.id(0), "subjectid", c.id(1),
                "commentid", comment(c).get("id"), "userid", c.uid(), "timestamp", now()))));
        on("POST", base + "/#/replys", true, c -> {
            JsonObject cm = comment(c);
            int to = c.fi("consigneeid", -1);
            JsonObject consignee = to == -1 ? null : byId("users", to);
            if (to != -1 && consignee == null) throw fail(404, 4004, "回复的用户不存在");
            return reply(201, insert("replies", obj("forumid", c.id(0), "subjectid", c.id(1), "commentid", cm.get("id"),
                    "senderid", c.uid(), "sendernickname", str(c.user, "nickname"), "sendersex", c.user.get("sex"),
                    "senderavatar", str(c.user, "avatar"), "consigneeid", to,
                    "consigneenickname", consignee == null ? "" : str(consignee, "nickname"),
                    "consigneesex", consignee == null ? 0 : consignee.get("sex").getAsInt(),
                    "consigneeavatar", consignee == null ? "" : str(consignee, "avatar"),
                    "timestamp", now(), "content", c.need("content"))));
        });
    }

    // ---------------------------------------------------------------- endpoint helpers

    private Object upload(Call c) {
        Map<String, byte[]> parts = multipart(c.x.getRequestHeaders().getFirst("Content-Type"), c.body);
        String token = text(parts.get("token"));
        byte[] file = parts.get("file");
        Integer deadline = uptokens.get(token);
        Reply r;
        if (deadline == null || deadline < now()) {
            r = reply(401, obj("error", "invalid upload token", "errorNo", 4011, "errorMsg", "上传凭证无效"));
        } else if (file == null) {
            r = reply(400, obj("error", "file is missing", "errorNo", 4001, "errorMsg", "缺少文件"));
        } else if (parts.containsKey("crc32") && !text(parts.get("crc32")).equals(String.valueOf(crc32(file)))) {
            r = reply(406, obj("error", "crc32 not match", "errorNo", 4001, "errorMsg", "文件校验失败"));
        } else {
            String key = parts.containsKey("key") ? text(parts.get("key")) : "upload_" + now() + "_" + hex(6);
            images.put(key, file);
            r = reply(200, obj("name", key, "key", key, "hash", md5(file)));
        }
        r.headers.put("X-Reqid", hex(8));
        return r;
    }

    private static long crc32(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return crc.getValue();
    }

    private Object weather(Call c, boolean forecast) {
        String[] loc = c.p[1].split(",");
        double lng, lat;
        try {
            lng = Double.parseDouble(loc[0]);
            lat = Double.parseDouble(loc[1]);
        } catch (RuntimeException e) {
            return reply(400, obj("status", "failed", "error", "invalid location"));
        }
        JsonArray location = new JsonArray();
        location.add(lat);
        location.add(lng);
        JsonObject weather = null;
        double nearest = Double.MAX_VALUE;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            double pLat = Math.toRadians(place.get("lat").getAsDouble()), aLat = Math.toRadians(lat);
            double angle = Math.acos(Math.min(1, Math.sin(pLat) * Math.sin(aLat) + Math.cos(pLat) * Math.cos(aLat)
                    * Math.cos(Math.toRadians(place.get("lng").getAsDouble() - lng))));
            if (angle < nearest) {
                nearest = angle;
                weather = place;
            }
        }
        JsonObject result;
        if (forecast) {
            JsonObject daily = obj("status", "ok");
            String[] sections = {"temperature", "skycon", "aqi", "pm25", "precipitation", "wind"};
            for (String s : sections) daily.add(s, new JsonArray());
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (JsonElement e : weather.getAsJsonArray("daily")) {
                JsonObject d = e.getAsJsonObject();
                String date = format.format(day.getTime());
                day.add(Calendar.DAY_OF_MONTH, 1);
                double max = d.get("max").getAsDouble(), min = d.get("min").getAsDouble();
                daily.getAsJsonArray("temperature").add(obj("date", date, "max", max, "avg", (max + min) / 2, "min", min));
                daily.getAsJsonArray("skycon").add(obj("date", date, "value", d.get("skycon")));
                for (String s : new String[]{"aqi", "pm25", "precipitation"})
                    daily.getAsJsonArray(s).add(obj("date", date, "max", d.get(s), "avg", d.get(s), "min", d.get(s)));
                daily.getAsJsonArray("wind").add(obj("date", date, "max", d.get("wind"), "avg", d.get("wind"), "min", d.get("wind")));
            }
            result = obj("status", "ok", "daily", daily);
        } else {
            result = weather.getAsJsonObject("realtime").deepCopy();
        }
        return obj("status", "ok", "lang", "zh_CN", "unit", "metric", "server_time", now(),
                "tzshift", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, "location", location, "result", result);
    }

    private JsonObject userByName(String name) {
        for (JsonObject u : table("users")) if (str(u, "username").equals(name)) return u;
        return null;
    }

    private String newToken(JsonObject u) {
        String token = hex(16);
        tokens.put(token, u.get("id").getAsInt());
        return token;
    }

    private static JsonObject userView(JsonObject u, String token) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : u.entrySet()) if (!PRIVATE.contains(e.getKey())) v.add(e.getKey(), e.getValue());
        v.addProperty("token", token);
        return v;
    }

    /** Checks a texted code for a phone; a code serves once, and then leaves the inbox. */
    private void useCode(String phone, String code) {
        if (code == null || code.isEmpty() || !code.equals(codes.get(phone))) throw fail(400, 4012, "验证码错误");
        codes.remove(phone);
        System.clearProperty(INBOX + phone);
    }

    private JsonObject setting(int uid, String attr) {
        for (JsonObject s : where("settings", "userid", uid)) if (str(s, "attr").equals(attr)) return s;
        return null;
    }

    private JsonObject noteFrom(Call c, JsonObject note) {
        JsonObject p = own("patients", c.fi("patientid", -1), c, "患者不存在"), n = new JsonObject();
        n.addProperty("userid", c.uid());
        n.add("patientid", p.get("id"));
        n.add("patient", p.deepCopy());
        n.addProperty("content", c.f("content"));
        for (String k : PICS) n.add(k, strings(c.f(k)));
        n.add("medicines", strings(c.f("medicines")));
        n.addProperty("isnotification", c.fi("isnotification", 0));
        n.addProperty("timestamp", c.fi("timestamp", now()));
        for (Map.Entry<String, JsonElement> e : n.entrySet()) note.add(e.getKey(), e.getValue());
        return note;
    }

    /** A note as the app reads it: pictures as {url, noteid}, medicines and the patient in full. */
    private JsonObject noteView(JsonObject n) {
        JsonObject v = n.deepCopy();
        for (String k : PICS) {
            JsonArray a = new JsonArray();
            for (JsonElement e : n.getAsJsonArray(k)) a.add(obj("url", e.getAsString(), "noteid", n.get("id")));
            v.add(k, a);
        }
        JsonArray medicines = new JsonArray();
        for (JsonElement e : n.getAsJsonArray("medicines")) {
            JsonObject m = byId("medicines", toInt(e.getAsString(), -1));
            if (m != null) medicines.add(m);
        }
        v.add("medicines", medicines);
        JsonObject p = byId("patients", n.get("patientid").getAsInt());
        if (p != null) v.add("patient", p);
        return v;
    }

    private JsonObject patientFrom(Call c, JsonObject p) {
        String name = c.need("patientname");
        int age = toInt(c.f("age"), -1);
        if (age < 0 || age > 200) throw fail(400, 4001, "年龄格式不正确");
        p.addProperty("userid", c.uid());
        p.addProperty("patientname", name);
        p.addProperty("patientnamespell", spell(name));
        p.addProperty("age", age);
        p.addProperty("sex", c.fi("sex", 0));
        for (String k : new String[]{"identification", "phone", "address", "avatar"}) p.addProperty(k, c.f(k));
        if (!p.has("timestamp")) p.addProperty("timestamp", now());
        return p;
    }

    /** Initials of a name: ASCII letters and digits as they are, Chinese characters by pinyin initial. */
    static String spell(String name) {
        Collator collator = Collator.getInstance(Locale.CHINA);
        String bounds = "阿芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝", letters = "abcdefghjklmnopqrstwxyz";
        StringBuilder sb = new StringBuilder();
        for (char ch : name.toCharArray()) {
            if (ch < 128) {
                if (Character.isLetterOrDigit(ch)) sb.append(Character.toLowerCase(ch));
                continue;
            }
            int k = -1;
            for (int i = 0; i < bounds.length(); i++)
                if (collator.compare(String.valueOf(ch), bounds.substring(i, i + 1)) >= 0) k = i;
            sb.append(k < 0 ? '#' : letters.charAt(k));
        }
        return sb.length() == 0 ? "#" : sb.toString();
    }

    private JsonArray books(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject b : l) a.add(bookView(b));
        return a;
    }

    /** A book with its collections and subscriptions (the app's field is spelled subcriptions). */
    private JsonObject bookView(JsonObject b) {
        JsonObject v = b.deepCopy();
        v.add("collections", arr(where("bookcollections", "bookid", b.get("id"))));
        v.add("subcriptions", arr(where("booksubscriptions", "bookid", b.get("id"))));
        return v;
    }

    private List<JsonObject> userBooks(Call c, String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : sorted(where(table, "userid", c.uid()), "timestamp", false)) out.add(byId("books", o.get("bookid").getAsInt()));
        return out;
    }

    private JsonObject mine(String table, Call c, JsonObject book) {
        for (JsonObject o : where(table, "bookid", book.get("id"))) if (o.get("userid").getAsInt() == c.uid()) return o;
        return null;
    }

    private void notify(int uid, int type, String title, int subject) {
        insert("notifications", obj("userid", uid, "type", type, "title", title, "timestamp", now(), "subjectid", subject));
    }

    private List<JsonObject> subjectComments(Call c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table("comments"))
            if (o.get("forumid").getAsInt() == c.id(0) && o.get("subjectid").getAsInt() == c.id(1)) out.add(o);
        return out;
    }

    private JsonObject comment(Call c) {
        for (JsonObject o : subjectComments(c)) if (o.get("id").getAsInt() == c.id(2)) return o;
        throw fail(404, 4004, "评论不存在");
    }

    /** Newest first (or most starred first), each with at most replycount replies when asked. */
    private JsonArray comments(Call c, String order) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject o : subjectComments(c)) views.add(commentView(o, c.qi("replycount", -1)));
        views = sorted(sorted(views, "id", true), order, true);
        return arr(page(views, c.q));
    }

    private JsonObject commentView(JsonObject cm, int replies) {
        JsonObject v = cm.deepCopy();
        List<JsonObject> all = sorted(where("replies", "commentid", cm.get("id")), "id", false);
        List<JsonObject> stars = where("stars", "commentid", cm.get("id"));
        v.add("replies", arr(replies < 0 ? all : all.subList(0, Math.min(replies, all.size()))));
        v.add("stars", arr(stars));
        v.addProperty("replycount", all.size());
        v.addProperty("starcount", stars.size());
        return v;
    }

    // ---------------------------------------------------------------- store

    private List<JsonObject> table(String t) {
        return db.computeIfAbsent(t, k -> new ArrayList<>());
    }

    private JsonObject insert(String t, JsonObject o) {
        int last = seq.getOrDefault(t, 0), id = o.has("id") ? o.get("id").getAsInt() : last + 1;
        seq.put(t, Math.max(id, last));
        o.addProperty("id", id);
        table(t).add(o);
        return o;
    }

    private JsonObject byId(String t, int id) {
        for (JsonObject o : table(t)) if (o.get("id").getAsInt() == id) return o;
        return null;
    }

    private JsonObject need(String t, int id, String msg) {
        JsonObject o = byId(t, id);
        if (o == null) throw fail(404, 4004, msg);
        return o;
    }

    /** A row of a per-user table that belongs to the caller. */
    private JsonObject own(String t, int id, Call c, String msg) {
        JsonObject o = need(t, id, msg);
        if (!str(o, "userid").equals(String.valueOf(c.uid()))) throw fail(404, 4004, msg);
        return o;
    }

    private JsonObject remove(String t, JsonObject o) {
        table(t).remove(o);
        return new JsonObject();
    }

    private List<JsonObject> where(String t, String field, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(t)) if (str(o, field).equals(str(value))) out.add(o);
        return out;
    }

    private List<JsonObject> find(String t, Map<String, String> q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(t)) if (keep(o, q)) out.add(o);
        return out;
    }

    /** Every query parameter naming a field must equal it; key must be found in a name-like field. */
    static boolean keep(JsonObject o, Map<String, String> q) {
        for (Map.Entry<String, String> e : q.entrySet())
            if (!CONTROL.contains(e.getKey()) && o.has(e.getKey()) && !str(o, e.getKey()).equals(e.getValue())) return false;
        String key = q.getOrDefault("key", "").trim().toLowerCase();
        if (key.isEmpty()) return true;
        for (String f : SEARCH) if (str(o, f).toLowerCase().contains(key)) return true;
        return false;
    }

    static List<JsonObject> sorted(List<JsonObject> l, String field, boolean descending) {
        List<JsonObject> out = new ArrayList<>(l);
        Comparator<JsonObject> by = (a, b) -> {
            JsonElement x = a.get(field), y = b.get(field);
            if (x == null || y == null) return 0;
            return x.getAsJsonPrimitive().isNumber() ? Double.compare(x.getAsDouble(), y.getAsDouble()) : str(x).compareTo(str(y));
        };
        out.sort(descending ? by.reversed() : by);
        return out;
    }

    /** Pages start at 0; without a page size the whole list is one page. */
    static List<JsonObject> page(List<JsonObject> l, Map<String, String> q) {
        int size = toInt(q.get("pagesize"), 0), no = Math.max(0, toInt(q.get("pageno"), 0));
        if (size <= 0) return l;
        int from = (int) Math.min(l.size(), (long) no * size);
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    // ---------------------------------------------------------------- http

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    static final class Route {
        final String method, path;
        final Pattern pattern;
        final boolean user;
        final Handler handler;

        Route(String method, String path, boolean user, Handler handler) {
            this.method = method;
            this.path = path;
            this.user = user;
            this.handler = handler;
            this.pattern = Pattern.compile(path.replace("**", "\u0000").replace("*", "([^/]+)").replace("#", "(\\d+)")
                    .replace("\u0000", "(.*)") + "/?");
        }
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    static final class Fail extends RuntimeException {
        final int code, no;

        Fail(int code, int no, String msg) {
            super(msg);
            this.code = code;
            this.no = no;
        }
    }

    static Fail fail(int code, int no, String msg) {
        return new Fail(code, no, msg);
    }

    static Reply reply(int code, JsonElement body) {
        return new Reply(code, body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    /** One request: path parts, query, form fields and, on user routes, the logged-in user. */
    final class Call {
        final HttpExchange x;
        final String[] p;
        final Map<String, String> q, f;
        final byte[] body;
        JsonObject user;
        String token;

        Call(HttpExchange x, Matcher m, byte[] body) {
            this.x = x;
            this.body = body;
            p = new String[m.groupCount()];
            for (int i = 0; i < p.length; i++) p[i] = m.group(i + 1);
            q = params(x.getRequestURI().getRawQuery());
            String type = x.getRequestHeaders().getFirst("Content-Type");
            f = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? params(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        }

        /** CBSUserRequest sends USERID and TOKEN; the {uid} in the path must be that user. */
        void auth(boolean uidInPath) {
            token = x.getRequestHeaders().getFirst("TOKEN");
            Integer id = token == null ? null : tokens.get(token);
            user = id == null || !String.valueOf(id).equals(x.getRequestHeaders().getFirst("USERID")) ? null : byId("users", id);
            if (user == null || uidInPath && !p[0].equals(String.valueOf(id))) throw fail(412, 4123, "请先登录");
        }

        int uid() {
            return user.get("id").getAsInt();
        }

        int id(int i) {
            return toInt(p[i], -1);
        }

        String q(String k) {
            return q.getOrDefault(k, "");
        }

        int qi(String k, int def) {
            return toInt(q.get(k), def);
        }

        String f(String k) {
            return f.getOrDefault(k, "");
        }

        int fi(String k, int def) {
            return toInt(f.get(k), def);
        }

        String need(String k) {
            String v = f(k).trim();
            if (v.isEmpty()) throw fail(400, 4001, "缺少参数: " + k);
            return v;
        }

        /** The query, narrowed to the caller's rows. */
        Map<String, String> mine() {
            Map<String, String> m = new HashMap<>(q);
            m.put("userid", String.valueOf(uid()));
            return m;
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw fail(400, 4001, "请求格式不正确");
            }
        }
    }

    private void on(String method, String path, boolean user, Handler handler) {
        routes.add(new Route(method, path, user, handler));
    }

    private void exchange(HttpExchange x) throws IOException {
        Reply r;
        try {
            byte[] body = readAll(x.getRequestBody());
            synchronized (this) {
                r = dispatch(x, body);
            }
        } catch (Fail e) {
            r = reply(e.code, obj("errorNo", e.no, "errorMsg", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            r = reply(500, obj("errorNo", 5000, "errorMsg", "服务器内部错误"));
        }
        try {
            x.getResponseHeaders().set("Content-Type", r.type);
            x.getResponseHeaders().set("Cache-Control", "no-cache");
            for (Map.Entry<String, String> h : r.headers.entrySet()) rawHeader(x, h.getKey(), h.getValue());
            boolean empty = r.body.length == 0 || x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
            if (!empty) x.getResponseBody().write(r.body);
        } finally {
            x.close();
        }
    }

    /**
     * Sets a response header with its name as written: the Qiniu SDK looks for "X-Reqid" to the
     * letter, and Headers.set would send "X-reqid". Needs
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED.
     */
    @SuppressWarnings("unchecked")
    private static void rawHeader(HttpExchange x, String name, String value) throws IOException {
        try {
            java.lang.reflect.Field map = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(x.getResponseHeaders())).put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private Reply dispatch(HttpExchange x, byte[] body) throws Exception {
        String path = x.getRequestURI().getPath();
        boolean known = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            known = true;
            if (!route.method.equals(x.getRequestMethod())) continue;
            Call c = new Call(x, m, body);
            if (route.user) c.auth(route.path.contains("users/*"));
            Object o = route.handler.handle(c);
            return o instanceof Reply ? (Reply) o : reply(200, (JsonElement) o);
        }
        throw known ? fail(405, 4005, "不支持的请求方法") : fail(404, 4004, "接口不存在");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) return parts;
        String s = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + b.group(1);
        for (int i = s.indexOf(sep); i >= 0 && !s.startsWith("--", i + sep.length()); ) {
            int head = s.indexOf("\r\n\r\n", i), next = s.indexOf("\r\n" + sep, head);
            if (head < 0 || next < 0) break;
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(s.substring(i, head));
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, head + 4, next));
            i = next + 2;
        }
        return parts;
    }

    static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- json

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static JsonArray arr(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    /** A JSON array of strings from a form field such as ["a","b"]; empty gives []. */
    static JsonArray strings(String s) {
        if (s.trim().isEmpty()) return new JsonArray();
        try {
            JsonArray a = new JsonArray();
            for (JsonElement e : JsonParser.parseString(s).getAsJsonArray()) a.add(e.getAsString());
            return a;
        } catch (RuntimeException e) {
            throw fail(400, 4001, "参数格式不正确");
        }
    }

    static String str(JsonObject o, String k) {
        return str(o.get(k));
    }

    static String str(Object e) {
        if (e == null || e instanceof JsonElement && ((JsonElement) e).isJsonNull()) return "";
        if (e instanceof JsonElement) return ((JsonElement) e).isJsonPrimitive() ? ((JsonElement) e).getAsString() : e.toString();
        return String.valueOf(e);
    }

    static int toInt(String s, int def) {
        Matcher m = Pattern.compile("^\\s*(-?\\d+)").matcher(s == null ? "" : s);
        try {
            return m.find() ? Integer.parseInt(m.group(1)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}

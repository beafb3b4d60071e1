/*
 * Part of the backend stand-in (see BackendServer): the legacy Java app's backend, form POSTs under
 * /legacy/ (the app's base URL setting courier.legacyUrl points there; its paths are /api/...).
 * Every answer has errcode (0 = done) and errmsg; a call with an unknown accesstoken gets the
 * app's "无效登录状态". Money is in thousandths of a yuan: one text message costs 50 (free ones,
 * giftcount, are used first), one voice call 60, one call minute 80.
 *
 * The store is this object's own: users (a demo account from the setting legacy.users,
 * "phone:password[,...]", default 13800138000:123456), tokens, SMS codes (printed to stdout, there
 * is no SMS gateway), templates (reviewed by rule on the next read: what the editors let through
 * is approved), sent messages (a valid mobile number is delivered, awaiting receipt; any other
 * fails) and replies, balance, charge orders (created unpaid: no payment ever reaches this
 * server), notifications, app versions (setting legacy.latestVersion, default 1.0; its package, a
 * small generated zip, is served at the apkUrl the version answer gives), delivery
 * tracking, feedback, promotions, goods and goods orders. Setting legacy.coupons,
 * "money:quota:days[,...]" (thousandths; days from today, negative = expired), gives each demo
 * account those coupons; a new account gets one. Only tests mark an order paid, through payOrder
 * (its coupon is then used; a top-up is credited; a paid top-up shared once earns its gift). Two
 * extra calls stand in for the outside world: POST /legacy/sim/reply (phone, content: a customer
 * answers the last message sent to that phone) and POST /legacy/sim/track (nu, context: a
 * parcel's carrier reports a step).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class LegacyApi implements BackendServer.Handler {

    static final String PREFIX = "/legacy";
    /** The app's check code of an SMS-code request: MD5(phone + this), as CommonUtil makes it. */
    private static final String CHECK_CODE_SALT = "courier";
    private static final String BAD_TOKEN = "无效登录状态";
    private static final int PAGE_SIZE = 10;
    private static final long SMS_PRICE = 50;
    private static final long VOICE_PRICE = 60;
    private static final long MINUTE_PRICE = 80;
    private static final int MAX_TMPL_LENGTH = 65;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** "reg:phone" / "pwd:phone" to the code last sent. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> scanLogins = new HashMap<>();
    private final Map<String, List<String[]>> tracking = new LinkedHashMap<>();
    private final Map<String, byte[]> voices = new HashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final List<byte[]> logs = new ArrayList<>();
    private final List<Sign> signs = new ArrayList<>();
    private final List<String[]> promotions = new ArrayList<>();
    private final List<Goods> goods = new ArrayList<>();
    private final String latestVersion = System.getProperty("legacy.latestVersion", "1.0");
    /** The package of the latest version the version answer points to, made on the first download. */
    private byte[] apk;

    /** Every store made, so that a test can reach the one its server holds (see payOrder). */
    private static final List<LegacyApi> STORES = new java.util.concurrent.CopyOnWriteArrayList<>();

    LegacyApi() {
        String[][] signSeed = {{"快递", "中通快递"}, {"快递", "圆通快递"}, {"快递", "申通快递"}, {"快递", "韵达快递"},
                {"驿站", "菜鸟驿站"}, {"驿站", "社区快递站"}};
        for (String[] s : signSeed) signs.add(new Sign((int) ids.incrementAndGet(), s[1], s[0]));
        promotions.add(new String[]{"新用户注册送短信", "/mobile/home/tip", "/upload/banner1.png"});
        promotions.add(new String[]{"充值有礼", "/mobile/home/desc", "/upload/banner2.png"});
        goods.add(new Goods((int) ids.incrementAndGet(), "热敏取件码标签纸", "60x40mm，每卷800张", 500, 25000));
        goods.add(new Goods((int) ids.incrementAndGet(), "无线扫描枪", "一维/二维码，蓝牙连接", 50, 168000));
        String seed = System.getProperty("legacy.users", "13800138000:123456");
        for (String pair : seed.split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0) continue;
            User u = newUser(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            u.balance = 100000;
            u.charges.add(new String[]{"100000", now(), "1"});
            Tmpl t = new Tmpl(String.valueOf(ids.incrementAndGet()), "取件通知", "1",
                    "您的快递已到，取件码@1@，请及时领取。", signs.get(0));
            t.status = "2";
            u.tmpls.put(t.id, t);
            u.templatesVersion++;
            for (String c : System.getProperty("legacy.coupons", "").split(",")) {
                String[] f = c.trim().split(":");
                if (f.length == 3) u.coupons.add(new Coupon(String.valueOf(ids.incrementAndGet()),
                        Integer.parseInt(f[0]), Integer.parseInt(f[1]), days(Integer.parseInt(f[2]))));
            }
        }
        STORES.add(this);
    }

    /**
     * For tests only (payment never reaches this server by itself): marks the unpaid order orderNo
     * paid, uses its coupon and credits a top-up to the balance. Returns false when no store holds
     * such an unpaid order.
     */
    public static boolean payOrder(String orderNo) {
        for (LegacyApi api : STORES) {
            synchronized (api) {
                for (User u : api.users.values()) {
                    Order o = u.orders.get(orderNo);
                    if (o == null || o.paid) continue;
                    o.paid = true;
                    if (o.coupon != null) o.coupon.status = 2;
                    boolean goods = false;
                    for (GoodsOrder g : u.goodsOrders) goods |= g.order == o;
                    if (!goods) {
                        u.balance += o.money;
                        u.charges.add(new String[]{String.valueOf(o.money), now(), "1"});
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public BackendServer.Reply handle(BackendServer.Request request) throws Exception {
        if (!request.path.equals(PREFIX) && !request.path.startsWith(PREFIX + "/")) return null;
        String path = request.path.substring(PREFIX.length()).replaceAll("^/+", "/");
        if (path.startsWith("/upload/voices/tmpl/mp3/")) {
            byte[] voice;
            synchronized (this) {
                voice = voices.get(path.substring("/upload/voices/tmpl/mp3/".length()).replace(".mp3", ""));
            }
            return voice == null ? notFound(path) : new BackendServer.Reply(200, "audio/mpeg", voice);
        }
        if (path.startsWith("/mobile/home/")) return page(path.substring("/mobile/home/".length()));
        if (path.matches("/upload/goods/\\d+(_\\d)?\\.png")) return goodsPicture(path);
        // the Home banner and Trends promotions, and ChargeActivity's banner: one solid colour each
        if (path.equals("/upload/banner1.png")) return picture(0xF0C8C8);
        if (path.equals("/upload/banner2.png")) return picture(0xC8F0C8);
        if (path.equals("/upload/charge_banner.png")) return picture(0xF0E0B0);
        if (path.equals("/upload/courier-" + latestVersion + ".apk")) {
            return new BackendServer.Reply(200, "application/vnd.android.package-archive", apk());
        }
        Map<String, String> p = new HashMap<>(request.params);
        Map<String, byte[]> files = new HashMap<>();
        String type = request.header("content-type");
        if (type != null && type.startsWith("multipart/form-data")) parseMultipart(request.body, type, p, files);
        Answer answer;
        synchronized (this) {
            answer = call(path, p, files, "http://" + request.header("host") + PREFIX);
        }
        return answer == null ? notFound(path) : BackendServer.Reply.json(answer.toString());
    }

    private Answer call(String path, Map<String, String> p, Map<String, byte[]> files, String base) {
        switch (path) {
            case "/api/user/login": return login(p);
            case "/api/user/register": return register(p);
            case "/api/user/getregtelcode": return sendCode(p, "reg");
            case "/api/user/getfindpwdtelcode": return sendCode(p, "pwd");
            case "/api/user/resetpwd": return resetPwd(p);
            case "/api/common/getversion": return version(p, base);
            case "/sim/reply": return simReply(p);
            case "/sim/track": return simTrack(p);
            default: break;
        }
        User u = userOf(p.get("accesstoken"));
        boolean known = true;
        switch (path) {
            case "/api/user/logout": case "/api/user/changepwd": case "/api/user/scanlogin":
            case "/api/user/notificationlist": case "/api/user/doshareactivity":
            case "/api/message/index": case "/api/message/list": case "/api/message/send":
            case "/api/message/resend": case "/api/message/replylist": case "/api/message/delreply":
            case "/api/message/replydetail": case "/api/message/reply": case "/api/message/precall":
            case "/api/message/callsuccess": case "/api/message/aftercalling":
            case "/api/tmpl/list": case "/api/tmpl/edittmpl": case "/api/tmpl/deltmpl":
            case "/api/tmpl/signlist": case "/api/tmpl/checktmpl":
            case "/api/order/recordlist": case "/api/order/alipay": case "/api/order/wxpay":
            case "/api/order/calcchargegiftfee": case "/api/order/doshare": case "/api/order/coupon":
            case "/api/common/getdeliveryinfo": case "/api/common/postfeedback":
            case "/api/common/activitylist": case "/api/common/uploadlog":
            case "/api/goods/list": case "/api/goods/info": case "/api/goods/orderlist": case "/api/goods/pay":
                break;
            default:
                known = false;
        }
        if (!known) return null;
        if (u == null) return err(1, BAD_TOKEN);
        switch (path) {
            case "/api/user/logout": tokens.remove(p.get("accesstoken")); return ok();
            case "/api/user/changepwd": return changePwd(u, p);
            case "/api/user/scanlogin": return scanLogin(u, p);
            case "/api/user/notificationlist": return notifications(u, p);
            case "/api/user/doshareactivity": return shareActivity(u);
            case "/api/message/index": return home(u, p);
            case "/api/message/list": return messages(u, p);
            case "/api/message/send": return send(u, p);
            case "/api/message/resend": return resend(u, p);
            case "/api/message/replylist": return replies(u, p);
            case "/api/message/delreply": return delReply(u, p);
            case "/api/message/replydetail": return replyDetail(u, p);
            case "/api/message/reply": return reply(u, p);
            case "/api/message/precall": return ok().tap("lefttime", String.valueOf(u.balance / MINUTE_PRICE));
            case "/api/message/callsuccess": return callLock(u);
            case "/api/message/aftercalling": u.callLocked = false; return ok();
            case "/api/tmpl/list": return tmplList(u);
            case "/api/tmpl/edittmpl": return editTmpl(u, p, files.get("file"));
            case "/api/tmpl/deltmpl": return delTmpl(u, p);
            case "/api/tmpl/signlist": return signList();
            case "/api/tmpl/checktmpl": return checkTmpl(u, p);
            case "/api/order/recordlist": return chargeRecords(u, p);
            case "/api/order/alipay": return payOrder(u, p, "1", "充值");
            case "/api/order/wxpay": return payOrder(u, p, "2", "充值");
            case "/api/order/calcchargegiftfee": return giftFees();
            case "/api/order/doshare": return shareOrder(u, p);
            case "/api/order/coupon": return coupons(u, p);
            case "/api/common/getdeliveryinfo": return delivery(p);
            case "/api/common/postfeedback": return postFeedback(u, p);
            case "/api/common/activitylist": return activityList();
            case "/api/common/uploadlog": return uploadLog(files.get("file"));
            case "/api/goods/list": return goodsList();
            case "/api/goods/info": return goodsInfo(p);
            case "/api/goods/orderlist": return goodsOrders(u);
            case "/api/goods/pay": return goodsPay(u, p);
            default: return null;
        }
    }

    // ---- users ------------------------------------------------------------------------------

    private Answer login(Map<String, String> p) {
        User u = users.get(val(p, "phone"));
        if (u == null || !u.password.equals(val(p, "password"))) return err(1, "手机号或密码错误");
        String token = hex(16);
        tokens.put(token, u.phone);
        return ok().tap("accesstoken", token).tap("rongToken", "");
    }

    private Answer sendCode(Map<String, String> p, String kind) {
        String phone = val(p, "phone");
        if (!isTel(phone)) return err(1, "手机号格式不正确");
        if (!md5(phone + CHECK_CODE_SALT).equals(val(p, "checkcode"))) return err(1, "非法请求");
        if ("reg".equals(kind) && users.containsKey(phone)) return err(1, "该手机号已注册");
        if ("pwd".equals(kind) && !users.containsKey(phone)) return err(1, "该手机号未注册");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(kind + ":" + phone, code);
        System.out.println("legacy: SMS code (" + kind + ") for " + phone + ": " + code);
        return ok();
    }

    private boolean takeCode(String kind, String phone, String code) {
        String sent = codes.get(kind + ":" + phone);
        if (sent == null || !sent.equals(code)) return false;
        codes.remove(kind + ":" + phone);
        return true;
    }

    private Answer register(Map<String, String> p) {
        String phone = val(p, "phone");
        if (users.containsKey(phone)) return err(1, "该手机号已注册");
        if (val(p, "password").length() < 6) return err(1, "密码至少6位");
        if (!takeCode("reg", phone, val(p, "telcode"))) return err(1, "验证码错误");
        User u = newUser(phone, val(p, "password"));
        u.location = val(p, "prov") + val(p, "city") + val(p, "addr");
        u.giftCount = 10;
        u.coupons.add(new Coupon(String.valueOf(ids.incrementAndGet()), 5000, 50000, days(30)));
        return ok().tap("msg", "注册成功");
    }

    private User newUser(String phone, String password) {
        User u = new User(phone, password);
        users.put(phone, u);
        u.notices.add(new String[]{now(), "欢迎使用快递助手！"});
        return u;
    }

    private Answer resetPwd(Map<String, String> p) {
        String phone = val(p, "phone");
        User u = users.get(phone);
        if (u == null) return err(1, "该手机号未注册");
        if (!takeCode("pwd", phone, val(p, "telcode"))) return err(1, "验证码错误");
        if (val(p, "newpwd").length() < 6) return err(1, "密码至少6位");
        u.password = val(p, "newpwd");
        tokens.values().removeIf(phone::equals);
        return ok();
    }

    private Answer changePwd(User u, Map<String, String> p) {
        if (!u.password.equals(val(p, "oldpwd"))) return err(1, "原密码错误");
        if (val(p, "newpwd").length() < 6) return err(1, "密码至少6位");
        u.password = val(p, "newpwd");
        return ok();
    }

    private Answer scanLogin(User u, Map<String, String> p) {
        String code = val(p, "randcode");
        if (code.isEmpty()) return err(1, "二维码无效");
        scanLogins.put(code, u.phone);
        return ok();
    }

    private Answer notifications(User u, Map<String, String> p) {
        List<String[]> list = new ArrayList<>(u.notices);
        Collections.reverse(list);
        JsonArray items = new JsonArray();
        for (String[] n : page(list, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("createOn", n[0]);
            o.addProperty("content", n[1]);
            items.add(o);
        }
        return ok().tap("items", items).tap("total", list.size());
    }

    private Answer shareActivity(User u) {
        String today = now().substring(0, 10);
        if (today.equals(u.sharedOn)) return err(1, "今天已分享过");
        u.sharedOn = today;
        u.giftCount += 5;
        u.notices.add(new String[]{now(), "分享成功，赠送5条短信"});
        return ok();
    }

    private Answer version(Map<String, String> p, String base) {
        if (compareVersions(val(p, "vName"), latestVersion) >= 0) return err(1, "已是最新版本");
        return ok().tap("apkUrl", base + "/upload/courier-" + latestVersion + ".apk")
                .tap("newVersionInfo", "新版本 " + latestVersion).tap("needUpdate", 0);
    }

    /** A small zip (as an apk is) holding the version name and some random bytes standing in for code. */
    private synchronized byte[] apk() throws java.io.IOException {
        if (apk != null) return apk;
        byte[] code = new byte[12 * 1024];
        random.nextBytes(code);
        // Android installs only a package that holds an AndroidManifest.xml and carries a
        // signature, and this zip has neither, so an update downloaded from the apkUrl cannot be
        // installed the way a real app package would be.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("assets/version.txt"));
            zip.write(latestVersion.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
            zip.write(code);
        }
        return apk = out.toByteArray();
    }

    // ---- home, messages, replies --------------------------------------------------------------

    private Answer home(User u, Map<String, String> p) {
        if (!val(p, "point").isEmpty()) u.location = val(p, "prov") + val(p, "city") + val(p, "addr");
        if (!val(p, "jpushregid").isEmpty()) u.pushId = val(p, "jpushregid");
        String today = now().substring(0, 10);
        int all = 0, success = 0, failed = 0, abnormal = 0;
        for (Msg m : u.msgs) {
            if (!m.createTime.startsWith(today)) continue;
            all++;
            if ("1".equals(m.status)) success++;
            else if ("3".equals(m.status)) failed++;
            else if ("4".equals(m.status)) abnormal++;
        }
        JsonArray data = new JsonArray();
        data.add(pair("今日发送", all));
        data.add(pair("发送成功", success));
        data.add(pair("发送失败", failed));
        data.add(pair("发送异常", abnormal));
        int unread = 0;
        for (Reply r : u.replies) if ("1".equals(r.type) && "0".equals(r.status)) unread++;
        return ok().tap("money", u.balance).tap("giftcount", u.giftCount)
                .tap("leftAvailableMin", String.valueOf(u.freeMinutes))
                .tap("ad", "取件通知每条0.05元，语音通知每条0.06元").tap("data", data)
                .tap("replycount", String.valueOf(unread));
    }

    private static JsonArray pair(String label, int count) {
        JsonArray a = new JsonArray();
        a.add(label);
        a.add(count);
        return a;
    }

    private Answer messages(User u, Map<String, String> p) {
        long[] range = dateRange(val(p, "date"));
        String status = val(p, "status");
        String key = val(p, "phone");
        boolean byNum = "2".equals(val(p, "type"));
        List<Msg> found = new ArrayList<>();
        for (int i = u.msgs.size() - 1; i >= 0; i--) {
            Msg m = u.msgs.get(i);
            long t = time(m.createTime);
            if (t < range[0] || t >= range[1]) continue;
            if (!status.isEmpty() && !"0".equals(status) && !status.equals(m.status)) continue;
            if (!key.isEmpty() && !(byNum ? m.num : m.phone).contains(key)) continue;
            found.add(m);
        }
        JsonArray items = new JsonArray();
        for (Msg m : page(found, p)) items.add(m.json());
        return ok().tap("items", items).tap("total", found.size());
    }

    /** The send: mes = {"tmplId":[{"phone":..,"num":..},..],..}. Refused templates stop it all. */
    private Answer send(User u, Map<String, String> p) {
        review(u);
        JsonObject mes;
        try {
            mes = com.google.gson.JsonParser.parseString(val(p, "mes")).getAsJsonObject();
        } catch (RuntimeException e) {
            return err(1, "发送内容有误");
        }
        JsonArray invalid = new JsonArray();
        int texts = 0, voices = 0;
        for (String id : mes.keySet()) {
            Tmpl t = u.tmpls.get(id);
            if (t == null || !"2".equals(t.status)) {
                invalid.add(id + "," + (t == null ? "4" : t.status));
                continue;
            }
            int n = mes.get(id).getAsJsonArray().size();
            if (!"2".equals(t.type)) texts += n;
            if (!"1".equals(t.type)) voices += n;
        }
        if (invalid.size() > 0) {
            return ok().tap("invalidtmpl", invalid).tap("money", u.balance).tap("giftcount", u.giftCount);
        }
        if (!charge(u, texts, voices)) return err(1, "余额不足，请充值");
        for (String id : mes.keySet()) {
            Tmpl t = u.tmpls.get(id);
            for (com.google.gson.JsonElement e : mes.get(id).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                u.msgs.add(deliver(t, o.get("phone").getAsString(), o.has("num") ? o.get("num").getAsString() : ""));
            }
        }
        return ok().tap("invalidtmpl", invalid).tap("money", u.balance).tap("giftcount", u.giftCount);
    }

    /** Takes the price of texts and voice calls; false (and nothing taken) when it is not there. */
    private static boolean charge(User u, int texts, int voices) {
        int free = Math.min(texts, u.giftCount);
        long cost = (texts - free) * SMS_PRICE + voices * VOICE_PRICE;
        if (cost > u.balance) return false;
        u.giftCount -= free;
        u.balance -= cost;
        return true;
    }

    private Msg deliver(Tmpl t, String phone, String num) {
        Msg m = new Msg(String.valueOf(ids.incrementAndGet()), t.id, phone, num, now());
        String sign = t.sign == null ? "" : "【" + t.sign.name + "】";
        m.content = sign + t.content.replace("@1@", num);
        String outcome = isTel(phone) ? "1" : "3";
        m.msgStatus = "2".equals(t.type) ? "5" : outcome;
        m.voiceStatus = "1".equals(t.type) ? "5" : outcome;
        m.status = outcome;
        m.descStatus = "1".equals(outcome) ? "待接收" : "号码无效";
        return m;
    }

    private Answer resend(User u, Map<String, String> p) {
        Msg old = null;
        for (Msg m : u.msgs) if (m.id.equals(val(p, "id"))) old = m;
        if (old == null) return err(1, "记录不存在");
        Tmpl t = u.tmpls.get(old.tmplId);
        if (t == null || !"2".equals(t.status)) return err(1, "模板不可用");
        if (!charge(u, "2".equals(t.type) ? 0 : 1, "1".equals(t.type) ? 0 : 1)) return err(1, "余额不足，请充值");
        u.msgs.add(deliver(t, val(p, "phone"), p.containsKey("num") ? val(p, "num") : old.num));
        return ok();
    }

    private Answer simReply(Map<String, String> p) {
        String phone = val(p, "phone");
        for (User u : users.values()) {
            for (int i = u.msgs.size() - 1; i >= 0; i--) {
                Msg m = u.msgs.get(i);
                if (!m.phone.equals(phone)) continue;
                Reply r = new Reply(String.valueOf(ids.incrementAndGet()), m, "1", val(p, "content"), now());
                u.replies.add(r);
                return ok().tap("id", r.id);
            }
        }
        return err(1, "没有发给该号码的短信");
    }

    private Answer replies(User u, Map<String, String> p) {
        String day = val(p, "date");
        String status = val(p, "status");
        List<Reply> found = new ArrayList<>();
        for (int i = u.replies.size() - 1; i >= 0; i--) {
            Reply r = u.replies.get(i);
            if (!"1".equals(r.type) || r.deleted) continue;
            if (!day.isEmpty() && !r.createTime.startsWith(day)) continue;
            if ("1".equals(status) && !"1".equals(r.status)) continue;
            if ("2".equals(status) && !"0".equals(r.status)) continue;
            if (!val(p, "phone").isEmpty() && !r.msg.phone.contains(val(p, "phone"))) continue;
            found.add(r);
        }
        JsonArray items = new JsonArray();
        for (Reply r : page(found, p)) items.add(r.json());
        return ok().tap("items", items).tap("total", found.size());
    }

    private Reply findReply(User u, String id) {
        for (Reply r : u.replies) if (r.id.equals(id) && !r.deleted) return r;
        return null;
    }

    private Answer delReply(User u, Map<String, String> p) {
        Reply r = findReply(u, val(p, "mid"));
        if (r == null) return err(1, "记录不存在");
        r.deleted = true;
        return ok();
    }

    /** The other messages of the conversation with that phone, oldest first; marks them read. */
    private Answer replyDetail(User u, Map<String, String> p) {
        Reply first = findReply(u, val(p, "mid"));
        if (first == null) return err(1, "记录不存在");
        first.status = "1";
        JsonArray items = new JsonArray();
        for (Reply r : u.replies) {
            if (r == first || r.deleted || !r.msg.phone.equals(first.msg.phone)) continue;
            if ("1".equals(r.type)) r.status = "1";
            items.add(r.json());
        }
        return ok().tap("items", items);
    }

    private Answer reply(User u, Map<String, String> p) {
        Reply to = findReply(u, val(p, "id"));
        if (to == null) return err(1, "记录不存在");
        if (val(p, "content").isEmpty()) return err(1, "回复内容不能为空");
        if (!charge(u, 1, 0)) return err(1, "余额不足，请充值");
        u.replies.add(new Reply(String.valueOf(ids.incrementAndGet()), to.msg, "0", val(p, "content"), now()));
        to.status = "1";
        return ok();
    }

    private Answer callLock(User u) {
        if (u.callLocked) return err(1, "正在通话中");
        u.callLocked = true;
        return ok();
    }

    // ---- templates -----------------------------------------------------------------------------

    /**
     * Pending templates are reviewed: a text within the length limit (with its signature) passes,
     * a voice part needs its recording.
     */
    private void review(User u) {
        for (Tmpl t : u.tmpls.values()) {
            if (!"1".equals(t.status)) continue;
            // counted as the editors count: content less 3 plus the signature, 60 at most with the number
            int length = t.content.length() - 3 + (t.sign == null ? 0 : t.sign.name.length());
            int max = t.content.contains("@1@") ? 60 : MAX_TMPL_LENGTH;
            boolean text = "2".equals(t.type) || (!t.content.trim().isEmpty() && length <= max);
            boolean voice = "1".equals(t.type) || voices.containsKey(t.id);
            t.status = text && voice ? "2" : "3";
            u.templatesVersion++;
        }
    }

    private Answer tmplList(User u) {
        JsonArray items = new JsonArray();
        int order = 0;
        for (Tmpl t : u.tmpls.values()) {
            if ("4".equals(t.status)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("content", t.content);
            o.addProperty("id", t.id);
            o.addProperty("name", t.name);
            o.addProperty("status", t.status);
            o.addProperty("order", String.valueOf(++order));
            o.addProperty("type", t.type);
            o.addProperty("signid", t.sign == null ? 0 : t.sign.id);
            o.addProperty("signname", t.sign == null ? "" : t.sign.name);
            items.add(o);
        }
        review(u);
        return ok().tap("items", items).tap("templatesVersion", String.valueOf(u.templatesVersion));
    }

    private Sign sign(String id) {
        for (Sign s : signs) if (String.valueOf(s.id).equals(id)) return s;
        return null;
    }

    /** Creates (no id) or edits a template; a voice template (type 2, 3) may bring its recording. */
    private Answer editTmpl(User u, Map<String, String> p, byte[] file) {
        String id = val(p, "id");
        String type = p.containsKey("type") ? val(p, "type") : "1";
        if (val(p, "name").isEmpty()) return err(1, "模板名称不能为空");
        if (!"2".equals(type) && val(p, "content").isEmpty()) return err(1, "模板内容不能为空");
        Sign s = sign(val(p, "signid"));
        if (s == null && !"2".equals(type)) return err(1, "请选择签名");
        Tmpl t;
        if (id.isEmpty() || "null".equals(id)) {
            if (!"1".equals(type) && file == null) return err(1, "请录制语音");
            t = new Tmpl(String.valueOf(ids.incrementAndGet()), val(p, "name"), type, val(p, "content"), s);
            u.tmpls.put(t.id, t);
        } else {
            t = u.tmpls.get(id);
            if (t == null || "4".equals(t.status)) return err(1, "模板不存在");
            t.name = val(p, "name");
            t.content = val(p, "content");
            t.sign = s;
            t.type = type;
            t.status = "1";
        }
        if (file != null) voices.put(t.id, file);
        u.templatesVersion++;
        return ok().tap("templatesVersion", String.valueOf(u.templatesVersion)).tap("tid", t.id);
    }

    private Answer delTmpl(User u, Map<String, String> p) {
        Tmpl t = u.tmpls.get(val(p, "id"));
        if (t == null || "4".equals(t.status)) return err(1, "模板不存在");
        t.status = "4";
        u.templatesVersion++;
        return ok().tap("templatesVersion", String.valueOf(u.templatesVersion));
    }

    private Answer checkTmpl(User u, Map<String, String> p) {
        review(u);
        Tmpl t = u.tmpls.get(val(p, "id"));
        if (t == null || "4".equals(t.status)) return err(1, "模板已被删除");
        if ("1".equals(t.status)) return err(1, "模板待审核");
        if ("3".equals(t.status)) return err(1, "模板不可用");
        return ok();
    }

    private Answer signList() {
        JsonArray items = new JsonArray();
        JsonArray types = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (Sign s : signs) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("name", s.name);
            o.addProperty("type", s.type);
            items.add(o);
            if (!seen.contains(s.type)) {
                seen.add(s.type);
                types.add(s.type);
            }
        }
        return ok().tap("items", items).tap("types", types);
    }

    // ---- money ---------------------------------------------------------------------------------

    private Answer chargeRecords(User u, Map<String, String> p) {
        List<String[]> list = new ArrayList<>(u.charges);
        Collections.reverse(list);
        JsonArray items = new JsonArray();
        for (String[] c : page(list, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("money", c[0]);
            o.addProperty("createTime", c[1]);
            o.addProperty("type", c[2]);
            items.add(o);
        }
        return ok().tap("items", items).tap("total", list.size()).tap("money", u.balance).tap("giftcount", u.giftCount);
    }

    private static final long[][] GIFTS = {{1000000, 200000}, {500000, 75000}, {300000, 30000}, {100000, 5000}, {50000, 0}};

    private Answer giftFees() {
        JsonObject items = new JsonObject();
        for (long[] g : GIFTS) items.addProperty(String.valueOf(g[0]), g[1]);
        return ok().tap("items", items);
    }

    /** An order to pay (method 1 Alipay, 2 WeChat); it stays unpaid: no payment reaches here. */
    private Answer payOrder(User u, Map<String, String> p, String method, String subject) {
        long money;
        try {
            money = Long.parseLong(val(p, "money"));
        } catch (NumberFormatException e) {
            return err(1, "金额有误");
        }
        if (money <= 0) return err(1, "金额有误");
        Coupon coupon = null;
        if (!val(p, "qid").isEmpty()) {
            for (Coupon c : u.coupons) if (c.id.equals(val(p, "qid"))) coupon = c;
            if (coupon == null || coupon.status != 1 || money < coupon.quota) return err(1, "优惠券不可用");
        }
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + hex(3);
        long pay = money - (coupon == null ? 0 : coupon.money);
        u.orders.put(orderNo, new Order(orderNo, money, pay, method));
        u.orders.get(orderNo).coupon = coupon;
        if ("1".equals(method)) {
            // Alipay's app payment takes an order string signed with the merchant's RSA key, which
            // Alipay checks; here app_id is the fixed "courier" and sign is only an MD5 of the
            // order number and the amount, so the string has Alipay's parameter names but Alipay
            // would not accept it.
            String data = "app_id=courier&method=alipay.trade.app.pay&out_trade_no=" + orderNo
                    + "&total_amount=" + String.format(Locale.ROOT, "%.2f", pay / 1000.0) + "&subject=" + subject
                    + "&sign=" + md5(orderNo + pay);
            return ok().tap("data", data).tap("orderno", orderNo);
        }
        JsonObject data = new JsonObject();
        String nonce = hex(8);
        String stamp = String.valueOf(System.currentTimeMillis() / 1000);
        // In WeChat Pay, appid and partnerid are IDs the merchant registers, prepayid is issued by
        // WeChat's unified order call, and sign is an MD5 over the sorted parameters plus the
        // merchant's key; here all of them are made locally (the fixed "courier", "wx" plus the
        // order number, an MD5 of order number, nonce and time with no key), so the WeChat client
        // would refuse the request.
        data.addProperty("appid", "courier");
        data.addProperty("noncestr", nonce);
        data.addProperty("package", "Sign=WXPay");
        data.addProperty("partnerid", "courier");
        data.addProperty("prepayid", "wx" + orderNo);
        data.addProperty("timestamp", stamp);
        data.addProperty("sign", md5(orderNo + nonce + stamp).toUpperCase(Locale.ROOT));
        return ok().tap("orderno", orderNo).tap("data", data);
    }

    private Answer shareOrder(User u, Map<String, String> p) {
        Order o = u.orders.get(val(p, "orderno"));
        if (o == null || !o.paid) return err(1, "订单未支付");
        if (o.shared) return err(1, "已分享过");
        o.shared = true;
        u.balance += shareGift(o.money);
        return ok();
    }

    /** The gift for sharing a paid top-up, in thousandths: a rate by tier of the whole yuan paid. */
    private static long shareGift(long money) {
        double rate = money >= 1000000 ? 0.833 : money >= 500000 ? 0.75 : money >= 300000 ? 0.4166
                : money >= 50000 ? 0.1785 : 0;
        return Math.round(money / 1000 * rate * 1000);
    }

    private Answer coupons(User u, Map<String, String> p) {
        JsonArray items = new JsonArray();
        String today = now().substring(0, 10);
        for (Coupon c : u.coupons) if (c.status == 1 && c.expiredDate.compareTo(today) < 0) c.status = 3;
        for (Coupon c : page(u.coupons, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("expiredDate", c.expiredDate);
            o.addProperty("id", c.id);
            o.addProperty("money", c.money);
            o.addProperty("status", c.status);
            o.addProperty("quota", c.quota);
            items.add(o);
        }
        return ok().tap("items", items).tap("total", u.coupons.size());
    }

    // ---- common ---------------------------------------------------------------------------------

    private Answer delivery(Map<String, String> p) {
        List<String[]> steps = tracking.get(val(p, "nu"));
        if (steps == null || steps.isEmpty()) return err(1, "暂无物流信息");
        JsonArray items = new JsonArray();
        for (int i = steps.size() - 1; i >= 0; i--) {
            JsonObject o = new JsonObject();
            o.addProperty("context", steps.get(i)[0]);
            o.addProperty("time", steps.get(i)[1]);
            items.add(o);
        }
        return ok().tap("items", items);
    }

    private Answer simTrack(Map<String, String> p) {
        if (val(p, "nu").isEmpty() || val(p, "context").isEmpty()) return err(1, "缺少单号或内容");
        tracking.computeIfAbsent(val(p, "nu"), k -> new ArrayList<>()).add(new String[]{val(p, "context"), now()});
        return ok();
    }

    private Answer postFeedback(User u, Map<String, String> p) {
        if (val(p, "content").trim().isEmpty()) return err(1, "反馈内容不能为空");
        feedback.add(new String[]{u.phone, val(p, "content"), now()});
        return ok();
    }

    private Answer activityList() {
        JsonArray items = new JsonArray();
        for (String[] a : promotions) {
            JsonObject o = new JsonObject();
            o.addProperty("title", a[0]);
            o.addProperty("url", a[1]);
            o.addProperty("img", a[2]);
            items.add(o);
        }
        return ok().tap("items", items);
    }

    private Answer uploadLog(byte[] file) {
        if (file == null) return err(1, "没有文件");
        logs.add(file);
        return ok();
    }

    private Answer goodsList() {
        JsonArray items = new JsonArray();
        for (Goods g : goods) items.add(g.json(false));
        return ok().tap("items", items);
    }

    private Goods goods(String id) {
        for (Goods g : goods) if (String.valueOf(g.id).equals(id)) return g;
        return null;
    }

    private Answer goodsInfo(Map<String, String> p) {
        Goods g = goods(val(p, "id"));
        if (g == null) return err(1, "商品不存在");
        Answer a = ok();
        for (Map.Entry<String, com.google.gson.JsonElement> e : g.json(true).entrySet()) a.tap(e.getKey(), e.getValue());
        return a;
    }

    private Answer goodsOrders(User u) {
        JsonArray items = new JsonArray();
        for (GoodsOrder o : u.goodsOrders) {
            if (!o.order.paid) continue;
            JsonObject j = new JsonObject();
            j.addProperty("orderno", o.order.no);
            j.addProperty("createOn", o.createOn);
            j.addProperty("money", o.order.money);
            j.addProperty("status", o.status);
            items.add(j);
        }
        return ok().tap("items", items);
    }

    private Answer goodsPay(User u, Map<String, String> p) {
        Goods g = goods(val(p, "goodsID"));
        int num;
        try {
            num = Integer.parseInt(val(p, "num"));
        } catch (NumberFormatException e) {
            return err(1, "数量有误");
        }
        if (g == null) return err(1, "商品不存在");
        if (num <= 0 || num > g.stock) return err(1, "库存不足");
        if (val(p, "address").isEmpty() || val(p, "contactPhone").isEmpty()) return err(1, "请填写收货信息");
        Map<String, String> order = new HashMap<>(p);
        order.put("money", String.valueOf(g.price * num));
        order.remove("qid");
        Answer answer = payOrder(u, order, "2".equals(val(p, "paymethod")) ? "2" : "1", g.name);
        if (answer.get("errcode").getAsInt() == 0) {
            GoodsOrder o = new GoodsOrder(u.orders.get(answer.get("orderno").getAsString()), now());
            u.goodsOrders.add(o);
        }
        return answer;
    }

    // ---- helpers --------------------------------------------------------------------------------

    private User userOf(String token) {
        String phone = token == null ? null : tokens.get(token);
        return phone == null ? null : users.get(phone);
    }

    private static String val(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int index;
        try {
            index = Math.max(1, Integer.parseInt(val(p, "pageindex")));
        } catch (NumberFormatException e) {
            index = 1;
        }
        int from = Math.min(all.size(), (index - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** date 1 today, 2 three days, 3 a week, 4 this month, 5 last month: [from, to) in ms. */
    private static long[] dateRange(String date) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long end = Long.MAX_VALUE;
        switch (date) {
            case "2": c.add(Calendar.DAY_OF_MONTH, -2); break;
            case "3": c.add(Calendar.DAY_OF_MONTH, -6); break;
            case "4": c.set(Calendar.DAY_OF_MONTH, 1); break;
            case "5":
                c.set(Calendar.DAY_OF_MONTH, 1);
                end = c.getTimeInMillis();
                c.add(Calendar.MONTH, -1);
                break;
            default: break;
        }
        return new long[]{c.getTimeInMillis(), end};
    }

    private static long time(String stamp) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(stamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String days(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    private static boolean isTel(String phone) {
        return phone != null && phone.matches("^1[34578][0-9]{9}$");
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer ok() {
        return new Answer().tap("errcode", 0).tap("errmsg", "");
    }

    private static Answer err(int code, String msg) {
        return new Answer().tap("errcode", code).tap("errmsg", msg);
    }

    /** The picture of a goods item (ID.png, ID_1.png, ID_2.png): a plain placeholder of one solid colour each. */
    private synchronized BackendServer.Reply goodsPicture(String path) throws java.io.IOException {
        int id = Integer.parseInt(path.replaceAll("\\D*(\\d+).*", "$1"));
        for (Goods g : goods) {
            if (g.id != id) continue;
            // the cover grey, the detail pictures (ID_1, ID_2) tinted apart
            return picture(path.endsWith("_1.png") ? 0xC8D8E8 : path.endsWith("_2.png") ? 0xE8D8C8 : 0xDDDDDD);
        }
        return notFound(path);
    }

    /** A plain placeholder picture of one solid colour. */
    private static BackendServer.Reply picture(int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage picture =
                new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D canvas = picture.createGraphics();
        canvas.setColor(new java.awt.Color(rgb));
        canvas.fillRect(0, 0, 400, 300);
        canvas.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", out);
        return new BackendServer.Reply(200, "image/png", out.toByteArray());
    }

    private static BackendServer.Reply notFound(String path) {
        return new BackendServer.Reply(404, "text/plain", ("no such call " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static final Map<String, String[]> PAGES = new HashMap<>();

    static {
        PAGES.put("contact", new String[]{"联系我们", "客服电话：400-000-0000（工作日 9:00-18:00）"});
        PAGES.put("help", new String[]{"使用帮助", "录入取件人手机号，选择模板后发送，即可通知取件。"});
        PAGES.put("desc", new String[]{"资费说明", "短信每条0.05元，语音每条0.06元，网络电话每分钟0.08元。"});
        PAGES.put("tip", new String[]{"用户协议", "使用本服务即表示同意遵守相关法律法规，不发送违规内容。"});
        PAGES.put("question", new String[]{"常见问题", "发送失败的号码不扣费。"});
    }

    private static BackendServer.Reply page(String name) {
        String[] page = PAGES.get(name);
        if (page == null) return notFound(name);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h3>"
                + page[0] + "</h3><p>" + page[1] + "</p></body></html>";
        return new BackendServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** multipart/form-data: text parts into params, file parts into files. */
    static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) files.put(name, data);
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** An answer's JSON object, built by chained tap calls. */
    private static final class Answer {
        private final JsonObject o = new JsonObject();

        Answer tap(String name, String value) {
            o.addProperty(name, value);
            return this;
        }

        Answer tap(String name, Number value) {
            o.addProperty(name, value);
            return this;
        }

        Answer tap(String name, com.google.gson.JsonElement value) {
            o.add(name, value);
            return this;
        }

        com.google.gson.JsonElement get(String name) {
            return o.get(name);
        }

        @Override
        public String toString() {
            return o.toString();
        }
    }

    private static final class User {
        final String phone;
        String password;
        long balance;
        int giftCount;
        /** Free call minutes besides the balance (none is given here). */
        int freeMinutes;
        int templatesVersion;
        boolean callLocked;
        String location = "";
        String pushId = "";
        String sharedOn = "";
        final Map<String, Tmpl> tmpls = new LinkedHashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        final List<Reply> replies = new ArrayList<>();
        final List<String[]> charges = new ArrayList<>();
        final Map<String, Order> orders = new LinkedHashMap<>();
        final List<String[]> notices = new ArrayList<>();
        final List<Coupon> coupons = new ArrayList<>();
        final List<GoodsOrder> goodsOrders = new ArrayList<>();

        User(String phone, String password) {
            this.phone = phone;
            this.password = password;
        }
    }

    private static final class Sign {
        final int id;
        final String name;
        final String type;

        Sign(int id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    private static final class Tmpl {
        final String id;
        String name;
        String type;
        String content;
        Sign sign;
        String status = "1";

        Tmpl(String id, String name, String type, String content, Sign sign) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.content = content;
            this.sign = sign;
        }
    }

    private static final class Msg {
        final String id;
        final String tmplId;
        final String phone;
        final String num;
        final String createTime;
        String content;
        String status;
        String msgStatus;
        String voiceStatus;
        String descStatus;

        Msg(String id, String tmplId, String phone, String num, String createTime) {
            this.id = id;
            this.tmplId = tmplId;
            this.phone = phone;
            this.num = num;
            this.createTime = createTime;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("conntent", content);
            o.addProperty("createTime", createTime);
            o.addProperty("descStatus", descStatus);
            o.addProperty("num", num);
            o.addProperty("phone", phone);
            o.addProperty("status", status);
            o.addProperty("id", id);
            o.addProperty("msgStatus", msgStatus);
            o.addProperty("voiceStatus", voiceStatus);
            o.addProperty("tmplID", tmplId);
            return o;
        }
    }

    private static final class Reply {
        final String id;
        final Msg msg;
        /** "1" from the customer, "0" the courier's answer. */
        final String type;
        final String content;
        final String createTime;
        /** "1" read, "0" unread (a courier's own answer is read). */
        String status;
        boolean deleted;

        Reply(String id, Msg msg, String type, String content, String createTime) {
            this.id = id;
            this.msg = msg;
            this.type = type;
            this.content = content;
            this.createTime = createTime;
            this.status = "1".equals(type) ? "0" : "1";
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("phone", msg.phone);
            o.addProperty("type", type);
            o.addProperty("id", id);
            o.addProperty("num", msg.num);
            o.addProperty("replycontent", content);
            o.addProperty("content", content);
            o.addProperty("createTime", createTime);
            o.addProperty("status", status);
            return o;
        }
    }

    private static final class Order {
        final String no;
        final long money;
        final long pay;
        final String method;
        boolean paid;
        boolean shared;
        Coupon coupon;

        Order(String no, long money, long pay, String method) {
            this.no = no;
            this.money = money;
            this.pay = pay;
            this.method = method;
        }
    }

    private static final class Coupon {
        final String id;
        final int money;
        final int quota;
        final String expiredDate;
        int status = 1;

        Coupon(String id, int money, int quota, String expiredDate) {
            this.id = id;
            this.money = money;
            this.quota = quota;
            this.expiredDate = expiredDate;
        }
    }

    private static final class Goods {
        final int id;
        final String name;
        final String remark;
        int stock;
        final long price;

        Goods(int id, String name, String remark, int stock, long price) {
            this.id = id;
            this.name = name;
            this.remark = remark;
            this.stock = stock;
            this.price = price;
        }

        JsonObject json(boolean detail) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("remark", remark);
            o.addProperty("stock", stock);
            o.addProperty("pic", "/upload/goods/" + id + ".png");
            o.addProperty("realPrice", price);
            if (detail) {
                o.addProperty("use", "快递网点日常使用");
                o.addProperty("advantage", remark);
                JsonArray covers = new JsonArray();
                covers.add("/upload/goods/" + id + ".png");
                o.add("covers", covers);
                JsonArray details = new JsonArray();
                details.add("/upload/goods/" + id + "_1.png");
                details.add("/upload/goods/" + id + "_2.png");
                o.add("detailImgs", details);
            }
            return o;
        }
    }

    private static final class GoodsOrder {
        final Order order;
        final String createOn;
        /** 1 to be shipped, 2 shipped, 3 signed for. */
        int status = 1;

        GoodsOrder(Order order, String createOn) {
            this.order = order;
            this.createOn = createOn;
        }
    }
}

/*
 * Part of the backend stand-in (see BackendServer): the Kotlin app's calls (NetManager's two
 * services), replacing the app's own backend, with an in-memory store. Paths, under /app/ (= the
 * setting courier.baseUrl). Requests are JSON bodies; every answer is the envelope
 * {"status":1|0,"errorCode":N,"errorMsg":"...","result":...} (status 1 is success; errorCode 401:
 * missing or stale token, 30005: SMS balance too low). All calls but the four user/ ones before
 * login need the header "token" that login returns.
 *
 *   user/smsCaptcha   {mobile, type: register|forgetPwd}  issues a 6-digit code, printed to stdout
 *   user/register     {mobile, smsCaptcha, password, confirmPassword}   (passwords are MD5 hex)
 *   user/forgetPwd    {mobile, smsCaptcha, password, confirmPassword}
 *   user/login        {mobile, password}                  -> {mobile, username, token}
 *   user/update       {userName} | {oldPassword, newPassword, confirmPassword}   -> true
 *   template/list, template/default, template/byIds {templateIds}, template/signList,
 *   template/setDefault {templateId}, template/edit {operation: create|modify|del, template}
 *                     new and changed templates wait for review (status 0) for
 *                     backend.app.reviewDelayMs (3000) and then become usable (1), or unusable (-1)
 *                     when they hold a link
 *   sms/send          {infoList: [{receiverPhone, shelfNumber, templateId}]}  a record per number; a
 *                     bad number fails, and so does one the carrier rejects (setting
 *                     backend.app.rejectedNumbers, "phone,..."); each sent message costs
 *                     length/70+1 from the balance
 *   sms/resend        {resendInfoList: [{recordId, receiverPhone?, shelfNumber?, templateId?}]}
 *   sms/record/list   {fromDateTime, toDateTime, pageIndex, pageSize, status, searchValue}
 *   sms/statistics    today's sendCount, successCount, failedCount
 *   account/remains   the SMS balance;  account/trace {startDate, endDate, pageIndex}: consumption
 *   setting/get, setting/update {buttonVoice, scanVoice}
 *   bundle/list {pageNumber};  charge/create {bundleId, payWay: ALIONLINE|WXONLINE} -> an unpaid order
 *   charge/list {startDate, endDate, pageNumber} | {orderId}
 *
 * Billing is a stand-in that never pays: orders stay unpaid. Only tests mark an order paid, through
 * payOrder. A new account's balance is backend.app.initialBalance (0).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class AppApi implements BackendServer.Handler {

    static final String PREFIX = "/app/";

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.)");
    private static final String LABEL_NUMBER = "${goodsNumber}";
    private static final String LABEL_PHONE = "${phone}";
    private static final long SYSTEM_ID = 99999L;
    private static final int TEMPLATE_MAX_LENGTH = 120;
    private static final int TEMPLATE_TITLE_MAX_LENGTH = 8;
    private static final int USER_NAME_MAX_LENGTH = 8;
    private static final int SMS_UNIT_LENGTH = 70;
    private static final int PAGE_SIZE = 20;
    private static final long CAPTCHA_LIFE_MS = 5 * 60 * 1000L;

    /** Every store made, so that a test can reach the one its server holds (see payOrder). */
    private static final List<AppApi> STORES = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final long reviewDelayMs = Long.getLong("backend.app.reviewDelayMs", 3000L);
    private final int initialBalance = Integer.getInteger("backend.app.initialBalance", 0);
    private final List<String> rejected = Arrays.asList(System.getProperty("backend.app.rejectedNumbers", "").split(","));

    // ---- the store (guarded by this) ----
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private final List<Template> templates = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Consumption> consumptions = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();
    private long nextUserId = 1;
    private long nextTemplateId = 1;
    private long nextRecordId = 1;
    private long nextOrderNo = 1;

    public AppApi() {
        // the system template every account sees (userId 99999: nobody may edit it)
        Template system = new Template();
        system.templateId = SYSTEM_ID;
        system.userId = SYSTEM_ID;
        system.title = "系统模板";
        system.sign = "蜂达达";
        system.content = "您的快递已到，请凭编号" + LABEL_NUMBER + "取件，如有疑问请联系" + LABEL_PHONE;
        system.type = "system";
        system.status = 1;
        system.version = 1;
        system.createTime = now();
        templates.add(system);
        // the SMS bundles on sale
        addBundle(200, "10.00", "12.00", "", "立即购买");
        addBundle(1000, "45.00", "60.00", "推荐", "立即购买");
        addBundle(5000, "200.00", "300.00", "优惠", "立即购买");
        STORES.add(this);
    }

    private void addBundle(int smsNum, String price, String originalPrice, String tag, String slogan) {
        Bundle b = new Bundle();
        b.id = bundles.size() + 1;
        b.smsNum = smsNum;
        b.currentPrice = price;
        b.originalPrice = originalPrice;
        b.tag = tag;
        b.slogan = slogan;
        bundles.add(b);
    }

    /**
     * For tests only (billing never pays by itself): marks the unpaid order orderId paid and credits
     * its SMS to the account. Returns false when no store holds such an unpaid order.
     */
    public static boolean payOrder(String orderId) {
        for (AppApi api : STORES) {
            synchronized (api) {
                for (Order o : api.orders) {
                    if (o.orderId.equals(orderId) && o.status == 0) {
                        o.status = 1;
                        o.account.balance += o.smsNum;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public BackendServer.Reply handle(BackendServer.Request request) {
        if (!request.path.startsWith(PREFIX)) return null;
        String call = request.path.substring(PREFIX.length());
        JsonObject body = parse(request);
        synchronized (this) {
            switch (call) {
                case "user/smsCaptcha": return smsCaptcha(body);
                case "user/register": return register(body);
                case "user/forgetPwd": return forgetPwd(body);
                case "user/login": return login(body);
                default: break;
            }
            Account account = byToken.get(request.header("token"));
            if (account == null) return fail(401, "登录已失效，请重新登录");
            switch (call) {
                case "user/update": return userUpdate(account, body);
                case "template/list": return templateList(account);
                case "template/default": return defaultTemplate(account);
                case "template/byIds": return templatesById(account, body);
                case "template/signList": return ok(gson.toJsonTree(account.signs));
                case "template/setDefault": return setDefault(account, body);
                case "template/edit": return editTemplate(account, body);
                case "sms/send": return send(account, body);
                case "sms/resend": return resend(account, body);
                case "sms/record/list": return recordList(account, body);
                case "sms/statistics": return statistics(account);
                case "account/remains": return ok(gson.toJsonTree(account.balance));
                case "account/trace": return accountTrace(account, body);
                case "setting/get": return ok(settings(account));
                case "setting/update": return settingUpdate(account, body);
                case "bundle/list": return bundleList(body);
                case "charge/create": return createOrder(account, body);
                case "charge/list": return orderList(account, body);
                default: return null;
            }
        }
    }

    // ---- users ----

    private BackendServer.Reply smsCaptcha(JsonObject body) {
        String mobile = str(body, "mobile");
        String type = str(body, "type");
        if (!MOBILE.matcher(mobile).matches()) return fail(10003, "手机号格式不正确");
        if ("register".equals(type)) {
            if (accounts.containsKey(mobile)) return fail(10004, "该手机号已注册");
        } else if ("forgetPwd".equals(type)) {
            if (!accounts.containsKey(mobile)) return fail(10001, "账号不存在");
        } else {
            return fail(10005, "不支持的验证码类型");
        }
        Captcha captcha = new Captcha();
        captcha.code = String.format("%06d", random.nextInt(1000000));
        captcha.expires = System.currentTimeMillis() + CAPTCHA_LIFE_MS;
        captchas.put(type + ":" + mobile, captcha);
        System.out.println("backend/app: SMS code for " + mobile + " (" + type + "): " + captcha.code);
        return ok(gson.toJsonTree(true));
    }

    /** Checks and uses up the code issued to mobile for type; null when right, else the failure. */
    private BackendServer.Reply useCaptcha(String type, String mobile, String code) {
        Captcha captcha = captchas.get(type + ":" + mobile);
        if (captcha == null || captcha.expires < System.currentTimeMillis() || !captcha.code.equals(code)) {
            return fail(10006, "验证码错误或已过期");
        }
        captchas.remove(type + ":" + mobile);
        return null;
    }

    private BackendServer.Reply register(JsonObject body) {
        String mobile = str(body, "mobile");
        if (!MOBILE.matcher(mobile).matches()) return fail(10003, "手机号格式不正确");
        if (accounts.containsKey(mobile)) return fail(10004, "该手机号已注册");
        BackendServer.Reply bad = checkNewPassword(str(body, "password"), str(body, "confirmPassword"));
        if (bad != null) return bad;
        bad = useCaptcha("register", mobile, str(body, "smsCaptcha"));
        if (bad != null) return bad;
        Account a = new Account();
        a.id = nextUserId++;
        a.mobile = mobile;
        a.username = "用户" + mobile.substring(7);
        a.password = str(body, "password");
        a.balance = initialBalance;
        a.signs.add("蜂达达");
        a.signs.add("快递驿站");
        accounts.put(mobile, a);
        return ok(gson.toJsonTree(true));
    }

    private BackendServer.Reply forgetPwd(JsonObject body) {
        String mobile = str(body, "mobile");
        Account a = accounts.get(mobile);
        if (a == null) return fail(10001, "账号不存在");
        BackendServer.Reply bad = checkNewPassword(str(body, "password"), str(body, "confirmPassword"));
        if (bad != null) return bad;
        bad = useCaptcha("forgetPwd", mobile, str(body, "smsCaptcha"));
        if (bad != null) return bad;
        a.password = str(body, "password");
        logout(a);
        return ok(gson.toJsonTree(true));
    }

    private BackendServer.Reply checkNewPassword(String password, String confirm) {
        if (password.isEmpty()) return fail(10007, "请输入密码");
        if (!password.equals(confirm)) return fail(10008, "两次密码输入不一致");
        return null;
    }

    private BackendServer.Reply login(JsonObject body) {
        Account a = accounts.get(str(body, "mobile"));
        if (a == null) return fail(10001, "账号不存在");
        if (!a.password.equals(str(body, "password"))) return fail(10002, "密码错误");
        logout(a);
        a.token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(a.token, a);
        JsonObject user = new JsonObject();
        user.addProperty("mobile", a.mobile);
        user.addProperty("username", a.username);
        user.addProperty("token", a.token);
        return ok(user);
    }

    private void logout(Account a) {
        if (a.token != null) byToken.remove(a.token);
        a.token = null;
    }

    private BackendServer.Reply userUpdate(Account a, JsonObject body) {
        if (body.has("userName") && !body.get("userName").isJsonNull()) {
            String name = str(body, "userName").trim();
            if (name.isEmpty()) return fail(10010, "昵称不能为空");
            if (name.length() > USER_NAME_MAX_LENGTH) return fail(10011, "昵称不能超过" + USER_NAME_MAX_LENGTH + "个字");
            a.username = name;
            return ok(gson.toJsonTree(true));
        }
        if (!a.password.equals(str(body, "oldPassword"))) return fail(10002, "原密码错误");
        BackendServer.Reply bad = checkNewPassword(str(body, "newPassword"), str(body, "confirmPassword"));
        if (bad != null) return bad;
        a.password = str(body, "newPassword");
        logout(a);
        return ok(gson.toJsonTree(true));
    }

    // ---- templates ----

    /** Finishes the review of templates that have waited long enough. */
    private void review() {
        long now = System.currentTimeMillis();
        for (Template t : templates) {
            if (t.status == 0 && now - t.submitted >= reviewDelayMs) {
                if (LINK.matcher(t.content).find()) {
                    t.status = -1;
                    t.failReason = "模板内容不能包含链接";
                } else {
                    t.status = 1;
                    t.failReason = "";
                }
            }
        }
    }

    private List<Template> visible(Account a) {
        review();
        List<Template> list = new ArrayList<>();
        for (Template t : templates) {
            if (t.userId == SYSTEM_ID || t.userId == a.id) list.add(t);
        }
        return list;
    }

    private Template find(Account a, long id) {
        for (Template t : visible(a)) {
            if (t.templateId == id) return t;
        }
        return null;
    }

    private JsonObject json(Account a, Template t) {
        JsonObject o = new JsonObject();
        o.addProperty("templateId", t.templateId);
        o.addProperty("title", t.title);
        o.addProperty("sign", t.sign);
        o.addProperty("content", t.content);
        o.addProperty("type", t.type);
        o.addProperty("createTime", t.createTime);
        o.addProperty("failReason", t.failReason);
        o.addProperty("isDefault", t.templateId == a.defaultTemplateId ? 1 : 0);
        o.addProperty("status", t.status);
        o.addProperty("userId", t.userId);
        o.addProperty("version", t.version);
        return o;
    }

    private BackendServer.Reply templateList(Account a) {
        JsonArray list = new JsonArray();
        List<Template> all = visible(a);
        for (Template t : all) list.add(json(a, t));
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", 1);
        page.addProperty("pageSize", all.size());
        page.addProperty("totalNum", all.size());
        page.addProperty("totalPage", 1);
        page.add("list", list);
        return ok(page);
    }

    private BackendServer.Reply defaultTemplate(Account a) {
        Template t = find(a, a.defaultTemplateId);
        return ok(t == null ? null : json(a, t));
    }

    private BackendServer.Reply templatesById(Account a, JsonObject body) {
        JsonArray list = new JsonArray();
        JsonElement ids = body.get("templateIds");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                Template t = find(a, id.getAsLong());
                if (t != null) list.add(json(a, t));
            }
        }
        return ok(list);
    }

    private BackendServer.Reply setDefault(Account a, JsonObject body) {
        Template t = find(a, lng(body, "templateId"));
        if (t == null) return fail(20001, "模板不存在");
        if (t.status != 1) return fail(20002, "模板不可用，不能设为默认");
        a.defaultTemplateId = t.templateId;
        return ok(gson.toJsonTree("ok"));
    }

    /** The counted length of a template as the app counts it: labels 7 and 11, sign plus 2. */
    static int templateLength(String content, String sign) {
        int length = content.length();
        length += count(content, LABEL_NUMBER) * (7 - LABEL_NUMBER.length());
        length += count(content, LABEL_PHONE) * (11 - LABEL_PHONE.length());
        if (!sign.isEmpty()) length += sign.length() + 2;
        return length;
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) n++;
        return n;
    }

    private BackendServer.Reply editTemplate(Account a, JsonObject body) {
        String operation = str(body, "operation");
        JsonObject item = body.has("template") && body.get("template").isJsonObject()
                ? body.getAsJsonObject("template") : new JsonObject();
        if ("del".equals(operation)) {
            Template t = find(a, lng(item, "templateId"));
            if (t == null || t.userId != a.id) return editResult(0, "模板不存在或不可删除");
            templates.remove(t);
            if (a.defaultTemplateId == t.templateId) a.defaultTemplateId = 0;
            return editResult(1, "");
        }
        if (!"create".equals(operation) && !"modify".equals(operation)) return fail(20003, "不支持的操作");
        String title = str(item, "title").trim();
        String sign = str(item, "sign");
        String content = str(item, "content");
        if (title.isEmpty()) return editResult(0, "请输入模板名称");
        if (title.length() > TEMPLATE_TITLE_MAX_LENGTH) return editResult(0, "模板名称不能超过" + TEMPLATE_TITLE_MAX_LENGTH + "个字");
        if (!a.signs.contains(sign)) return editResult(0, "请选择短信签名");
        if (content.trim().isEmpty()) return editResult(0, "请输入模板内容");
        if (templateLength(content, sign) > TEMPLATE_MAX_LENGTH) return editResult(0, "模板内容超出" + TEMPLATE_MAX_LENGTH + "字");
        Template t;
        if ("create".equals(operation)) {
            t = new Template();
            t.templateId = nextTemplateId++;
            t.userId = a.id;
            t.type = "custom";
            t.createTime = now();
            templates.add(t);
        } else {
            t = find(a, lng(item, "templateId"));
            if (t == null || t.userId != a.id) return editResult(0, "模板不存在或不可修改");
            if (t.status == 0) return editResult(0, "待审模板不能修改");
        }
        t.title = title;
        t.sign = sign;
        t.content = content;
        t.status = 0;
        t.failReason = "";
        t.version++;
        t.submitted = System.currentTimeMillis();
        return editResult(1, "");
    }

    private BackendServer.Reply editResult(int status, String reason) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("reason", reason);
        return ok(r);
    }

    // ---- SMS ----

    /** Sends (or sends again) into record r; returns the SMS charged. */
    private int deliver(Account a, Record r, Template t) {
        String text = t.content.replace(LABEL_NUMBER, r.shelfNumber).replace(LABEL_PHONE, a.mobile);
        r.content = "【" + t.sign + "】" + text;
        r.templateId = t.templateId;
        r.templateName = t.title;
        r.sendDate = System.currentTimeMillis();
        String failure = failure(r.phoneNumber);
        if (failure != null) {
            r.status = "fail";
            r.failInfo = failure;
            r.smsCount = 0;
            return 0;
        }
        r.status = "success";
        r.failInfo = "";
        r.smsCount = r.content.length() / SMS_UNIT_LENGTH + 1;
        return r.smsCount;
    }

    private int cost(Account a, String phone, String shelf, Template t) {
        String text = "【" + t.sign + "】" + t.content.replace(LABEL_NUMBER, shelf).replace(LABEL_PHONE, a.mobile);
        return failure(phone) == null ? text.length() / SMS_UNIT_LENGTH + 1 : 0;
    }

    /** Why an SMS to phone fails (a bad number, or one the carrier rejects), or null when it is delivered. */
    private String failure(String phone) {
        if (!MOBILE.matcher(phone).matches()) return "号码格式错误";
        return rejected.contains(phone) ? "运营商拒收" : null;
    }

    /** The template a send names (0: the default); null when it is missing or not usable. */
    private Template usable(Account a, long id) {
        Template t = find(a, id == 0 ? a.defaultTemplateId : id);
        return t != null && t.status == 1 ? t : null;
    }

    private BackendServer.Reply send(Account a, JsonObject body) {
        JsonArray list = array(body, "infoList");
        if (list.size() == 0) return fail(30001, "请添加收件人");
        List<Template> chosen = new ArrayList<>();
        int total = 0;
        for (JsonElement e : list) {
            JsonObject item = e.getAsJsonObject();
            Template t = usable(a, lng(item, "templateId"));
            if (t == null) return fail(30002, "短信模板不可用");
            chosen.add(t);
            total += cost(a, str(item, "receiverPhone"), str(item, "shelfNumber"), t);
        }
        if (total > a.balance) return fail(30005, "短信余额不足，请充值");
        int charged = 0;
        int failed = 0;
        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            Record r = new Record();
            r.id = nextRecordId++;
            r.account = a;
            r.phoneNumber = str(item, "receiverPhone").trim();
            r.shelfNumber = str(item, "shelfNumber");
            int c = deliver(a, r, chosen.get(i));
            if (c == 0) failed++;
            charged += c;
            records.add(r);
        }
        charge(a, charged);
        return ok(gson.toJsonTree("成功" + (list.size() - failed) + "条，失败" + failed + "条"));
    }

    private BackendServer.Reply resend(Account a, JsonObject body) {
        JsonArray list = array(body, "resendInfoList");
        if (list.size() == 0) return fail(30001, "请选择要重发的短信");
        List<Record> targets = new ArrayList<>();
        List<Template> chosen = new ArrayList<>();
        int total = 0;
        for (JsonElement e : list) {
            JsonObject item = e.getAsJsonObject();
            Record r = null;
            for (Record x : records) {
                if (x.account == a && x.id == lng(item, "recordId")) r = x;
            }
            if (r == null) return fail(30003, "短信记录不存在");
            if (!"fail".equals(r.status)) return fail(30004, "只能重发发送失败的短信");
            Template t = usable(a, item.has("templateId") && !item.get("templateId").isJsonNull()
                    ? lng(item, "templateId") : r.templateId);
            if (t == null) return fail(30002, "短信模板不可用");
            targets.add(r);
            chosen.add(t);
            String phone = item.has("receiverPhone") && !item.get("receiverPhone").isJsonNull()
                    ? str(item, "receiverPhone") : r.phoneNumber;
            String shelf = item.has("shelfNumber") && !item.get("shelfNumber").isJsonNull()
                    ? str(item, "shelfNumber") : r.shelfNumber;
            total += cost(a, phone, shelf, t);
        }
        if (total > a.balance) return fail(30005, "短信余额不足，请充值");
        int charged = 0;
        int failed = 0;
        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            Record r = targets.get(i);
            if (item.has("receiverPhone") && !item.get("receiverPhone").isJsonNull()) r.phoneNumber = str(item, "receiverPhone").trim();
            if (item.has("shelfNumber") && !item.get("shelfNumber").isJsonNull()) r.shelfNumber = str(item, "shelfNumber");
            int c = deliver(a, r, chosen.get(i));
            if (c == 0) failed++;
            charged += c;
        }
        charge(a, charged);
        return ok(gson.toJsonTree("成功" + (list.size() - failed) + "条，失败" + failed + "条"));
    }

    private void charge(Account a, int sms) {
        if (sms == 0) return;
        a.balance -= sms;
        Consumption c = new Consumption();
        c.account = a;
        c.time = System.currentTimeMillis();
        c.cost = sms;
        consumptions.add(c);
    }

    private BackendServer.Reply recordList(Account a, JsonObject body) {
        Long from = optLong(body, "fromDateTime");
        Long to = optLong(body, "toDateTime");
        String status = body.has("status") && !body.get("status").isJsonNull() ? str(body, "status") : "";
        String search = body.has("searchValue") && !body.get("searchValue").isJsonNull() ? str(body, "searchValue").trim() : "";
        List<Record> found = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            Record r = records.get(i);
            if (r.account != a) continue;
            if (from != null && r.sendDate < from) continue;
            if (to != null && r.sendDate > to) continue;
            if (!status.isEmpty() && !status.equals(r.status)) continue;
            if (!search.isEmpty() && !r.phoneNumber.contains(search) && !r.shelfNumber.contains(search)) continue;
            found.add(r);
        }
        found.sort((x, y) -> Long.compare(y.sendDate, x.sendDate));
        int pageSize = body.has("pageSize") && !body.get("pageSize").isJsonNull() ? Math.max(1, (int) lng(body, "pageSize")) : PAGE_SIZE;
        int pageIndex = body.has("pageIndex") && !body.get("pageIndex").isJsonNull() ? Math.max(1, (int) lng(body, "pageIndex")) : 1;
        JsonArray list = new JsonArray();
        for (int i = (pageIndex - 1) * pageSize; i < Math.min(found.size(), pageIndex * pageSize); i++) {
            Record r = found.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("phoneNumber", r.phoneNumber);
            o.addProperty("shelfNumber", r.shelfNumber);
            o.addProperty("content", r.content);
            o.addProperty("status", r.status);
            o.addProperty("failInfo", r.failInfo);
            o.addProperty("smsCount", r.smsCount);
            o.addProperty("sendDate", r.sendDate);
            o.addProperty("templateId", r.templateId);
            o.addProperty("templateName", r.templateName);
            list.add(o);
        }
        JsonObject page = new JsonObject();
        page.add("smsRecordList", list);
        page.addProperty("itemCount", found.size());
        page.addProperty("pageIndex", pageIndex);
        page.addProperty("pageCount", (found.size() + pageSize - 1) / pageSize);
        return ok(page);
    }

    private BackendServer.Reply statistics(Account a) {
        long start = startOfToday();
        int sent = 0;
        int success = 0;
        int failed = 0;
        for (Record r : records) {
            if (r.account != a || r.sendDate < start) continue;
            sent++;
            if ("success".equals(r.status)) success++;
            if ("fail".equals(r.status)) failed++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("sendCount", sent);
        o.addProperty("successCount", success);
        o.addProperty("failedCount", failed);
        return ok(o);
    }

    private BackendServer.Reply accountTrace(Account a, JsonObject body) {
        Long from = optLong(body, "startDate");
        Long to = optLong(body, "endDate");
        List<Consumption> found = new ArrayList<>();
        int sms = 0;
        for (int i = consumptions.size() - 1; i >= 0; i--) {
            Consumption c = consumptions.get(i);
            if (c.account != a || (from != null && c.time < from) || (to != null && c.time > to)) continue;
            found.add(c);
            sms += c.cost;
        }
        int page = body.has("pageIndex") && !body.get("pageIndex").isJsonNull() ? Math.max(1, (int) lng(body, "pageIndex")) : 1;
        JsonArray list = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("cost", found.get(i).cost);
            o.addProperty("dateTime", format.format(new Date(found.get(i).time)));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("detailList", list);
        o.addProperty("recordCount", found.size());
        o.addProperty("smsSendCount", sms);
        return ok(o);
    }

    // ---- settings ----

    private JsonObject settings(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("buttonVoice", a.buttonVoice);
        o.addProperty("scanVoice", a.scanVoice);
        return o;
    }

    private BackendServer.Reply settingUpdate(Account a, JsonObject body) {
        if (body.has("buttonVoice") && !body.get("buttonVoice").isJsonNull()) a.buttonVoice = body.get("buttonVoice").getAsBoolean();
        if (body.has("scanVoice") && !body.get("scanVoice").isJsonNull()) a.scanVoice = body.get("scanVoice").getAsBoolean();
        return ok(gson.toJsonTree(true));
    }

    // ---- bundles and charge orders ----

    private BackendServer.Reply bundleList(JsonObject body) {
        int page = body.has("pageNumber") && !body.get("pageNumber").isJsonNull() ? Math.max(1, (int) lng(body, "pageNumber")) : 1;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(bundles.size(), page * PAGE_SIZE); i++) {
            list.add(gson.toJsonTree(bundles.get(i)));
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return ok(o);
    }

    private BackendServer.Reply createOrder(Account a, JsonObject body) {
        Bundle bundle = null;
        for (Bundle b : bundles) {
            if (b.id == lng(body, "bundleId")) bundle = b;
        }
        if (bundle == null) return fail(40001, "套餐不存在");
        String payWay = str(body, "payWay");
        if (!"ALIONLINE".equals(payWay) && !"WXONLINE".equals(payWay)) return fail(40002, "不支持的支付方式");
        Order o = new Order();
        o.account = a;
        o.orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", nextOrderNo++);
        o.createTime = System.currentTimeMillis();
        o.payWay = payWay;
        o.price = Double.parseDouble(bundle.currentPrice);
        o.smsNum = bundle.smsNum;
        orders.add(o);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String payStr;
        if ("ALIONLINE".equals(payWay)) {
            payStr = "out_trade_no=" + o.orderId + "&total_amount=" + bundle.currentPrice + "&subject=短信" + bundle.smsNum + "条";
        } else {
            payStr = "appid=YOUR_WX_APP_ID&partnerid=stand-in&prepayid=" + o.orderId + "&package=Sign=WXPay&noncestr="
                    + nonce + "&timestamp=" + o.createTime / 1000;
            payStr += "&sign=" + md5(payStr);
        }
        JsonObject r = new JsonObject();
        r.addProperty("orderId", o.orderId);
        r.addProperty("payStr", payStr);
        return ok(r);
    }

    private BackendServer.Reply orderList(Account a, JsonObject body) {
        String orderId = body.has("orderId") && !body.get("orderId").isJsonNull() ? str(body, "orderId") : "";
        Long from = optLong(body, "startDate");
        Long to = optLong(body, "endDate");
        List<Order> found = new ArrayList<>();
        double paid = 0;
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.account != a) continue;
            if (!orderId.isEmpty()) {
                if (!orderId.equals(o.orderId)) continue;
            } else if ((from != null && o.createTime < from) || (to != null && o.createTime > to)) {
                continue;
            }
            found.add(o);
            if (o.status == 1) paid += o.price;
        }
        int page = body.has("pageNumber") && !body.get("pageNumber").isJsonNull() ? Math.max(1, (int) lng(body, "pageNumber")) : 1;
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            Order o = found.get(i);
            JsonObject j = new JsonObject();
            j.addProperty("orderId", o.orderId);
            j.addProperty("createTime", o.createTime);
            j.addProperty("payWay", o.payWay);
            j.addProperty("price", o.price);
            j.addProperty("smsNum", o.smsNum);
            j.addProperty("status", o.status);
            list.add(j);
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        r.addProperty("sumPrice", Math.round(paid * 100) / 100.0);
        r.addProperty("totalNum", found.size());
        return ok(r);
    }

    // ---- helpers ----

    private BackendServer.Reply ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("errorCode", 0);
        o.addProperty("errorMsg", "");
        if (result != null) o.add("result", result);
        return BackendServer.Reply.json(gson.toJson(o));
    }

    private BackendServer.Reply fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("errorCode", code);
        o.addProperty("errorMsg", message);
        return BackendServer.Reply.json(gson.toJson(o));
    }

    private static JsonObject parse(BackendServer.Request request) {
        String text = request.bodyText().trim();
        if (text.startsWith("{")) {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not JSON: treated as empty
            }
        }
        JsonObject o = new JsonObject();
        request.params.forEach(o::addProperty);
        return o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long lng(JsonObject o, String name) {
        Long v = optLong(o, name);
        return v == null ? 0 : v;
    }

    private static Long optLong(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return null;
        try {
            return e.getAsLong();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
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

    private static final class Account {
        long id;
        String mobile;
        String username;
        String password;
        String token;
        int balance;
        long defaultTemplateId;
        boolean buttonVoice = true;
        boolean scanVoice = true;
        final List<String> signs = new ArrayList<>();
    }

    private static final class Captcha {
        String code;
        long expires;
    }

    private static final class Template {
        long templateId;
        long userId;
        String title = "";
        String sign = "";
        String content = "";
        String type = "";
        String createTime = "";
        String failReason = "";
        int status;
        int version;
        long submitted;
    }

    private static final class Record {
        long id;
        Account account;
        String phoneNumber = "";
        String shelfNumber = "";
        String content = "";
        String status = "";
        String failInfo = "";
        int smsCount;
        long sendDate;
        long templateId;
        String templateName = "";
    }

    private static final class Consumption {
        Account account;
        long time;
        int cost;
    }

    private static final class Bundle {
        int id;
        int smsNum;
        String currentPrice;
        String originalPrice;
        String tag;
        String slogan;
    }

    private static final class Order {
        Account account;
        String orderId;
        long createTime;
        String payWay;
        double price;
        int smsNum;
        int status;
    }
}

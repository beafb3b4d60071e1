/*
 * Part of the backend stand-in (see BackendServer): the VoIP SDK's account servers, replacing the
 * SDK maker's servers, with an in-memory store. Paths, under /voip/ (= the setting voip.baseUrl,
 * which takes the place of the scheme and host of the SDK's addresses). Answers are
 * {"result_code":2000,"result":{...}} on success, else another result_code and a "reason".
 *
 *   auth/send_verification  {phone}   issues a 6-digit code for the phone, printed to stdout as
 *                                     "voip: verification code for <phone>: <code>"
 *   auth/login     {phone, verify_code, appkey}  the code must be the phone's latest (used once);
 *                  -> {secret, account_name, auth_token} (4104 on a wrong code); the client
 *                  sends the token back as the cookie "auth_token=<token>"
 *   auth/activate  {activate_type, appkey, channel_code}  a device activation: an anonymous
 *                  {auth_token} (4102 without an app key)
 *   voip/account?auth_token=<token value>   -> {balance}: the account's minutes (4103 unknown)
 *   voip/p2p_recharge  {account_name, appkey, channel_code, order_number, reward, timestamp, sign}
 *                  with the Cookie auth_token of that account: raises its minutes by reward
 *                  (an order number counts once) -> {balance}
 *   sms/getremain?phone=   -> {remain}: codes the phone may still ask for today
 *
 * A new account starts with backend.voip.initialMinutes (0) minutes.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class VoipApi implements BackendServer.Handler {

    static final String PREFIX = "/voip/";
    private static final int SMS_PER_DAY = 10;

    private static final class Account {
        final String phone;
        final String secret = UUID.randomUUID().toString().replace("-", "");
        long minutes = Long.getLong("backend.voip.initialMinutes", 0L);

        Account(String phone) {
            this.phone = phone;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> codesSent = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Set<String> anonymousTokens = new HashSet<>();
    private final Set<String> orders = new HashSet<>();

    @Override
    public synchronized BackendServer.Reply handle(BackendServer.Request request) {
        if (!request.path.startsWith(PREFIX)) {
            return null;
        }
        String call = request.path.substring(PREFIX.length());
        switch (call) {
            case "auth/send_verification":
                return sendVerification(body(request));
            case "auth/login":
                return login(body(request));
            case "auth/activate":
                return activate(body(request));
            case "voip/account":
                return account(request.param("auth_token"));
            case "voip/p2p_recharge":
                return recharge(body(request), cookieToken(request.header("cookie")));
            case "sms/getremain":
                return smsRemain(request.param("phone"));
            default:
                return new BackendServer.Reply(404, "text/plain", ("no such call " + request.path).getBytes());
        }
    }

    private static JsonObject body(BackendServer.Request request) {
        String text = request.bodyText();
        if (text.trim().isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static BackendServer.Reply ok(JsonObject result) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", 2000);
        o.add("result", result);
        return BackendServer.Reply.json(o.toString());
    }

    private static BackendServer.Reply fail(int code, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        o.addProperty("reason", reason);
        return BackendServer.Reply.json(o.toString());
    }

    private static String cookieToken(String cookie) {
        if (cookie == null) {
            return "";
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("auth_token=")) {
                return p.substring("auth_token=".length());
            }
        }
        return "";
    }

    private static boolean isPhone(String phone) {
        return phone.matches("\\+?\\d{5,15}");
    }

    private BackendServer.Reply sendVerification(JsonObject req) {
        String phone = str(req, "phone");
        if (!isPhone(phone)) {
            return fail(4101, "phone format error");
        }
        int sent = codesSent.getOrDefault(phone, 0);
        if (sent >= SMS_PER_DAY) {
            return fail(4100, "service over limit");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        codesSent.put(phone, sent + 1);
        System.out.println("voip: verification code for " + phone + ": " + code);
        return ok(new JsonObject());
    }

    private BackendServer.Reply login(JsonObject req) {
        String phone = str(req, "phone");
        String code = str(req, "verify_code");
        String expected = codes.get(phone);
        if (expected == null || !expected.equals(code)) {
            return fail(4104, "validate code invalid");
        }
        codes.remove(phone);
        Account acc = accounts.get(phone);
        if (acc == null) {
            acc = new Account(phone);
            accounts.put(phone, acc);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, acc);
        JsonObject r = new JsonObject();
        r.addProperty("secret", acc.secret);
        r.addProperty("account_name", phone);
        r.addProperty("auth_token", token);
        return ok(r);
    }

    private BackendServer.Reply activate(JsonObject req) {
        if (str(req, "appkey").isEmpty()) {
            return fail(4102, "input insufficient");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        anonymousTokens.add(token);
        JsonObject r = new JsonObject();
        r.addProperty("activate_type", str(req, "activate_type"));
        r.addProperty("auth_token", token);
        return ok(r);
    }

    private BackendServer.Reply account(String token) {
        Account acc = token == null ? null : tokens.get(token);
        if (acc == null) {
            return fail(4103, "data not found");
        }
        JsonObject r = new JsonObject();
        r.addProperty("balance", acc.minutes);
        return ok(r);
    }

    private BackendServer.Reply recharge(JsonObject req, String token) {
        Account acc = tokens.get(token);
        String name = str(req, "account_name");
        if (acc == null || !acc.phone.equals(name) && !acc.phone.equals("+86" + name)) {
            return fail(4103, "data not found");
        }
        if (str(req, "sign").isEmpty() || str(req, "order_number").isEmpty()) {
            return fail(4102, "input insufficient");
        }
        long reward;
        try {
            reward = Long.parseLong(str(req, "reward"));
        } catch (NumberFormatException e) {
            return fail(4102, "bad reward");
        }
        if (reward <= 0) {
            return fail(4102, "bad reward");
        }
        if (orders.add(str(req, "order_number"))) {
            acc.minutes += reward;
        }
        JsonObject r = new JsonObject();
        r.addProperty("balance", acc.minutes);
        return ok(r);
    }

    private BackendServer.Reply smsRemain(String phone) {
        JsonObject r = new JsonObject();
        r.addProperty("remain", SMS_PER_DAY - codesSent.getOrDefault(phone == null ? "" : phone, 0));
        return ok(r);
    }
}

// Stands in for the app's backend server: accounts, SMS codes, sessions, profile, head images,
// comments and feedback, VIP orders (which stay unpaid), points and tasks, update check and pages.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the account side of the backend. One instance is built by register, which hangs every
 * endpoint on the server, and keeps all state in memory: users with several lookup indexes, SMS
 * codes, OAuth states, sessions, comments, feedback, orders and uploaded head images. Nothing here
 * is written to disk, so all of it is gone on restart. Fixed lists (tasks, provinces, promotions,
 * VIP packages) come from account-data.json.
 */
final class AccountApi {
    /**
     * 5 minutes is 300,000 ms. sendSMSCode reads the backend.smsLifetimeMs property in place of
     * this value when it is set.
     */
    static final long SMS_LIFETIME_MS = 5 * 60 * 1000L;
    /**
     * Wrong guesses allowed per code: checkCode drops the code on the fifth wrong guess.
     */
    static final int SMS_TRIES = 5;
    /**
     * 30 minutes is 1,800,000 ms. After that, statusCode reports an order as closed ("4").
     */
    static final long ORDER_LIFETIME_MS = 30 * 60 * 1000L;
    static final String APK_NAME = "app.apk";

    private final BackendServer server;
    /**
     * Parsed once in the constructor and only read afterwards. Handlers that hand parts of it out
     * clone them first, so the shared copy is not altered.
     */
    private final JSONObject data;
    /**
     * The primary store, keyed by userId. It is a LinkedHashMap, so users stay in creation order.
     * The by* maps below are secondary indexes into it and must be kept in step when a user is
     * added or merged away.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Filled only by setPhone. A user without a phone (WeChat or Weibo only) has no entry here.
     */
    private final Map<String, User> byPhone = new HashMap<>();
    private final Map<String, User> byWx = new HashMap<>();
    private final Map<String, User> byWb = new HashMap<>();
    /**
     * Maps each user's specInviteCode to the user. newUser relies on it to keep invite codes
     * unique.
     */
    private final Map<String, User> byInvite = new HashMap<>();
    /**
     * At most one pending code per phone: a new sendSMSCode replaces the old one, and a successful
     * checkCode removes it.
     */
    private final Map<String, Sms> smsCodes = new HashMap<>();
    /**
     * States handed out by getcode. thirdPartyLogin accepts only a state found in this set.
     */
    private final Set<String> oauthStates = new HashSet<>();
    /**
     * The latest login per userId; a new login overwrites the entry. Only bindPhone looks it up.
     */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /**
     * Keyed by GOODS_CODE. Each list is in posting order, and getDisscussContent reverses a copy
     * to show newest first.
     */
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /**
     * Uploaded head images keyed by their served path "head/<userId>_<n>.jpg", as stored in
     * User.head.
     */
    private final Map<String, byte[]> heads = new HashMap<>();
    /**
     * Counters for ids. They only grow, so an id is never handed out twice, even after its user or
     * comment is removed.
     */
    private int nextUser = 100001;
    private int nextComment = 1;
    private int nextOrder = 1;
    private int nextHead = 1;

    /**
     * An account row. Every String field starts as "" except userId, createTime, statusTime and
     * specInviteCode, which newUser fills, so most code can call isEmpty without a null check.
     */
    static final class User {
        String userId, phoneNo = "", pwdSalt = "", pwdHash = "", nickname = "", gender = "0", birthDay = "", age = "";
        String city = "", province = "", country = "", head = "", createTime, specInviteCode, invitedBy = "";
        String wxOpenId = "", wbUid = "", adsSwtch = "1", pushSwtch = "1", mbox = "", acptAddr = "", acptPersnName = "";
        String acptPersnContactPhone = "", zipCode = "", statusTime;
        /** VIP until this time ("yyyy-MM-dd HH:mm:ss"); only a paid order would set it, and none is paid here. */
        String vipFinishTime = "";
        int points;
        /**
         * Finished-task counts keyed "type|yyyy-MM-dd". Because the key includes the date, each
         * day starts at zero; keys from earlier days stay in the map.
         */
        final Map<String, Integer> taskCounts = new HashMap<>();
        /**
         * Entries are "yyyy-MM-dd|collectId". observe uses Set.add's false result to award a read
         * only once per work per day.
         */
        final Set<String> readToday = new HashSet<>();

        /**
         * Plain string comparison works because both sides have the fixed-width "yyyy-MM-dd
         * HH:mm:ss" form, so lexical order is time order. The default "" sorts below any time, so
         * a new user is never VIP.
         */
        boolean vip() {
            return vipFinishTime.compareTo(now()) > 0;
        }

        /**
         * Builds the profile in the shape the app reads, in insertion order. Password salt and
         * hash, points and VIP time are left out. isSecondCert and userStatus are fixed values.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject(true);
            o.put("acptAddr", acptAddr);
            o.put("acptPersnContactPhone", acptPersnContactPhone);
            o.put("acptPersnName", acptPersnName);
            o.put("adsSwtch", adsSwtch);
            o.put("age", age);
            o.put("birthDay", birthDay);
            o.put("city", city);
            o.put("country", country);
            o.put("createTime", createTime);
            // dealTime and statusTime both carry statusTime, which registration, profile and
            // password changes set to now().
            o.put("dealTime", statusTime);
            o.put("gender", gender);
            o.put("head", head);
            o.put("isSecondCert", "0");
            o.put("mblogAcct", wbUid);
            o.put("mbox", mbox);
            o.put("mmsgAcct", wxOpenId);
            o.put("nickname", nickname);
            o.put("phoneNo", phoneNo);
            o.put("province", province);
            o.put("pushSwtch", pushSwtch);
            // Prefers the WeChat openid and falls back to the Weibo uid. It is "" when neither is
            // set.
            o.put("sourceAppUserId", wxOpenId.isEmpty() ? wbUid : wxOpenId);
            o.put("specInviteCode", specInviteCode);
            o.put("statusTime", statusTime);
            o.put("userId", userId);
            o.put("userStatus", "1");
            o.put("zipCode", zipCode);
            return o;
        }
    }

    /**
     * A pending code: the 6-digit code, the msgid the client must echo if it sends one, the expiry
     * in epoch ms, and the wrong-guess count.
     */
    static final class Sms {
        String code, msgid;
        long expires;
        int tries;
    }

    /**
     * A VIP order. It only ever has the statuses derived by statusCode. prepayTime stays "" until
     * prepay runs, and created (epoch ms) sets when the order closes.
     */
    static final class Order {
        String ordersId, userId, servId, servType, payType, money, nonce, createTime, prepayTime = "";
        boolean integralExchange;
        long created;
    }

    /**
     * Throws if account-data.json cannot be parsed, so registration fails rather than running
     * without the task and package lists.
     */
    private AccountApi(BackendServer server) {
        this.server = server;
        this.data = JSON.parseObject(BackendServer.readData("account-data.json"));
    }

    /**
     * observe is handed to the server as a listener on calls, and isVip is exposed as the server's
     * vipUser check. Both lock this instance, just as the routes do.
     */
    static void register(BackendServer s) {
        AccountApi a = new AccountApi(s);
        a.routes();
        s.observe(a::observe);
        s.vipUser = a::isVip;
    }

    /**
     * Every endpoint runs while holding this instance's lock. This is what lets the plain HashMaps
     * and counters be shared by concurrent requests. Any new route must go through on, or lock the
     * same way.
     */
    private void on(String name, Endpoint e) {
        server.handle(name, c -> {
            synchronized (AccountApi.this) {
                e.handle(c);
            }
        });
    }

    /**
     * Several names share one handler. The aliOrderStatus, wxOrderStatus and queryOrderStatus
     * routes all use orderStatus, and handleOrder and queryPayResult share handleOrder. The
     * wxLogin/wbLogin and aliPrepay/wxPrepay pairs differ only in the kind or pay type passed.
     */
    private void routes() {
        on("getSecretCode", this::getSecretCode);
        on("checkVersion", this::checkVersion);
        on("sendSMSCode", this::sendSMSCode);
        on("checkSms", this::checkSms);
        on("isRegistered", this::isRegistered);
        on("userRegister", this::userRegister);
        on("codeLogin", this::codeLogin);
        on("secretLogin", this::secretLogin);
        on("getcode", this::getcode);
        on("wxLogin", c -> thirdPartyLogin(c, "wx"));
        on("wbLogin", c -> thirdPartyLogin(c, "wb"));
        on("bindPhone", this::bindPhone);
        on("updateUserPwdBySms", this::updateUserPwdBySms);
        on("getUserInfo", this::getUserInfo);
        on("updateUserInfo", this::updateUserInfo);
        on("uploadHeadImg", this::uploadHeadImg);
        on("head", this::headImage);
        on("getCitysCode", this::getCitysCode);
        on("switchFunc", this::switchFunc);
        on("getSalesPromotions", this::getSalesPromotions);
        on("getDisscussContent", this::getDisscussContent);
        on("newDiscuss", this::newDiscuss);
        on("getFeedbackResult", this::getFeedbackResult);
        on("getVipUserInfo", this::getVipUserInfo);
        on("getVipPackages", this::getVipPackages);
        on("createOrder", this::createOrder);
        on("queryOrder", this::queryOrder);
        on("aliPrepay", c -> prepay(c, "alipay"));
        on("wxPrepay", c -> prepay(c, "wxpay"));
        on("aliOrderStatus", this::orderStatus);
        on("wxOrderStatus", this::orderStatus);
        on("queryOrderStatus", this::orderStatus);
        on("handleOrder", this::handleOrder);
        on("queryPayResult", this::handleOrder);
        on("getIntegral", this::getIntegral);
        on("getTaskList", this::getTaskList);
        on("signIn", this::signIn);
        on("functionIntro", this::functionIntro);
        on(APK_NAME, this::apk);
        // A prefix route, because the invite path carries the code after "invite". It cannot use
        // on, so it takes the same lock itself.
        server.handlePrefix("invite", c -> {
            synchronized (AccountApi.this) {
                invite(c);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private static String now() {
        // A new SimpleDateFormat on every call, because the class is not thread-safe. now is also
        // called from User.vip, which can run without this class's lock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Reads a request field as trimmed text. A missing key gives "", so the handlers test isEmpty
     * and never null.
     */
    private static String s(JSONObject o, String key) {
        String v = o.getString(key);
        return v == null ? "" : v.trim();
    }

    /**
     * Exactly 11 digits with a leading 1. For example, "13800001234" passes, while
     * "+8613800001234" and a 10-digit number fail.
     */
    private static boolean isPhone(String p) {
        return p.matches("1\\d{10}");
    }

    /**
     * SHA-256 of salt followed by pwd, as 64 lowercase hex characters. An empty salt gives the
     * plain hash of pwd, which is how prepay builds its sign.
     */
    private static String hash(String salt, String pwd) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + pwd).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Takes alternating key and value arguments, so it needs an even count with String keys. For
     * example, obj("a", 1, "b", "x") gives {"a":1,"b":"x"}. An odd count throws
     * ArrayIndexOutOfBoundsException. The ordered JSONObject keeps the keys in the order given.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Draws a fresh salt on every call, so setting the same password again still stores a
     * different hash.
     */
    private void setPassword(User u, String pwd) throws Exception {
        u.pwdSalt = Crypto.random(8);
        u.pwdHash = hash(u.pwdSalt, pwd);
    }

    /**
     * Registers the user in users and byInvite at once. Callers only add the phone or third-party
     * id and the profile fields.
     */
    private User newUser() {
        User u = new User();
        u.userId = String.valueOf(nextUser++);
        u.createTime = now();
        u.statusTime = u.createTime;
        // Draws again until the upper-cased code is unused, so byInvite never maps one code to two
        // users.
        do {
            u.specInviteCode = Crypto.random(6).toUpperCase();
        } while (byInvite.containsKey(u.specInviteCode));
        users.put(u.userId, u);
        byInvite.put(u.specInviteCode, u);
        return u;
    }

    /**
     * Only adds the phone to the index. It never removes an older entry, and the callers only use
     * it on a user whose phone is "".
     */
    private void setPhone(User u, String phone) {
        u.phoneNo = phone;
        byPhone.put(phone, u);
    }

    /** The user named by the request's userId (or USER_ID); answers 20104 (log in) and returns null when unknown. */
    private User user(Call c) {
        String id = s(c.req, "userId");
        if (id.isEmpty()) {
            id = s(c.req, "USER_ID");
        }
        // When this returns null, the 20104 answer has already been given, so every caller must
        // return at once without answering again.
        User u = users.get(id);
        if (u == null) {
            c.fail("20104", "请先登录");
        }
        return u;
    }

    /**
     * Records the login, replacing any earlier entry for this user. It does not answer the call.
     */
    private void session(Call c, User u, String how) {
        String tmnlId = s(c.req, "tmnlId");
        sessions.put(u.userId, obj("userId", u.userId, "tmnlId", tmnlId, "how", how, "loginTime", now()));
        server.log("session: user " + u.userId + " logged in by " + how + " on terminal " + tmnlId);
    }

    /** Checks an SMS code sent to phone; returns an error text or null (and then uses the code up). */
    private String checkCode(String phone, String code, String msgid) {
        // The checks run in this order: missing, expired, stale msgid, wrong code. Only a wrong
        // code counts as a try. An expired code is removed, so the next attempt gets "请先获取验证码".
        Sms sms = smsCodes.get(phone);
        if (sms == null) {
            return "请先获取验证码";
        }
        if (System.currentTimeMillis() > sms.expires) {
            smsCodes.remove(phone);
            return "验证码已过期，请重新获取";
        }
        // An empty msgid skips this check. A msgid from an earlier send is refused without using
        // up a try.
        if (!msgid.isEmpty() && !msgid.equals(sms.msgid)) {
            return "验证码已失效，请使用最新收到的验证码";
        }
        if (!sms.code.equals(code)) {
            // With SMS_TRIES 5, wrong guesses one to four answer "验证码错误". The fifth wrong guess
            // removes the code, so a new code must be sent.
            if (++sms.tries >= SMS_TRIES) {
                smsCodes.remove(phone);
                return "验证码错误次数过多，请重新获取";
            }
            return "验证码错误";
        }
        smsCodes.remove(phone);
        return null;
    }

    /**
     * Throws IllegalStateException when account-data.json has no task of this type. The exception
     * leaves the handler that called award.
     */
    private JSONObject task(String type) {
        for (Object t : data.getJSONArray("tasks")) {
            if (type.equals(((JSONObject) t).getString("TASK_TYPE"))) {
                return (JSONObject) t;
            }
        }
        throw new IllegalStateException("no task " + type);
    }

    private int doneToday(User u, String type) {
        Integer n = u.taskCounts.get(type + "|" + today());
        return n == null ? 0 : n;
    }

    /** Counts a finished task for today and adds its points, up to the task's daily limit; returns the points. */
    private int award(User u, String type) {
        // Example: a task with GET_CNT_LIMIT "3" and PERCALL_INTEGRAL_VAL "5". The first three
        // awards of a day add 5 points each and return 5. The fourth returns 0 and changes
        // nothing.
        JSONObject t = task(type);
        int limit = Integer.parseInt(t.getString("GET_CNT_LIMIT"));
        int done = doneToday(u, type);
        if (done >= limit) {
            return 0;
        }
        int val = Integer.parseInt(t.getString("PERCALL_INTEGRAL_VAL"));
        u.taskCounts.put(type + "|" + today(), done + 1);
        u.points += val;
        server.log("points: user " + u.userId + " +" + val + " for " + type + " (now " + u.points + ")");
        return val;
    }

    /** Opening a work (isStoreScan type "1") by a logged-in user counts as reading it, once per work a day. */
    private void observe(String name, Call c) {
        // Runs for every call the server reports. It acts only on an isStoreScan with type "1"
        // that was answered with status 200.
        if (!"isStoreScan".equals(name) || !"1".equals(s(c.req, "type")) || c.status != 200) {
            return;
        }
        synchronized (this) {
            User u = users.get(s(c.req, "userId"));
            String work = s(c.req, "collectId");
            // Needs a known userId and a non-empty collectId. A second open of the same work on
            // the same day adds nothing to readToday, so there is no award. Opens of other works
            // are still capped by the read task's daily limit.
            if (u != null && !work.isEmpty() && u.readToday.add(today() + "|" + work)) {
                award(u, "read");
            }
        }
    }

    // ---------------------------------------------------------------- start-up and update

    private void getSecretCode(Call c) {
        // Each call makes a new key and registers it with the server. invite later passes the
        // server's key snapshot to Crypto.decryptText.
        String key = Crypto.newKey();
        server.addKey(key);
        server.log("request key handed out to terminal " + s(c.req, "tmnlId"));
        c.ok(obj("key", key));
    }

    /**
     * Compares version strings field by field, padding the shorter one with zeros. For example,
     * "1.2.10" against "1.2.9" gives 1, and "1.0" against "1" gives 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String n) {
        // Keeps only the leading digits. "10" gives 10, "3beta" gives 3, "12a3" gives 12, and
        // "beta" or "" gives 0.
        String d = n.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    /** Newest version: property backend.newestVersion (default 1.0); older than backend.minVersion (default 0) = forced update. */
    private void checkVersion(Call c) {
        String newest = System.getProperty("backend.newestVersion", "1.0");
        String min = System.getProperty("backend.minVersion", "0");
        String version = s(c.req, "version");
        String result, msg;
        // "newest" is tested first. For example, with newest "1.0" and min "0", version "0.9"
        // gives notnewest and "1.0" gives newest. It is "unavailable" only when the version is
        // below both.
        if (compareVersions(version, newest) >= 0) {
            result = "newest";
            msg = "已是最新版本";
        } else if (compareVersions(version, min) < 0) {
            result = "unavailable";
            msg = "当前版本已停用，请更新后使用";
        } else {
            result = "notnewest";
            msg = "发现新版本";
        }
        // newestVersionId drops every non-digit, so "1.2.3" becomes "123". downloadUrl points at
        // the apk route of this server.
        c.ok(obj("rspdesc", msg, "verifyResult", result, "verifyMsg", msg,
                "newestVersionId", newest.replaceAll("\\D", ""), "newestVersion", newest,
                "updateContent", System.getProperty("backend.updateContent", "1. 修复已知问题\n2. 提升使用体验"),
                "downloadUrl", c.server().url() + APK_NAME));
    }

    private void apk(Call c) throws Exception {
        // Builds a small zip in memory holding only README.txt, which names the newest version. It
        // is served with the APK content type.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("README.txt"));
        zip.write(("Update package served by the stand-in backend server, newest version "
                + System.getProperty("backend.newestVersion", "1.0") + ".\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        c.bytes(out.toByteArray(), "application/vnd.android.package-archive");
    }

    // ---------------------------------------------------------------- SMS, registration, login

    /** A code lives SMS_LIFETIME_MS, or property backend.smsLifetimeMs (read when the code is sent). */
    private void sendSMSCode(Call c) {
        String phone = s(c.req, "telnum");
        if (!isPhone(phone)) {
            c.fail("1001", "手机号格式不正确");
            return;
        }
        Sms sms = new Sms();
        // Zero-padded to six digits, so a draw of 4271 gives "004271".
        sms.code = String.format("%06d", Crypto.RANDOM.nextInt(1000000));
        sms.msgid = Crypto.random(16);
        sms.expires = System.currentTimeMillis() + Long.getLong("backend.smsLifetimeMs", SMS_LIFETIME_MS);
        // Replaces any earlier code for this phone, along with its try count and msgid. The code
        // is logged so a tester can read it from the server log.
        smsCodes.put(phone, sms);
        server.log("SMS code for " + phone + ": " + sms.code);
        c.ok(obj("rspdesc", "验证码已发送，5分钟内有效", "msgid", sms.msgid));
    }

    private void checkSms(Call c) {
        // Takes phoneNo, or telnum when phoneNo is empty. A successful check uses the code up, so
        // the same code cannot be used again for register, login or bind.
        String phone = s(c.req, "phoneNo").isEmpty() ? s(c.req, "telnum") : s(c.req, "phoneNo");
        String err = checkCode(phone, s(c.req, "code"), s(c.req, "msgid"));
        if (err != null) {
            c.fail("1002", err);
        } else {
            c.ok(obj("rspdesc", "验证成功"));
        }
    }

    private void isRegistered(Call c) {
        // data is the string "true" or "false", not a JSON boolean.
        String phone = s(c.req, "phoneNo");
        if (!isPhone(phone)) {
            c.fail("1001", "手机号格式不正确");
            return;
        }
        boolean taken = byPhone.containsKey(phone);
        c.ok(obj("rspdesc", taken ? "账号已存在" : "该手机号可以注册", "data", taken ? "true" : "false"));
    }

    private void userRegister(Call c) throws Exception {
        // The checks run in this order: phone format, phone not taken, password of at least 6
        // characters, invite code, then SMS code. A request that fails an earlier check never
        // reaches checkCode, so it neither uses up the code nor counts a try.
        String phone = s(c.req, "phoneNo"), pwd = s(c.req, "secret"), share = s(c.req, "shareCode");
        if (!isPhone(phone)) {
            c.fail("1001", "手机号格式不正确");
            return;
        }
        if (byPhone.containsKey(phone)) {
            c.fail("1003", "账号已存在");
            return;
        }
        if (pwd.length() < 6) {
            c.fail("1001", "密码长度不小于6位");
            return;
        }
        // Invite codes are matched upper-cased, so one typed in lower case is still found. An
        // empty shareCode means no inviter.
        User inviter = share.isEmpty() ? null : byInvite.get(share.toUpperCase());
        if (!share.isEmpty() && inviter == null) {
            c.fail("1001", "邀请码无效");
            return;
        }
        String err = checkCode(phone, s(c.req, "code"), s(c.req, "msgid"));
        if (err != null) {
            c.fail("1002", err);
            return;
        }
        User u = newUser();
        setPhone(u, phone);
        setPassword(u, pwd);
        // The 11-digit phone gives its last four digits here. For example, 13800001234 gets the
        // nickname "书友1234".
        u.nickname = "书友" + phone.substring(7);
        u.city = s(c.req, "adddress");
        if (inviter != null) {
            u.invitedBy = inviter.userId;
            // The inviter earns the invite task's points, within that task's daily limit. The new
            // user gets none for being invited.
            award(inviter, "invite");
        }
        server.log("registered user " + u.userId + " for " + phone);
        session(c, u, "register");
        c.ok(obj("rspdesc", "注册成功", "data", u.toJson()));
    }

    /**
     * Shared by the two login routes. It answers 1001 or 1004 itself and returns null, and the
     * caller then just returns.
     */
    private User registeredPhone(Call c) {
        String phone = s(c.req, "phoneNo");
        if (!isPhone(phone)) {
            c.fail("1001", "手机号格式不正确");
            return null;
        }
        User u = byPhone.get(phone);
        if (u == null) {
            c.fail("1004", "该手机号未注册，请先注册");
        }
        return u;
    }

    private void codeLogin(Call c) {
        User u = registeredPhone(c);
        if (u == null) {
            return;
        }
        // Uses the stored phone, which equals the requested one because byPhone found the user by
        // it.
        String err = checkCode(u.phoneNo, s(c.req, "code"), s(c.req, "msgid"));
        if (err != null) {
            c.fail("1002", err);
            return;
        }
        session(c, u, "SMS code");
        c.ok(obj("rspdesc", "登录成功", "data", u.toJson()));
    }

    private void secretLogin(Call c) throws Exception {
        User u = registeredPhone(c);
        if (u == null) {
            return;
        }
        // Users created by WeChat or Weibo sign-in have no password until one is set by SMS, so
        // only code login works for them.
        if (u.pwdHash.isEmpty()) {
            c.fail("1005", "该账号尚未设置密码，请使用验证码登录");
            return;
        }
        // The typed password is hashed with the stored salt and compared with the stored hash.
        if (!u.pwdHash.equals(hash(u.pwdSalt, s(c.req, "secret")))) {
            c.fail("1005", "密码错误");
            return;
        }
        session(c, u, "password");
        c.ok(obj("rspdesc", "登录成功", "data", u.toJson()));
    }

    private void updateUserPwdBySms(Call c) throws Exception {
        // This route reads "phone" and "newsecret", not phoneNo and secret as registration does.
        String phone = s(c.req, "phone"), pwd = s(c.req, "newsecret");
        if (!isPhone(phone)) {
            c.fail("1001", "手机号格式不正确");
            return;
        }
        User u = byPhone.get(phone);
        if (u == null) {
            c.fail("1004", "该手机号未注册，请先注册");
            return;
        }
        if (pwd.length() < 6) {
            c.fail("1001", "密码长度不小于6位");
            return;
        }
        String err = checkCode(phone, s(c.req, "code"), s(c.req, "msgid"));
        if (err != null) {
            c.fail("1002", err);
            return;
        }
        setPassword(u, pwd);
        u.statusTime = now();
        c.ok(obj("rspdesc", "密码修改成功"));
    }

    // ---------------------------------------------------------------- WeChat / Weibo

    /** The OAuth state for a WeChat/Weibo sign-in; the request names the terminal that asks. */
    private void getcode(Call c) {
        if (s(c.req, "tmnlId").isEmpty()) {
            c.fail("1001", "缺少终端信息，请重试");
            return;
        }
        // The state is remembered in oauthStates. thirdPartyLogin accepts only a state from this
        // set.
        String state = Crypto.random(16);
        oauthStates.add(state);
        c.ok(obj("rspdesc", "成功", "snsapi", "snsapi_userinfo", "state", state));
    }

    /** wxLogin: wxuser = WeChat's userinfo reply as a string; wbLogin: wbuser object. Keyed by openid / uid. */
    private void thirdPartyLogin(Call c, String kind) {
        // WeChat sends wxuser and Weibo sends wbuser. Either one may be a JSON object or a JSON
        // string. Text that does not parse leaves info null and ends in the "invalid user info"
        // answer.
        Object raw = c.req.get(kind.equals("wx") ? "wxuser" : "wbuser");
        JSONObject info = null;
        try {
            info = raw instanceof JSONObject ? (JSONObject) raw
                    : raw instanceof String ? JSON.parseObject((String) raw) : null;
        } catch (Exception e) {
            info = null;
        }
        // Both kinds are read from the "openid" key, including Weibo's uid.
        String id = info == null ? "" : s(info, "openid");
        if (id.isEmpty()) {
            c.fail("1001", kind.equals("wx") ? "微信用户信息无效" : "微博用户信息无效");
            return;
        }
        // Checked after the user info, so invalid info is reported before a stale state.
        if (!oauthStates.contains(s(c.req, "state"))) {
            c.fail("1001", "登录状态已失效，请重新登录");
            return;
        }
        // A first sign-in creates a user with no phone and no password, filled from the
        // third-party profile.
        Map<String, User> index = kind.equals("wx") ? byWx : byWb;
        User u = index.get(id);
        boolean known = u != null;
        if (u == null) {
            u = newUser();
            if (kind.equals("wx")) {
                u.wxOpenId = id;
            } else {
                u.wbUid = id;
            }
            index.put(id, u);
            u.nickname = s(info, "nickname");
            u.head = s(info, "headimgurl");
            String sex = s(info, "sex");
            // Only "1" or "2" is taken as the gender. Anything else becomes "0".
            u.gender = sex.equals("1") || sex.equals("2") ? sex : "0";
            u.province = s(info, "province");
            // Falls back to the request's adddress when the profile has no city.
            u.city = s(info, "city").isEmpty() ? s(c.req, "adddress") : s(info, "city");
            u.country = s(info, "country");
            server.log("registered user " + u.userId + " for " + (kind.equals("wx") ? "WeChat" : "Weibo") + " " + id);
        }
        session(c, u, kind.equals("wx") ? "WeChat" : "Weibo");
        boolean needPhone = u.phoneNo.isEmpty();
        // isRegist is "1" only when this id already had a user before this call. needBindPhone is
        // "1" while the user has no phone, and the app is expected to follow with bindPhone.
        c.ok(obj("rspdesc", needPhone ? "登录成功，请绑定手机号" : "登录成功", "isRegist", known ? "1" : "0",
                "needBindPhone", needPhone ? "1" : "0", "userinfo", u.toJson()));
    }

    /** Binds a phone to a WeChat/Weibo user; a phone that already has an account absorbs the third-party login ("merge"). */
    private void bindPhone(Call c) {
        // The order of checks is user, phone format, session, already bound, conflict, then SMS
        // code. This means the SMS code is only used up when a bind or merge will actually happen.
        User u = user(c);
        if (u == null) {
            return;
        }
        String phone = s(c.req, "phoneNo");
        if (!isPhone(phone)) {
            c.fail("1001", "手机号格式不正确");
            return;
        }
        // Besides naming a known user, the caller must have logged in at some point, so that a
        // session entry exists.
        if (!sessions.containsKey(u.userId)) {
            c.fail("20104", "请先登录");
            return;
        }
        // Binding the phone the user already has is answered as a success and changes nothing, not
        // even the SMS code.
        if (phone.equals(u.phoneNo)) {
            c.ok(obj("rspdesc", "该手机号已绑定", "bindtype", "bind", "data", u.toJson()));
            return;
        }
        // The bound phone is shown masked. For example, 13800001234 becomes "138****1234".
        if (!u.phoneNo.isEmpty()) {
            c.fail("1006", "该账号已绑定手机号" + u.phoneNo.substring(0, 3) + "****" + u.phoneNo.substring(7));
            return;
        }
        // A phone owned by another account is refused when both accounts have the same kind of
        // third-party id. For example, a WeChat user cannot merge into an account that already has
        // a WeChat openid.
        User owner = byPhone.get(phone);
        if (owner != null && ((!u.wxOpenId.isEmpty() && !owner.wxOpenId.isEmpty())
                || (!u.wbUid.isEmpty() && !owner.wbUid.isEmpty()))) {
            c.fail("1006", "该手机号已绑定其他" + (u.wxOpenId.isEmpty() ? "微博" : "微信") + "账号");
            return;
        }
        String err = checkCode(phone, s(c.req, "code"), s(c.req, "msgid"));
        if (err != null) {
            c.fail("1002", err);
            return;
        }
        // A free phone is simply added to this user. The phone index changes, but the user keeps
        // its id.
        if (owner == null) {
            setPhone(u, phone);
            u.statusTime = now();
            c.ok(obj("rspdesc", "绑定成功", "bindtype", "bind", "data", u.toJson()));
            return;
        }
        // Merge: the owner takes over the third-party ids, and the indexes are pointed at the
        // owner. The next WeChat or Weibo sign-in then finds the phone account.
        if (!u.wxOpenId.isEmpty()) {
            owner.wxOpenId = u.wxOpenId;
            byWx.put(u.wxOpenId, owner);
        }
        if (!u.wbUid.isEmpty()) {
            owner.wbUid = u.wbUid;
            byWb.put(u.wbUid, owner);
        }
        if (owner.head.isEmpty()) {
            owner.head = u.head;
        }
        // Points are added together. The owner keeps its own profile, and only takes the head
        // image when it has none.
        owner.points += u.points;
        // The third-party user is removed from users, byInvite and sessions. No byPhone entry
        // needs removing because it had no phone. The new session is opened for the owner.
        users.remove(u.userId);
        byInvite.remove(u.specInviteCode);
        sessions.remove(u.userId);
        session(c, owner, "merge");
        server.log("merged user " + u.userId + " into " + owner.userId);
        c.ok(obj("rspdesc", "该手机号已有账号，已合并登录", "bindtype", "merge", "data", owner.toJson()));
    }

    // ---------------------------------------------------------------- profile

    private void getUserInfo(Call c) {
        User u = user(c);
        if (u != null) {
            c.ok(obj("rspdesc", "成功", "data", u.toJson()));
        }
    }

    private void updateUserInfo(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        // Birthday and gender are only checked when sent. The nickname limit counts UTF-16 chars.
        String birth = s(c.req, "birthDay"), gender = s(c.req, "gender");
        if (!birth.isEmpty() && !birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
            c.fail("1001", "生日格式应为YYYY-MM-DD");
            return;
        }
        if (!gender.isEmpty() && !gender.matches("[012]")) {
            c.fail("1001", "性别无效");
            return;
        }
        if (s(c.req, "nickname").length() > 20) {
            c.fail("1001", "昵称不能超过20个字");
            return;
        }
        // Only non-empty fields are applied. A field sent as "" keeps its old value, so this route
        // cannot clear a field.
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[]{"nickname", "gender", "birthDay", "age", "city", "country", "province", "mbox",
                "acptAddr", "acptPersnName", "acptPersnContactPhone", "zipCode", "head"}) {
            if (!s(c.req, k).isEmpty()) {
                f.put(k, s(c.req, k));
            }
        }
        if (f.containsKey("nickname")) u.nickname = f.get("nickname");
        if (f.containsKey("gender")) u.gender = f.get("gender");
        if (f.containsKey("birthDay")) u.birthDay = f.get("birthDay");
        if (f.containsKey("age")) u.age = f.get("age");
        if (f.containsKey("city")) u.city = f.get("city");
        if (f.containsKey("country")) u.country = f.get("country");
        if (f.containsKey("province")) u.province = f.get("province");
        if (f.containsKey("mbox")) u.mbox = f.get("mbox");
        if (f.containsKey("acptAddr")) u.acptAddr = f.get("acptAddr");
        if (f.containsKey("acptPersnName")) u.acptPersnName = f.get("acptPersnName");
        if (f.containsKey("acptPersnContactPhone")) u.acptPersnContactPhone = f.get("acptPersnContactPhone");
        if (f.containsKey("zipCode")) u.zipCode = f.get("zipCode");
        if (f.containsKey("head")) u.head = f.get("head");
        u.statusTime = now();
        c.ok(obj("rspdesc", "修改成功", "data", u.toJson()));
    }

    /** Multipart field headImg; stored in memory and served at URL + head/&lt;file&gt;. */
    private void uploadHeadImg(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        // Reads the multipart file field headImg that Call has gathered. A missing or empty file
        // is refused.
        byte[] img = c.files.get("headImg");
        if (img == null || img.length == 0) {
            c.fail("1001", "请选择头像图片");
            return;
        }
        // 5 × 1024 × 1024 = 5,242,880 bytes is the largest image accepted.
        if (img.length > 5 * 1024 * 1024) {
            c.fail("1001", "头像图片不能超过5MB");
            return;
        }
        // Only a head image uploaded here (a "head/" path) is dropped. An outside URL taken from a
        // WeChat or Weibo profile is not stored in heads and is just replaced.
        if (u.head.startsWith("head/")) {
            heads.remove(u.head);
        }
        // The counter makes every upload a new path, for example "head/100001_3.jpg", so a cached
        // old URL never shows the new image.
        String path = "head/" + u.userId + "_" + (nextHead++) + ".jpg";
        heads.put(path, img);
        u.head = path;
        u.statusTime = now();
        c.ok(obj("rspdesc", "上传成功", "headsrc", path));
    }

    private void headImage(Call c) {
        // Looks the image up by the request path exactly as uploadHeadImg stored it. An unknown
        // path is answered as not found.
        byte[] img = heads.get(c.path);
        if (img == null) {
            c.notFound();
        } else {
            c.bytes(img, "image/jpeg");
        }
    }

    private void getCitysCode(Call c) {
        // Without a province, answers the list of province names as data1. With a province,
        // answers that province's cities as data2, matched by either its English or its Chinese
        // name. An unknown name gives 1001.
        JSONArray provinces = data.getJSONArray("provinces");
        String province = s(c.req, "province");
        if (province.isEmpty()) {
            JSONArray list = new JSONArray();
            for (Object p : provinces) {
                JSONObject o = (JSONObject) p;
                list.add(obj("PROVINCE_CHN_NAME", o.getString("PROVINCE_CHN_NAME"),
                        "PROVINCE_ENG_NAME", o.getString("PROVINCE_ENG_NAME")));
            }
            c.ok(obj("rspdesc", "成功", "data1", list));
            return;
        }
        for (Object p : provinces) {
            JSONObject o = (JSONObject) p;
            if (province.equals(o.getString("PROVINCE_ENG_NAME")) || province.equals(o.getString("PROVINCE_CHN_NAME"))) {
                c.ok(obj("rspdesc", "成功", "data2", o.getJSONArray("cities")));
                return;
            }
        }
        c.fail("1001", "未知的省份：" + province);
    }

    private void switchFunc(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        // Only "0" or "1" is applied, and any other value leaves the switch as it was. The answer
        // always carries both current values.
        String ads = s(c.req, "adsSwtch"), push = s(c.req, "pushSwtch");
        if (ads.matches("[01]")) u.adsSwtch = ads;
        if (push.matches("[01]")) u.pushSwtch = push;
        c.ok(obj("rspdesc", "设置成功", "adsSwtch", u.adsSwtch, "pushSwtch", u.pushSwtch));
    }

    private void getSalesPromotions(Call c) {
        String[] fields = {"campCode", "campDesc", "campEffType", "campMethod", "campName", "campRate", "campType",
                "dealTime", "effTime", "expTime", "h5Src", "integralExchangeRatio", "integralExchangeType", "isHivePic",
                "isHiveh5", "leavCnt", "loopGapDur", "loopGapDurUnit", "operId", "percallEffRestBuyCnt", "picSrc", "statusId"};
        JSONArray list = new JSONArray();
        String t = now();
        for (Object p : data.getJSONArray("promotions")) {
            JSONObject src = (JSONObject) p;
            // Keeps promotions with effTime ≤ now ≤ expTime, compared as strings. This depends on
            // the data using the same "yyyy-MM-dd HH:mm:ss" form as now.
            if (t.compareTo(src.getString("effTime")) < 0 || t.compareTo(src.getString("expTime")) > 0) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            for (String f : fields) {
                // Each answer row has exactly the listed fields. A field missing from the data is
                // sent as "".
                o.put(f, src.getString(f) == null ? "" : src.getString(f));
            }
            list.add(o);
        }
        c.ok(obj("rspdesc", "成功", "data", list));
    }

    // ---------------------------------------------------------------- comments and feedback

    /** Comments on a work (GOODS_CODE), newest first, paged by PageNum/PageSize. */
    private void getDisscussContent(Call c) {
        String goods = s(c.req, "GOODS_CODE");
        String me = s(c.req, "USER_ID");
        // Pages count from 1. A missing or bad PageNum gives page 1, and PageSize defaults to 20.
        // For example, page 2 of size 20 covers the newest-first indexes 20 to 39, cut at the list
        // size.
        int page = Math.max(1, parse(s(c.req, "PageNum")));
        int size = Math.max(1, parse(s(c.req, "PageSize").isEmpty() ? "20" : s(c.req, "PageSize")));
        List<JSONObject> all = new ArrayList<>(comments.getOrDefault(goods, Collections.<JSONObject>emptyList()));
        Collections.reverse(all);
        JSONArray list = new JSONArray();
        // The long multiplication keeps page * size from overflowing int when the end index is
        // computed.
        for (int i = (page - 1) * size; i < Math.min(all.size(), (long) page * size); i++) {
            JSONObject src = all.get(i);
            // Each row is a clone, so the NICKNAME and DELE fields added here never reach the
            // stored comment.
            JSONObject o = (JSONObject) src.clone();
            User author = users.get(src.getString("USER_ID"));
            // Shows the author's current nickname. The name stored at posting time is used only
            // when the author no longer exists, for example after a merge.
            o.put("NICKNAME", author == null ? src.getString("NICKNAME") : author.nickname);
            // DELE is "1" only on the caller's own comments, as named by USER_ID. The app uses it
            // to offer deletion.
            o.put("DELE", !me.isEmpty() && me.equals(src.getString("USER_ID")) ? "1" : "0");
            list.add(o);
        }
        // Here rspdesc carries the page of comments itself, and total counts every comment on the
        // work.
        c.ok(obj("rspdesc", list, "total", String.valueOf(all.size())));
    }

    /**
     * OPERATION "1" adds: GOODS_CODE "APP" = feedback (FEEDBACK_CLASS, EVAL_STAR_LVL, USER_ID may be empty),
     * any other GOODS_CODE = a logged-in user's comment on that work. OPERATION "2" deletes one's own COMMT_CONTENT_ID.
     */
    private void newDiscuss(Call c) {
        // A missing OPERATION means add.
        String op = s(c.req, "OPERATION").isEmpty() ? "1" : s(c.req, "OPERATION");
        String goods = s(c.req, "GOODS_CODE");
        String text = s(c.req, "REPLY_COMNT");
        String userId = s(c.req, "USER_ID");
        if (op.equals("2")) {
            String id = s(c.req, "COMMT_CONTENT_ID");
            // Searches the comments on every work for the id. Returning right after the remove
            // keeps the loop from going on over a list it has just changed, which would throw
            // ConcurrentModificationException.
            for (List<JSONObject> list : comments.values()) {
                for (JSONObject o : list) {
                    if (id.equals(o.getString("COMMT_CONTENT_ID"))) {
                        if (userId.isEmpty() || !userId.equals(o.getString("USER_ID"))) {
                            c.fail("1007", "只能删除自己的评论");
                        } else {
                            list.remove(o);
                            c.ok(obj("rspdesc", "删除成功"));
                        }
                        return;
                    }
                }
            }
            c.fail("1007", "评论不存在");
            return;
        }
        if (!op.equals("1")) {
            c.fail("1001", "不支持的操作");
            return;
        }
        if (goods.isEmpty()) {
            c.fail("1001", "缺少GOODS_CODE");
            return;
        }
        if (text.isEmpty()) {
            c.fail("1001", goods.equals("APP") ? "请输入想要反馈的内容" : "请输入想要评论的内容");
            return;
        }
        if (goods.equals("APP")) {
            User u = users.get(userId);
            String cls = s(c.req, "FEEDBACK_CLASS").isEmpty() ? "功能建议" : s(c.req, "FEEDBACK_CLASS");
            // Feedback needs no login. An unknown or empty USER_ID is stored as a guest with
            // userId "", so it never shows in getFeedbackResult. The id is the list size plus one.
            feedback.add(obj("id", String.valueOf(feedback.size() + 1), "userId", u == null ? "" : u.userId,
                    "evaluateStar", s(c.req, "EVAL_STAR_LVL"), "feedBackClass", cls, "feedBackContent", text,
                    "feedBackTime", now(), "replayContent", "", "isReplay", "0", "dealResult", "待处理",
                    "dealResultCode", "0"));
            server.log("feedback (" + cls + ") from " + (u == null ? "a guest" : "user " + u.userId) + ": " + text);
            c.ok(obj("rspdesc", "反馈成功，感谢您的意见"));
            return;
        }
        User u = users.get(userId);
        if (u == null) {
            c.fail("20104", "请先登录");
            return;
        }
        if (text.length() > 1000) {
            c.fail("1001", "评论内容过长");
            return;
        }
        String replyTo = s(c.req, "REPLY_COMMT_ID1");
        List<JSONObject> list = comments.computeIfAbsent(goods, k -> new ArrayList<>());
        // A reply must point to a comment on the same work. The id is looked up only in this
        // work's list.
        if (!replyTo.isEmpty() && list.stream().noneMatch(o -> replyTo.equals(o.getString("COMMT_CONTENT_ID")))) {
            c.fail("1007", "回复的评论不存在");
            return;
        }
        JSONObject o = obj("COMMT_CONTENT_ID", String.valueOf(nextComment++), "GOODS_CODE", goods, "USER_ID", u.userId,
                "NICKNAME", u.nickname, "REPLY_COMNT", text, "REPLY_COMMT_ID1", replyTo, "TIME", now());
        list.add(o);
        // The comment is stored whatever the result. Points are added only up to the comment
        // task's daily limit, and the answer mentions them only when more than 0 was added.
        int pts = award(u, "comment");
        c.ok(obj("rspdesc", pts > 0 ? "评论成功，积分+" + pts : "评论成功", "COMMT_CONTENT_ID", o.getString("COMMT_CONTENT_ID")));
    }

    private void getFeedbackResult(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        JSONArray list = new JSONArray();
        // Walks backwards so the newest feedback comes first. Each row is cloned before the
        // internal id and userId are removed from it.
        for (int i = feedback.size() - 1; i >= 0; i--) {
            JSONObject f = feedback.get(i);
            if (u.userId.equals(f.getString("userId"))) {
                JSONObject o = (JSONObject) f.clone();
                o.remove("userId");
                o.remove("id");
                list.add(o);
            }
        }
        c.ok(obj("rspdesc", list.isEmpty() ? "暂无反馈记录" : "成功", "data", list));
    }

    // ---------------------------------------------------------------- VIP and orders (never paid)

    private synchronized boolean isVip(String userId) {
        // Called by the server through vipUser, outside the on wrapper. The synchronized method
        // takes the same lock on this instance as the routes.
        User u = users.get(userId);
        return u != null && u.vip();
    }

    private void getVipUserInfo(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        // role002 with the finish time for a VIP, role001 with "" otherwise. Points are sent as
        // CURNT_INTEGRAL text.
        JSONObject role = u.vip() ? obj("role_id", "role002", "role_name", "VIP会员", "finishTime", u.vipFinishTime)
                : obj("role_id", "role001", "role_name", "普通用户", "finishTime", "");
        c.ok(obj("rspdesc", "成功", "data", obj("userId", u.userId, "nickname", u.nickname, "phoneNo", u.phoneNo,
                "head", u.head, "roleInfo", role,
                "userAccInfo", obj("CURNT_INTEGRAL", String.valueOf(u.points)))));
    }

    /**
     * Finds a package by SERV_CODE. It returns null for an unknown or empty code, and createOrder
     * turns that into a 1001 answer.
     */
    private JSONObject vipPackage(String code) {
        for (Object p : data.getJSONArray("vipPackages")) {
            if (code.equals(((JSONObject) p).getString("SERV_CODE"))) {
                return (JSONObject) p;
            }
        }
        return null;
    }

    private void getVipPackages(Call c) {
        String type = s(c.req, "vipType");
        if (!type.isEmpty() && !type.equals("vip")) {
            c.fail("1001", "未知的套餐类型：" + type);
            return;
        }
        JSONArray list = new JSONArray();
        for (Object p : data.getJSONArray("vipPackages")) {
            // The package is cloned so that removing MONTHS from the answer leaves the shared data
            // intact.
            JSONObject o = (JSONObject) ((JSONObject) p).clone();
            o.remove("MONTHS");
            list.add(o);
        }
        c.ok(obj("rspdesc", "成功", "vipdata", list));
    }

    private void createOrder(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        JSONObject pkg = vipPackage(s(c.req, "servId"));
        if (pkg == null) {
            c.fail("1001", "请选择套餐类型");
            return;
        }
        String payType = s(c.req, "payType");
        if (!payType.equals("alipay") && !payType.equals("wxpay")) {
            c.fail("1001", "不支持的支付方式");
            return;
        }
        double money = Double.parseDouble(pkg.getString("GOODSRMB_PRICE"));
        boolean exchange = s(c.req, "isIntegralExchange").equals("1");
        if (exchange) {
            // Paying partly with points needs five times INTEGRAL_EXCHANGE_ONE. For example, "100"
            // needs 500 points, and then the price drops by 5 (price "30" gives "25.00"). The
            // points are compared here and not written back in this method.
            int need = Integer.parseInt(pkg.getString("INTEGRAL_EXCHANGE_ONE")) * 5;
            if (!"1".equals(pkg.getString("INTEGRAL_EXCHANGE_TYPE"))) {
                c.fail("1008", "该套餐不支持积分抵扣");
                return;
            }
            if (u.points < need) {
                c.fail("1008", "积分不足，需要" + need + "积分");
                return;
            }
            money -= 5;
        }
        Order o = new Order();
        // "ORD" followed by the 14-digit local time and the counter padded to four digits, for
        // example counter 7 gives "…0007". The counter makes ids made in the same second differ.
        o.ordersId = "ORD" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", nextOrder++);
        o.userId = u.userId;
        o.servId = pkg.getString("SERV_CODE");
        o.servType = s(c.req, "servType").isEmpty() ? "vip" : s(c.req, "servType");
        o.payType = payType;
        // Two decimals, so a price of 30 becomes "30.00".
        o.money = String.format("%.2f", money);
        o.nonce = Crypto.random(16);
        o.integralExchange = exchange;
        o.created = System.currentTimeMillis();
        o.createTime = now();
        orders.put(o.ordersId, o);
        server.log("order " + o.ordersId + " created for user " + u.userId + ": " + o.servId + " " + o.money + " by " + payType);
        c.ok(obj("rspdesc", "订单已生成", "orderinfo", obj("ordersId", o.ordersId, "goods_code", o.servId,
                "product_id", o.servId, "money", o.money, "nonce_str", o.nonce)));
    }

    /** The caller's order named by orderNo; answers an error and returns null otherwise. */
    private Order order(Call c) {
        User u = user(c);
        if (u == null) {
            return null;
        }
        // Finds the order by orderNo. An order that belongs to another user is answered exactly
        // like a missing one.
        Order o = orders.get(s(c.req, "orderNo"));
        if (o == null || !o.userId.equals(u.userId)) {
            c.fail("1009", "订单不存在");
            return null;
        }
        return o;
    }

    /**
     * Orders are never paid: "0" waiting for payment, "1" handed to a payment provider and not paid (the app
     * offers to check it again before a new order), "4" closed after 30 minutes unpaid.
     */
    private static String statusCode(Order o) {
        // Age is measured from creation, so an order made 31 minutes ago is "4" even if prepay
        // ran. Before that, it is "1" once prepay has set prepayTime, and "0" otherwise.
        if (System.currentTimeMillis() - o.created > ORDER_LIFETIME_MS) {
            return "4";
        }
        return o.prepayTime.isEmpty() ? "0" : "1";
    }

    private static String statusText(String code) {
        return code.equals("4") ? "已关闭（超时未支付）" : code.equals("1") ? "支付未完成" : "待支付";
    }

    private void queryOrder(Call c) {
        Order o = order(c);
        if (o == null) {
            return;
        }
        String code = statusCode(o);
        c.ok(obj("rspdesc", statusText(code), "orderInfo", obj("ordersId", o.ordersId, "orderStatusCode", code,
                "orderStatus", statusText(code), "paymentMethod", o.payType, "servId", o.servId, "money", o.money,
                "createTime", o.createTime)));
    }

    private void prepay(Call c, String payType) throws Exception {
        Order o = order(c);
        if (o == null) {
            return;
        }
        // A closed order cannot be prepaid. An open one takes the pay type of the route called,
        // whatever it was created with.
        if (statusCode(o).equals("4")) {
            c.fail("1009", "订单已关闭，请重新下单");
            return;
        }
        o.payType = payType;
        o.prepayTime = now();
        if (payType.equals("alipay")) {
            // The Alipay text is a query string. Spaces in the time become '+', for example
            // "2000-01-01 08:00:00" becomes "2000-01-01+08:00:00".
            String info = "out_trade_no=" + o.ordersId + "&total_amount=" + o.money + "&subject=VIP&product_code="
                    + o.servId + "&timestamp=" + o.prepayTime.replace(' ', '+');
            c.ok(obj("rspdesc", "成功", "prepayinfo", info));
            return;
        }
        // The WeChat timestamp is in seconds. prepayid is "wx" followed by the order id.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String prepayId = "wx" + o.ordersId;
        String base = "appid=YOUR_WX_APP_ID&noncestr=" + o.nonce + "&package=Sign=WXPay&partnerid=0&prepayid="
                + prepayId + "&timestamp=" + ts;
        // sign is the SHA-256 of the base string with no salt: its first 32 hex characters,
        // upper-cased.
        c.ok(obj("rspdesc", "成功", "prepayinfo", obj("appid", "YOUR_WX_APP_ID", "partnerid", "0",
                "prepayid", prepayId, "package", "Sign=WXPay", "noncestr", o.nonce, "timestamp", ts,
                "sign", hash("", base).substring(0, 32).toUpperCase())));
    }

    private void orderStatus(Call c) {
        Order o = order(c);
        if (o != null) {
            String code = statusCode(o);
            c.ok(obj("rspdesc", statusText(code), "orderStatus", statusText(code), "orderStatusCode", code));
        }
    }

    /** Confirming an order: nothing is ever paid, so handleResult is "1" (not handled). */
    private void handleOrder(Call c) {
        Order o = order(c);
        if (o != null) {
            String code = statusCode(o);
            // handleResult is always "1", so VIP is never granted by this route. orderStatusCode
            // reports the derived status.
            c.ok(obj("rspdesc", "订单" + statusText(code) + "，未开通VIP", "handleResult", "1", "orderStatusCode", code));
        }
    }

    // ---------------------------------------------------------------- points and tasks

    private void getIntegral(Call c) {
        User u = user(c);
        if (u != null) {
            c.ok(obj("rspdesc", "成功", "data", obj("userId", u.userId, "CURNT_INTEGRAL", String.valueOf(u.points))));
        }
    }

    private void getTaskList(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        JSONArray tasks = new JSONArray();
        for (Object t : data.getJSONArray("tasks")) {
            JSONObject o = (JSONObject) ((JSONObject) t).clone();
            // FNSH_CNT is today's count for this user, added to a clone so the shared task list
            // stays unchanged.
            o.put("FNSH_CNT", String.valueOf(doneToday(u, o.getString("TASK_TYPE"))));
            tasks.add(o);
        }
        c.ok(obj("rspdesc", "成功", "desc", data.getString("taskDesc"), "data", obj("tasks", tasks)));
    }

    /** Once a day: the second sign-in of a day is refused. */
    private void signIn(Call c) {
        User u = user(c);
        if (u == null) {
            return;
        }
        // Refused on the second sign-in of a day, even when the signin task's limit in the data is
        // higher than 1.
        if (doneToday(u, "signin") > 0) {
            c.fail("3001", "今天已经签到过了，明天再来吧");
            return;
        }
        int pts = award(u, "signin");
        c.ok(obj("rspdesc", "签到成功", "gameScore", obj("ScoreNum", String.valueOf(pts), "chnlId", "signin",
                "gameScore", String.valueOf(u.points))));
    }

    // ---------------------------------------------------------------- pages

    private static String page(String title, String body) {
        // The title is put in the page unescaped. Only the fixed titles below are passed, while
        // user text in the body goes through esc.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + title
                + "</title></head><body style=\"font-family:sans-serif;padding:12px\"><h2>" + title + "</h2>"
                + body + "</body></html>";
    }

    private static String esc(String s) {
        // "&" is replaced first. Otherwise the "&" inside the entities added later would be
        // escaped again, for example turning "&lt;" into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void functionIntro(Call c) {
        c.html(page("功能简介", "<ul>"
                + "<li>书帖：按朝代、书家、书体浏览历代碑帖，放大查看原帖细节。</li>"
                + "<li>字典：按书体查单字，点选帖中文字查看字形。</li>"
                + "<li>合辑：专题整理的碑帖合集。</li>"
                + "<li>收藏：收藏书帖、单字和书家，随时查看。</li>"
                + "<li>积分：签到、阅读、评论、邀请好友可得积分，开通VIP年卡时可抵扣。</li>"
                + "<li>VIP：开通后可查看全部会员书帖。</li>"
                + "</ul>"));
    }

    /** URL + "invite/" + encrypted invite code (the path keeps its '+', '/' and '='): the invitation page with the inviter's code and the download link. */
    private void invite(Call c) {
        // Takes everything after "invite" in the path and drops one leading "/". For example,
        // "invite/AB12CD" gives raw "AB12CD".
        String raw = c.path.substring(c.path.indexOf("invite") + "invite".length());
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        User u = byInvite.get(raw.toUpperCase());
        // A plain invite code is tried first. Otherwise raw is handed to Crypto.decryptText with
        // the server's keys, and the lambda accepts only text that, trimmed and upper-cased, is a
        // known invite code. A null result leaves the generic page.
        if (u == null && !raw.isEmpty()) {
            String code = Crypto.decryptText(raw, server.keySnapshot(), t -> byInvite.containsKey(t.trim().toUpperCase()));
            u = code == null ? null : byInvite.get(code.trim().toUpperCase());
        }
        // An unknown or empty code still gets a page: the invitation text without a code, plus the
        // download link.
        String apk = c.server().url() + APK_NAME;
        String body = u == null
                ? "<p>邀请好友学书法。</p>"
                : "<p>" + esc(u.nickname.isEmpty() ? "书友" : u.nickname) + " 邀请你一起学书法。</p>"
                + "<p>注册时填写邀请码：<b>" + esc(u.specInviteCode) + "</b></p>";
        c.html(page("邀请好友学书法", body + "<p><a href=\"" + esc(apk) + "\">下载应用</a></p>"));
    }
}

/*
 * Serves the passport, billing and GSS calls over HTTP on a loopback port picked at start, and
 * answers each from in-memory maps that all handler threads share. handle reads every request,
 * logs it in requests and parses it into a field map. It sends /service/ paths to gss and all
 * others to passport, which answers /mobile/Init unsigned, checks the signature of every other
 * call and passes the rest on through account to member for calls that need a session. Init hands
 * out ik and each login reply hands out a bk, and later signatures are checked with these keys, so
 * a client must call Init and then log in before the session calls work. Tests set the public
 * fields, call app and start, then read requests, lastCode and orders().
 */
package com.mirenix.standin;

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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers, which can't be had here: the passport API, the billing API and
 * the GSS game server, on one loopback port (the JDK's HTTP server). Each call is answered from the
 * request and a little in-memory state: apps, accounts, sessions, verification codes, orders and
 * records. It checks the request signatures as the client makes them, and encrypts login replies
 * with the MD5 of the device id. SMS and mail codes can't be sent, so each is written to the log
 * (System.out) and kept in {@link #lastCode}.
 */
public class StandInServer {

    /**
     * The fixed CBC IV that encrypt uses for every login reply; the key is the part that varies,
     * one per device id.
     */
    private static final byte[] LOGIN_IV = {(byte) 0xc8, (byte) 0xdd, (byte) 0xa2, 0x07, 0x22, (byte) 0x87, 0x16, (byte) 0xbe,
            0x63, (byte) 0xb3, (byte) 0xba, (byte) 0xa7, 0x28, (byte) 0xdc, 0x52, (byte) 0xff};
    /**
     * Appended last to every GSS sign string before hashing, so a client must hash with the same
     * key for gss to accept its signs.
     */
    private static final String GSS_APP_KEY = "123456";
    /**
     * Shared by the static hex helper and by the makers of codes, guest names and order numbers.
     */
    private static final SecureRandom random = new SecureRandom();

    // The server's settings, which the init reply hands out.
    public volatile String announcement = "";
    /**
     * Sent by init as app_an, app_jp and auth_real_name, each as 1 or 0.
     */
    public volatile boolean floatButton = true;
    public volatile boolean camera = false;
    public volatile boolean authRealName = false;
    /**
     * Each entry becomes one item of the /service/bulletin/list reply, tagged with the channel the
     * request named.
     */
    public final List<String> bulletins = new ArrayList<>();
    /** How long before another code may be sent, how long a code stays valid, and how many a day. */
    public volatile long codeInterval = 60000;
    /**
     * In milliseconds: a code asked for again within codeInterval is refused with -6, and one
     * checked more than codeLifetime after it was made is refused with 91004; makeCode compares
     * codesPerDay with a count kept per key.
     */
    public volatile long codeLifetime = 600000;
    public volatile int codesPerDay = 5;
    /** While true the billing server is down for maintenance: purchase notices are refused. */
    public volatile boolean billingDown = false;
    /** Top-up amounts (game coins times ten, as the client divides by ten) and their names. */
    public final Map<Integer, Integer> chargeAmounts = new LinkedHashMap<>();
    /** The pay channels besides Google Play that the pay page lists: {cid, cname, status (1 = on)}. */
    public final List<JSONObject> chargeChannels = java.util.Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * Bound in the constructor; url() reads its port back, since port 0 lets the system pick a
     * free one.
     */
    private final HttpServer http;
    /**
     * App id (pid) to app key, which init uses to check its sign.
     */
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    /**
     * Made once per server, 32 hex characters; init hands it out and checkSignature appends it to
     * every passport signature string, so a new server refuses signatures made with the key of an
     * old one.
     */
    private final String ik = hex(16);
    /**
     * Keyed by account name; newAccount puts every account here, so guest and third-party accounts
     * are also listed under their made-up names.
     */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Keyed by the guest id the client sends as acc, not by the account's name.
     */
    private final Map<String, Account> guests = new ConcurrentHashMap<>();
    /**
     * Keyed by "platform:id"; third-party login and BindThirdAccount use the same key form.
     */
    private final Map<String, Account> thirdParty = new ConcurrentHashMap<>();
    /**
     * Keyed by the lk handed out in a login reply.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * These three maps are keyed by "purpose:target", as built in makeCode.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> codeTimes = new ConcurrentHashMap<>();
    private final Map<String, Integer> codeCounts = new ConcurrentHashMap<>();
    /**
     * Keyed by Google order id or, for listed channels, by pay_trade_no; each value is the live
     * order JSON that the notice call marks as notified.
     */
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /**
     * Transfer code to {gss_uid, password}, as stored by accountTransferBackup.
     */
    private final Map<String, String[]> transfers = new ConcurrentHashMap<>();
    /**
     * Passport uid to GSS uid, so an account keeps one GSS uid.
     */
    private final Map<String, String> gssUsers = new ConcurrentHashMap<>();
    /** The last code made for each purpose and target, e.g. "regsms:13800138000". */
    public final Map<String, String> lastCode = new ConcurrentHashMap<>();
    /** Requests received, as "path?query" or "path body", for a test to read. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());

    /**
     * Handlers change these fields in place, so a test that holds the object sees each change.
     */
    public static class Account {
        public String uid;
        public String acc;
        /**
         * What login's pwd must equal as sent: an MD5 hex from addAccount, or whatever the
         * register and reset calls sent. It is empty for guest and third-party accounts, which
         * makes name-and-password login fail for them unless guestPwd matches.
         */
        public String pwd = "";
        public String nickname;
        public String phone = "";
        public String email = "";
        public String realName = "";
        public String idCard = "";
        /**
         * Set on the accounts findForLogin makes for a guest id; login then also takes guestPwd,
         * and bindguest only takes such an account.
         */
        public boolean guest;
        /** A guest just made, until its first login reply says so. */
        boolean fresh;
        /**
         * "g" plus 8 hex characters, sent back in the login reply as ykloginpwd.
         */
        public String guestPwd = "";
        public int balance;
        /**
         * The binding JSON from BindThirdAccount, sent back as thirdbindinfo; unbinding removes
         * entries by their platform field.
         */
        public final List<JSONObject> third = new ArrayList<>();
        /**
         * Pay records, paged by SelectPayList; the Google notice adds to them and bindguest moves
         * a guest's records onto the target account.
         */
        public final List<JSONObject> records = new ArrayList<>();
    }

    /**
     * One login: every login reply makes a new one, with its own lk and bk.
     */
    private static class Session {
        final Account account;
        /**
         * 16 hex characters; the signature strings of the session calls end with ik and then this
         * key.
         */
        final String bk = hex(8);

        Session(Account account) {
            this.account = account;
        }
    }

    /** Thrown by a handler to answer a plain {code, msg} error. */
    private static class Refusal extends Exception {
        /**
         * Sent as the envelope's code, with the exception's message as msg.
         */
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public StandInServer() throws IOException, JSONException {
        // Port 0 on the loopback address: the system picks a free port, and only clients on this
        // machine can connect.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        // A cached pool runs requests at the same time, which is why the maps are concurrent and
        // newAccount is synchronized.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        // The default top-up list: 60, 300 and 980, listed with amounts 600, 3000 and 9800.
        chargeAmounts.put(60, 600);
        chargeAmounts.put(300, 3000);
        chargeAmounts.put(980, 9800);
        // One listed channel with cid 1 and status 1, so a recharge with cid 1 takes the
        // listed-channel path.
        chargeChannels.add(new JSONObject().put("cid", 1).put("cname", "Alipay").put("status", 1));
    }

    /** Registers a game: its app id and app key. */
    public StandInServer app(String pid, String appKey) {
        // Returns this so that calls chain, e.g. new StandInServer().app(pid, key).start().
        appKeys.put(pid, appKey);
        return this;
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        // Stops at once, with no wait for exchanges still running.
        http.stop(0);
    }

    /** The base URL that the passport, billing and GSS settings point at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Account account(String acc) {
        return accounts.get(acc);
    }

    /** Makes an account with a username or phone and a password, as registering would. */
    public Account addAccount(String acc, String password) {
        // Stores the MD5 hex of the password, the form that login compares pwd against as sent.
        Account a = newAccount(acc, md5(password));
        // An optional 0, then 1 and ten more digits, e.g. "12345678901"; such a name is also bound
        // as the phone, so findByName finds the account by its phone.
        if (acc.matches("^0?1[0-9]{10}$")) {
            a.phone = acc;
        }
        return a;
    }

    /**
     * Synchronized so that the uid count and the put happen as one step.
     */
    private synchronized Account newAccount(String acc, String pwdMd5) {
        Account a = new Account();
        // Derived from the current map sizes: the first account gets 100000, and since a guest
        // counts in both accounts and guests, the next uid after a first guest is 100002.
        a.uid = String.valueOf(100000 + accounts.size() + guests.size() + thirdParty.size());
        a.acc = acc;
        a.nickname = acc;
        a.pwd = pwdMd5;
        accounts.put(acc, a);
        return a;
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The raw query stays encoded; parse decides per path how to decode it.
        String query = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        // Logged before parsing, so a request that later fails still shows in requests.
        requests.add(path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        // String.valueOf turns a missing header into "null", which is not a form, instead of
        // throwing.
        boolean form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
        // A form body is split raw and then fully decoded; otherwise the query wins over the body,
        // and /service/ paths keep their values as sent.
        Map<String, String> q = form ? formFields(body) : parse(query == null ? body : query, path.startsWith("/service/"));
        String reply;
        try {
            if (path.startsWith("/service/")) {
                reply = gss(path, q, body).toString();
            } else {
                reply = passport(path, q);
            }
        } catch (Refusal r) {
            // A Refusal becomes {code, msg} and any other exception becomes code -500; either way
            // the reply goes out with HTTP 200, so a client reads failure from the JSON.
            reply = envelope(r.code, r.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            reply = envelope(-500, "server error: " + e, null);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // The length is known in advance, because the reply is built in full first.
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the body and, with a 4096-byte buffer, never returns 0, so
        // the loop only stops at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Splits k=v pairs on '&' and the first '='; %XX is decoded, and extend_p is form-decoded. */
    static Map<String, String> parse(String s) {
        return parse(s, false);
    }

    /**
     * With raw, the values stay as sent: the GSS calls that post a hand-made "k=v&..." text sign the
     * values as they send them.
     */
    static Map<String, String> parse(String s, boolean raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=', or with '=' first (an empty key), is dropped; a key that repeats
            // keeps its last value.
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                // Outside extend_p a '+' becomes %2B before decoding, so "a=1+2" gives "1+2";
                // extend_p is decoded as a form, so "x+y" gives "x y", and inner can then parse
                // its text again.
                map.put(key, raw ? value : URLDecoder.decode(key.equals("extend_p") ? value : value.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, String> formFields(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        // Splitting before decoding keeps an encoded '&' or '=' inside a value; here a '+' becomes
        // a space.
        for (Map.Entry<String, String> e : parse(body, true).entrySet()) {
            map.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) {
        // Null is encoded as empty; URLEncoder writes a space as '+'.
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String envelope(int code, String msg, JSONObject data) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code).put("msg", msg == null ? "" : msg);
            // Error replies pass null data, so they carry only code and msg.
            if (data != null) {
                o.put("data", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    // ---------------------------------------------------------------- signatures

    private void checkSignature(Map<String, String> q, String bk) throws Refusal {
        // TreeMap sorts by key, so the string comes out the same whatever order the fields arrived
        // in.
        TreeMap<String, String> sorted = new TreeMap<>(q);
        sorted.remove("signature");
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            // Pairs are joined with no separator: {b=2, a=1} gives "a=1b=2", then ik, then bk when
            // a session key is given.
            s.append(e.getKey()).append('=').append(e.getValue());
        }
        s.append(ik);
        if (bk != null) {
            s.append(bk);
        }
        // A missing signature compares with null and fails with -100.
        if (!md5(s.toString()).equals(q.get("signature"))) {
            throw new Refusal(-100, "signature error");
        }
    }

    /** The inner signed string of extend_p (after an optional function_name) as a map, checked with ik and bk. */
    private Map<String, String> inner(Map<String, String> q, String bk) throws Refusal {
        String raw = q.getOrDefault("extend_p", "");
        // extend_p was already form-decoded by parse, and here it is parsed and decoded a second
        // time.
        Map<String, String> inner = parse(raw);
        // function_name takes no part in the inner signature.
        inner.remove("function_name");
        checkSignature(inner, bk);
        return inner;
    }

    // ---------------------------------------------------------------- passport and billing

    private String passport(String path, Map<String, String> q) throws Exception {
        // Init is answered first and without a signature check, since it is the call that hands
        // out ik.
        if (path.equals("/mobile/Init")) {
            return init(q);
        }
        // Looked up before the signature check because the session calls sign with the session's
        // bk; an unknown or missing lk gives null.
        Session session = sessions.get(q.getOrDefault("lk", ""));
        boolean type2 = path.equals("/mobile/getuserbalance") || path.equals("/mobile/SelectPayList")
                || path.equals("/mobile/recharge") || path.equals("/mobile/rechargegooglenotify");
        // These four calls need a live session; every other call may arrive here with a null
        // session, and the handler decides.
        if (type2 && session == null) {
            throw new Refusal(-1, "please log in again");
        }
        // Calls outside the four are checked with ik only, even when a session was found.
        checkSignature(q, type2 ? session.bk : null);
        switch (path) {
            case "/mobile/login":
            case "/mobile/Changelk":
                return login(path, q);
            case "/mobile/getchargeamountlist": {
                JSONArray list = new JSONArray();
                // ids count from 1 in the map's insertion order: with the defaults, id 1 has
                // amount 600 and name "60 coins".
                int id = 1;
                for (Map.Entry<Integer, Integer> e : chargeAmounts.entrySet()) {
                    list.put(new JSONObject().put("id", id++).put("amount", e.getValue()).put("name", e.getKey() + " coins"));
                }
                return ok(new JSONObject().put("amounts", list));
            }
            case "/mobile/getchargechannellist":
                // JSONArray copies the list's elements as they are at this moment.
                return ok(new JSONObject().put("channels", new JSONArray(chargeChannels)));
            default:
                // Everything else goes to account, with a session that may be null.
                return account(path, q, session);
        }
    }

    private static String ok(JSONObject data) {
        return envelope(0, "ok", data);
    }

    private String init(Map<String, String> q) throws JSONException {
        // A missing pid looks up the empty key, which gives null and is refused.
        String key = appKeys.get(q.getOrDefault("pid", ""));
        // sign = md5(rid + timestamp + appKey); a missing rid or timestamp enters the string as
        // "null".
        if (key == null || !md5(q.get("rid") + q.get("timestamp") + key).equals(q.get("sign"))) {
            return envelope(-9989, "unknown app or wrong key", null);
        }
        return ok(new JSONObject().put("ik", ik).put("app_an", floatButton ? 1 : 0).put("app_jp", camera ? 1 : 0)
                .put("app_gg", announcement).put("auth_real_name", authRealName ? 1 : 0));
    }

    private String login(String path, Map<String, String> q) throws Exception {
        String info = q.getOrDefault("info", "");
        String lt = q.getOrDefault("lt", "");
        String deviceId = info;
        String token = "";
        // lt 10 is third-party login, where info is URL-safe Base64 of "deviceId|token"; for every
        // other lt, info is the device id itself.
        if (lt.equals("10")) {
            String decoded = new String(Base64.getUrlDecoder().decode(info), StandardCharsets.UTF_8);
            int bar = decoded.indexOf('|');
            // Without a '|' the whole text is the device id and the token is empty, which
            // findForLogin refuses.
            deviceId = bar < 0 ? decoded : decoded.substring(0, bar);
            token = bar < 0 ? "" : decoded.substring(bar + 1);
        }
        JSONObject reply;
        try {
            // Changelk swaps an old lk for a new session on the same account; other paths find or
            // make the account according to lt.
            Account account = path.equals("/mobile/Changelk") ? relogin(q) : findForLogin(q, lt, token);
            reply = new JSONObject(ok(loginData(account, lt, q.getOrDefault("acc", ""))));
        } catch (Refusal r) {
            // Refusals are encrypted as well; other exceptions, such as bad Base64 in info, fall
            // through to handle and its plain -500 reply.
            reply = new JSONObject(envelope(r.code, r.getMessage(), null));
        }
        // The key is md5(deviceId), so the client decrypts with the same device id it sent.
        return encrypt(reply.toString(), md5(deviceId));
    }

    private Account relogin(Map<String, String> q) throws Refusal {
        // Removing the old session makes its lk and bk stop working at once; loginData then makes
        // a new pair.
        Session old = sessions.remove(q.getOrDefault("lk", ""));
        if (old == null) {
            throw new Refusal(9997, "login expired, please log in again");
        }
        return old.account;
    }

    private Account findForLogin(Map<String, String> q, String lt, String token) throws Refusal {
        String acc = q.getOrDefault("acc", "");
        String pwd = q.getOrDefault("pwd", "");
        // lt 5 and 7 are guest logins: acc is the client's guest id, and the same id returns the
        // same guest until bindguest removes it.
        if (lt.equals("5") || lt.equals("7")) {
            if (acc.isEmpty()) {
                throw new Refusal(90001, "no guest id");
            }
            Account guest = guests.get(acc);
            if (guest == null) {
                // A new guest gets the name "yk_" plus eight digits (10000000 to 99999999) and an
                // empty password.
                guest = newAccount("yk_" + (10000000 + random.nextInt(90000000)), "");
                guest.guest = true;
                guest.guestPwd = "g" + hex(4);
                guest.fresh = true;
                guests.put(acc, guest);
            }
            return guest;
        }
        if (lt.equals("10")) {
            if (token.isEmpty() || acc.isEmpty()) {
                throw new Refusal(-12, "the " + pwd + " sign-in gave no token");
            }
            // pwd carries the platform and acc the platform's id, which gives the "platform:id"
            // key form that BindThirdAccount uses; e.g. pwd "x.com" and acc "42" give the key
            // "x.com:42" and, on the first login, the account name "42&x".
            Account a = thirdParty.get(pwd + ":" + acc);
            if (a == null) {
                a = newAccount(acc + "&" + pwd.charAt(0), "");
                thirdParty.put(pwd + ":" + acc, a);
            }
            return a;
        }
        // All other login types go by account name or bound phone.
        Account a = findByName(acc);
        if (a == null) {
            throw new Refusal(90001, "account not found");
        }
        // A guest also takes its guestPwd, either plain or as MD5 hex.
        boolean guestPassword = a.guest && (pwd.equals(a.guestPwd) || pwd.equals(md5(a.guestPwd)));
        // An empty stored password never matches, so accounts made by guest or third-party login
        // can't log in this way except through guestPwd.
        if (!guestPassword && (a.pwd.isEmpty() || !a.pwd.equals(pwd))) {
            throw new Refusal(-11, "wrong password");
        }
        return a;
    }

    private Account findByName(String acc) {
        // An exact account name wins; only when there is none are the bound phones scanned, in no
        // set order.
        Account a = accounts.get(acc);
        if (a == null) {
            for (Account each : accounts.values()) {
                if (!each.phone.isEmpty() && each.phone.equals(acc)) {
                    return each;
                }
            }
        }
        return a;
    }

    private JSONObject loginData(Account a, String lt, String sentAcc) throws JSONException {
        Session session = new Session(a);
        String lk = hex(16);
        sessions.put(lk, session);
        // fresh is read and then cleared, so yknew is true only in the first login reply for a new
        // guest.
        boolean created = a.fresh;
        a.fresh = false;
        JSONArray third = new JSONArray();
        for (JSONObject t : a.third) {
            third.put(t);
        }
        JSONObject data = new JSONObject().put("lk", lk).put("bk", session.bk).put("uid", a.uid).put("nickname", a.nickname)
                .put("acc", a.acc).put("bindmobile", a.phone).put("bindemail", a.email).put("bindrealname", a.realName)
                .put("ykloginpwd", a.guest ? a.guestPwd : "").put("yknew", created);
        // the list is sent only when there are bindings: the client then takes the account out of its history
        return third.length() == 0 ? data : data.put("thirdbindinfo", third);
    }

    /**
     * keyHex is used as text: an MD5 hex is 32 characters, so the key is 32 bytes and the cipher
     * runs as AES-256.
     */
    static String encrypt(String json, String keyHex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyHex.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(LOGIN_IV));
        // The MIME encoder breaks the text into lines of 76 characters separated by CRLF.
        return Base64.getMimeEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For calls that need a login: with no session the call is refused with -1.
     */
    private Session need(Session session) throws Refusal {
        if (session == null) {
            throw new Refusal(-1, "please log in again");
        }
        return session;
    }

    private Account byAccAndUid(Map<String, String> q) throws Refusal {
        Account a = findByName(q.getOrDefault("acc", ""));
        // The uid is compared only when the request sends one.
        if (a == null || (q.containsKey("uid") && !a.uid.equals(q.get("uid")))) {
            throw new Refusal(90001, "account not found");
        }
        return a;
    }

    /**
     * Keys look like "reg:12345678901" or "bindphone:100000:12345678901", as some purposes carry a
     * uid.
     */
    private String makeCode(String purpose, String target, int digits) throws Refusal {
        String key = purpose + ":" + target;
        Long last = codeTimes.get(key);
        // The wait is checked before the count, so a request refused for coming too soon uses up
        // none of the codes allowed.
        if (last != null && System.currentTimeMillis() - last < codeInterval) {
            throw new Refusal(-6, "please wait a minute before asking for another code");
        }
        // The count rises before the compare, so with codesPerDay 5 the sixth request is refused,
        // and each refused request still adds to the count.
        if (codeCounts.merge(key, 1, Integer::sum) > codesPerDay) {
            throw new Refusal(-2, "too many codes today");
        }
        // A number with exactly digits digits: for 6 it is 100000 plus 0 to 899999, i.e. 100000 to
        // 999999; for 5 it is 10000 to 99999.
        String code = String.valueOf((int) Math.pow(10, digits - 1) + random.nextInt(9 * (int) Math.pow(10, digits - 1)));
        codes.put(key, code);
        // A new code replaces the old one and restarts both the wait and the lifetime.
        codeTimes.put(key, System.currentTimeMillis());
        lastCode.put(key, code);
        System.out.println("StandInServer: code for " + key + " is " + code);
        return code;
    }

    /** A wrong code is refused with wrongCode, one past its lifetime with 91004. */
    private void checkCode(String purpose, String target, String code, int wrongCode) throws Refusal {
        String key = purpose + ":" + target;
        // A matching code is not removed, so a check step and the final step can both pass with
        // the same code.
        if (code == null || !code.equals(codes.get(key))) {
            throw new Refusal(wrongCode, "wrong code");
        }
        // Only reached after a match, and makeCode stores codes and codeTimes together, so
        // codeTimes holds the key here.
        if (System.currentTimeMillis() - codeTimes.get(key) > codeLifetime) {
            throw new Refusal(91004, "the code has expired");
        }
    }

    /** True when a masked value (some characters replaced by '*') stands for the full one. */
    static boolean matchesMasked(String full, String masked) {
        // An empty full value matches nothing, so a phone or address that isn't bound can't be
        // unbound.
        if (full.isEmpty() || masked == null) {
            return false;
        }
        if (full.equals(masked)) {
            return true;
        }
        int at = masked.indexOf('@');
        if (at >= 0 && !full.endsWith(masked.substring(at))) {
            return false;
        }
        String head = at >= 0 ? masked.substring(0, at) : masked;
        String fullHead = at >= 0 ? full.substring(0, full.indexOf('@')) : full;
        int star = head.indexOf('*');
        // A masked value with no '*' that differs from full is refused.
        if (star < 0) {
            return false;
        }
        String prefix = head.substring(0, star);
        String suffix = head.substring(head.lastIndexOf('*') + 1);
        // Only the text before the first '*' and after the last '*' is compared, so "123*****901"
        // matches "12345678901"; the number of stars is not checked.
        return fullHead.startsWith(prefix) && fullHead.endsWith(suffix);
    }

    static String maskPhone(String phone) {
        // The first three and last three characters around five stars: "12345678901" gives
        // "123*****901"; a phone under 7 characters is returned unmasked.
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "*****" + phone.substring(phone.length() - 3);
    }

    static String maskMail(String mail) {
        int at = mail.indexOf('@');
        return at < 1 ? mail : mail.charAt(0) + "****" + mail.charAt(at - 1) + mail.substring(at);
    }

    private String account(String path, Map<String, String> q, Session session) throws Exception {
        String acc = q.getOrDefault("acc", "");
        switch (path) {
            case "/mobile/AccountReg": {
                // 6 to 18 letters or digits, the first a letter: "abc123" passes, "1abcde" and
                // "abc12" fail.
                if (!acc.matches("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$")) {
                    throw new Refusal(91000, "the account must be 6-18 letters or digits and start with a letter");
                }
                if (findByName(acc) != null) {
                    throw new Refusal(91001, "the account already exists");
                }
                // The password is stored as sent, whereas addAccount stores its MD5.
                Account a = newAccount(acc, q.getOrDefault("pwd", ""));
                a.realName = q.getOrDefault("realname", "");
                a.idCard = q.getOrDefault("idcard", "");
                return ok(new JSONObject().put("uid", a.uid));
            }
            case "/mobile/regsms": {
                String phone = q.getOrDefault("phone", "");
                if (findByName(phone) != null) {
                    throw new Refusal(-1, "the phone is already registered");
                }
                // The code is kept under the phone, and checkregsms and reg look it up under acc,
                // so acc there must be that phone.
                makeCode("reg", phone, 6);
                return ok(null);
            }
            case "/mobile/checkregsms":
                checkCode("reg", acc, q.get("code"), -3);
                return ok(null);
            case "/mobile/reg": {
                checkCode("reg", acc, q.get("code"), -3);
                // The name is checked again, as the phone may have been registered after its code
                // was sent.
                if (findByName(acc) != null) {
                    throw new Refusal(91001, "the phone is already registered");
                }
                Account a = newAccount(acc, q.getOrDefault("pwd", ""));
                a.phone = acc;
                return ok(new JSONObject().put("uid", a.uid));
            }
            case "/mobile/bindguest": {
                // The guest must be logged in; its balance and records move to the target, and the
                // guest is then dropped from guests and accounts while its sessions stay in
                // sessions.
                Account guest = need(session).account;
                if (!guest.guest) {
                    throw new Refusal(91002, "only a guest account can be bound");
                }
                Account target = findByName(acc);
                if (target == null) {
                    throw new Refusal(91004, "the account does not exist");
                }
                // The target's stored password is compared with pwd as sent.
                if (!target.pwd.equals(q.getOrDefault("pwd", ""))) {
                    throw new Refusal(91003, "wrong password");
                }
                target.balance += guest.balance;
                target.records.addAll(guest.records);
                // values().remove drops the guest's entry by value, because guests is keyed by the
                // client's guest id and not by the account.
                guests.values().remove(guest);
                accounts.remove(guest.acc);
                return ok(null);
            }
            case "/mobile/BindThirdAccount": {
                Account a = null;
                // Found by loginUid over every account, guest and third-party accounts included.
                for (Account each : allAccounts()) {
                    if (each.uid.equals(q.get("loginUid"))) {
                        a = each;
                    }
                }
                if (a == null) {
                    throw new Refusal(90001, "account not found");
                }
                String platform = q.getOrDefault("platformName", "");
                // This is the key that lt 10 login looks up, so after binding, a login with that
                // platform id reaches this account.
                String key = platform + ":" + q.getOrDefault("uid", "");
                // operate "0" binds; any other value, or none, unbinds.
                if ("0".equals(q.get("operate"))) {
                    if (thirdParty.containsKey(key)) {
                        throw new Refusal(91005, "this " + platform + " account is already bound");
                    }
                    // thirdInfo is URL-safe Base64 of the JSON that is kept and later sent back as
                    // thirdbindinfo.
                    JSONObject third = new JSONObject(new String(Base64.getUrlDecoder().decode(q.getOrDefault("thirdInfo", "")), StandardCharsets.UTF_8));
                    a.third.add(third);
                    thirdParty.put(key, a);
                } else {
                    // Only the account that the key is bound to may unbind it.
                    if (thirdParty.get(key) != a) {
                        throw new Refusal(91006, "this " + platform + " account is not bound");
                    }
                    thirdParty.remove(key);
                    // Removes each stored entry whose platform field equals platformName.
                    a.third.removeIf(t -> platform.equals(t.optString("platform")));
                }
                return ok(null);
            }
            case "/mobile/checkacc":
                return ok(new JSONObject().put("uid", byAccAndUid(q).uid));
            case "/mobile/checkemail": {
                // With a session the logged-in account is used and acc is ignored.
                Account a = session != null ? session.account : byAccAndUid(q);
                if (a.email.isEmpty()) {
                    throw new Refusal(-1, "no e-mail address is bound");
                }
                // The reply carries both the masked and the full address.
                return ok(new JSONObject().put("email", maskMail(a.email)).put("realemail", a.email));
            }
            case "/mobile/checkphone": {
                Account a = byAccAndUid(q);
                if (a.phone.isEmpty()) {
                    throw new Refusal(-1, "no phone is bound");
                }
                return ok(new JSONObject().put("fullphone", a.phone).put("phone", maskPhone(a.phone)));
            }
            case "/mobile/ResetPwdSmsNew":
                if (byAccAndUid(q).phone.isEmpty()) {
                    throw new Refusal(-1, "no phone is bound");
                }
                // The code is kept under acc, so CheckPhoneCodeNew and resetpwd have to send the
                // same acc.
                makeCode("resetphone", acc, 6);
                return ok(null);
            case "/mobile/CheckPhoneCodeNew":
                checkCode("resetphone", acc, q.get("code"), -3);
                return ok(null);
            case "/mobile/resetpwd":
                checkCode("resetphone", acc, q.get("code"), -3);
                // The new password is stored as sent, and the code stays usable until its lifetime
                // runs out.
                byAccAndUid(q).pwd = q.getOrDefault("pwd", "");
                return ok(null);
            case "/mobile/FindPwdSendEmail":
                if (byAccAndUid(q).email.isEmpty()) {
                    throw new Refusal(-1, "no e-mail address is bound");
                }
                // Mail codes have five digits and phone codes six.
                makeCode("resetmail", acc, 5);
                return ok(null);
            case "/mobile/FindPwdEmailAuth":
                checkCode("resetmail", acc, q.get("code"), -3);
                return ok(null);
            case "/mobile/FindPwdByEmailResetPwd":
                checkCode("resetmail", acc, q.get("code"), -3);
                byAccAndUid(q).pwd = q.getOrDefault("pwd", "");
                return ok(null);
            default:
                // Every other path needs a logged-in session, or it is refused with -1.
                return member(path, q, need(session));
        }
    }

    private List<Account> allAccounts() {
        return new ArrayList<>(accounts.values());
    }

    private String member(String path, Map<String, String> q, Session session) throws Exception {
        Account a = session.account;
        String phone = q.getOrDefault("phone", "");
        switch (path) {
            case "/mobile/BindPhoneSms":
                // A bad number gives -4 here but -1 in BindPhone.
                if (!phone.matches("^0?1[0-9]{10}$")) {
                    throw new Refusal(-4, "the phone number is not valid");
                }
                if (findByName(phone) != null) {
                    throw new Refusal(-1, "the phone is already bound");
                }
                // The purpose includes the uid, so a code that one account asked for can't bind a
                // phone for another.
                makeCode("bindphone:" + a.uid, phone, 6);
                return ok(null);
            case "/mobile/BindPhone":
                if (!phone.matches("^0?1[0-9]{10}$")) {
                    throw new Refusal(-1, "the phone number is not valid");
                }
                checkCode("bindphone:" + a.uid, phone, q.get("code"), -3);
                a.phone = phone;
                return ok(null);
            case "/mobile/UnBindPhoneSms":
                // phone may be the masked form that checkphone returns, e.g. "123*****901".
                if (!matchesMasked(a.phone, phone)) {
                    throw new Refusal(-1, "this phone is not bound");
                }
                // Unbind codes are kept under the uid, not under the phone.
                makeCode("unbindphone", a.uid, 6);
                return ok(null);
            case "/mobile/UnBindPhone":
                if (!matchesMasked(a.phone, phone)) {
                    throw new Refusal(-1, "this phone is not bound");
                }
                checkCode("unbindphone", a.uid, q.get("code"), -3);
                a.phone = "";
                return ok(null);
            case "/mobile/BindEmailSendSms": {
                String email = q.getOrDefault("email", "");
                for (Account each : allAccounts()) {
                    // Compared without regard to case across every account, the caller's own
                    // included.
                    if (email.equalsIgnoreCase(each.email)) {
                        throw new Refusal(-1, "the e-mail address is already bound");
                    }
                }
                makeCode("bindmail:" + a.uid, email, 5);
                return ok(null);
            }
            case "/mobile/BindEmailBySms":
                // A wrong code gives -2 here and -3 in the other code checks.
                checkCode("bindmail:" + a.uid, q.getOrDefault("email", ""), q.get("code"), -2);
                // The address is stored in the case it was sent in.
                a.email = q.get("email");
                return ok(null);
            case "/mobile/UnBindEmailSms":
                if (!matchesMasked(a.email, q.get("email"))) {
                    throw new Refusal(-1, "this e-mail address is not bound");
                }
                makeCode("unbindmail", a.uid, 5);
                return ok(null);
            case "/mobile/UnBindEmailBySms":
                // This step reads the masked address from the field mail, while UnBindEmailSms
                // reads it from email.
                if (!matchesMasked(a.email, q.get("mail"))) {
                    throw new Refusal(-1, "this e-mail address is not bound");
                }
                checkCode("unbindmail", a.uid, q.get("code"), -3);
                a.email = "";
                return ok(null);
            case "/mobile/ResetPwdUseOldPwd":
                // oldpwd is compared as sent with the stored password; a missing oldpwd never
                // matches.
                if (!a.pwd.equals(q.get("oldpwd"))) {
                    throw new Refusal(-1, "the old password is wrong");
                }
                a.pwd = q.getOrDefault("newpwd", "");
                return ok(null);
            case "/mobile/UserAuthRealname":
                // Both fields must be present and non-empty.
                if (q.getOrDefault("realname", "").isEmpty() || q.getOrDefault("cardId", "").isEmpty()) {
                    throw new Refusal(-1, "please enter your name and ID card number");
                }
                a.realName = q.get("realname");
                a.idCard = q.get("cardId");
                return ok(null);
            case "/mobile/getuserbalance":
                return ok(new JSONObject().put("balance", a.balance));
            case "/mobile/SelectPayList": {
                // Pages count from 1: pageIndex 2 with pageSize 15 returns records 15 to 29, and
                // rowCount gives the full count.
                int index = Integer.parseInt(q.getOrDefault("pageIndex", "1"));
                int size = Integer.parseInt(q.getOrDefault("pageSize", "15"));
                JSONArray list = new JSONArray();
                for (int i = (index - 1) * size; i < Math.min(a.records.size(), index * size); i++) {
                    list.put(a.records.get(i));
                }
                return ok(new JSONObject().put("rowCount", a.records.size()).put("list", list));
            }
            case "/mobile/recharge":
                return recharge(q, session);
            case "/mobile/rechargegooglenotify": {
                if (billingDown) {
                    throw new Refusal(-1, "billing is down for maintenance");
                }
                // The inner extend_p string is signed with ik and the session's bk.
                Map<String, String> inner = inner(q, session.bk);
                String tradeId = inner.getOrDefault("googleTradeId", "");
                // An order made by recharge is reused; a notice with no such order makes one from
                // the Base64 JSON in para, with amount 0.
                JSONObject order = orders.get(tradeId);
                if (order == null) {
                    String para = new String(Base64.getMimeDecoder().decode(inner.getOrDefault("para", "")), StandardCharsets.UTF_8);
                    order = new JSONObject().put("product_id", new JSONObject(para).optString("productId")).put("amount", 0);
                    orders.put(tradeId, order);
                }
                // notified keeps a repeated notice for the same trade id from adding a second
                // record, though it is still answered ok.
                if (!order.optBoolean("notified")) {
                    order.put("notified", true);
                    // Pay is the order's stored amount (the sent amount times 1000), and the time
                    // goes out as "/Date(ms)/".
                    a.records.add(new JSONObject().put("type", "pay").put("Pay", order.optInt("amount"))
                            .put("Remark", order.optString("product_id")).put("Createtime", "/Date(" + System.currentTimeMillis() + ")/"));
                }
                return ok(null);
            }
            default:
                throw new Refusal(-404, "unknown call " + path);
        }
    }

    private String recharge(Map<String, String> q, Session session) throws Exception {
        // A coin top-up sends no item order string; an item order's is signed.
        Map<String, String> inner = q.getOrDefault("extend_p", "").isEmpty() ? new LinkedHashMap<String, String>() : inner(q, session.bk);
        // "P", the time in milliseconds, then 0 to 999.
        String payTradeNo = "P" + System.currentTimeMillis() + random.nextInt(1000);
        double amount = Double.parseDouble(q.getOrDefault("amount", "0"));
        String outTradeNo = inner.getOrDefault("out_trade_no", "");
        // amount is stored times 1000 and rounded: "0.99" becomes 990.
        JSONObject order = new JSONObject().put("product_id", inner.getOrDefault("product_id", ""))
                .put("out_trade_no", outTradeNo).put("amount", (int) Math.round(amount * 1000)).put("pay_trade_no", payTradeNo);
        // A channel listed as on comes before the Google path, whatever extend_p holds.
        if (listedChannel(q.get("cid"))) {
            // These orders are keyed by pay_trade_no; cid is known to be digits here, because
            // listedChannel matched it against an int.
            orders.put(payTradeNo, order.put("cid", Integer.parseInt(q.get("cid"))).put("pname", q.get("pname")));
            // The order string the channel's app pays, handed over in Base64.
            String orderInfo = "out_trade_no=" + payTradeNo + "&subject=" + enc(q.get("pname")) + "&total_amount=" + amount;
            return ok(new JSONObject().put("cid", order.getInt("cid")).put("out_trade_no", outTradeNo)
                    .put("pay_trade_no", Base64.getEncoder().encodeToString(orderInfo.getBytes(StandardCharsets.UTF_8))));
        }
        String tradeId = inner.getOrDefault("googleTradeId", "");
        // Any other order must have cid 9 and a googleTradeId in the signed extend_p.
        if (!"9".equals(q.get("cid")) || tradeId.isEmpty()) {
            throw new Refusal(-2, "only Google Play orders with a Google order id, and the listed channels, are taken");
        }
        // putIfAbsent keeps the first order for a trade id, so a repeated recharge neither
        // replaces it nor clears notified.
        orders.putIfAbsent(tradeId, order);
        return ok(new JSONObject().put("cid", 9).put("pay_trade_no", payTradeNo).put("out_trade_no", outTradeNo));
    }

    /** Whether chargeChannels lists the channel as on. */
    private boolean listedChannel(String cid) {
        // Iterating a synchronizedList needs the list's own lock.
        synchronized (chargeChannels) {
            for (JSONObject channel : chargeChannels) {
                // A missing cid is null and matches nothing; optInt gives 0 for a channel that has
                // no cid.
                if (channel.optInt("status") == 1 && String.valueOf(channel.optInt("cid")).equals(cid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The orders the billing calls recorded, by Google order id (other channels: by pay_trade_no). */
    public Map<String, JSONObject> orders() {
        // The live map, not a copy, so a test sees later changes.
        return orders;
    }

    // ---------------------------------------------------------------- GSS

    private static String field(String body, String key) {
        // Parses the whole body again, raw, on each call, so values stay as sent.
        return parse(body, true).getOrDefault(key, "");
    }

    private JSONObject gss(String path, Map<String, String> q, String body) throws Exception {
        // Errors here go back as status and msg inside this object instead of a Refusal envelope.
        JSONObject reply = new JSONObject().put("status", 0);
        String ts = q.getOrDefault("ts", "");
        switch (path) {
            case "/service/account/login/do": {
                String data = q.getOrDefault("data", "");
                // The sign string takes the fields in key-name order, with data and deviceid
                // URL-encoded, then ts and the app key.
                String expected = md5(q.get("country") + enc(data) + enc(q.get("deviceid")) + q.get("gss_appid") + q.get("language")
                        + q.get("platform_id") + ts + GSS_APP_KEY);
                if (!expected.equals(q.get("sign"))) {
                    return reply.put("status", 1).put("msg", "sign error");
                }
                // data carries the passport lk, which ties the GSS login to a passport session.
                Session session = sessions.get(data);
                if (session == null) {
                    return reply.put("status", 2).put("msg", "not logged in to the passport");
                }
                // The GSS uid is "9" plus the passport uid, e.g. 100000 gives "9100000", and stays
                // the same on every later login.
                String gssUid = gssUsers.computeIfAbsent(session.account.uid, k -> "9" + k);
                // data1 is a JSON object sent as a string.
                return reply.put("gss_uid", gssUid).put("data1", new JSONObject().put("uid", gssUid)
                        .put("is_activation", true).toString()).put("data2", gssUid);
            }
            case "/service/account/preparelogin": {
                // The values sorted by key name and joined with no keys or separators, then the
                // app key.
                Map<String, String> signed = new TreeMap<>(q);
                signed.remove("sign");
                StringBuilder s = new StringBuilder();
                for (String v : signed.values()) {
                    s.append(v);
                }
                if (!md5(s + GSS_APP_KEY).equals(q.get("sign"))) {
                    return reply.put("status", 1).put("msg", "sign error");
                }
                return reply.put("data", new JSONObject().put("package", q.get("data")).put("ts", ts));
            }
            case "/service/account/accountTransferBackup": {
                String uid = q.getOrDefault("gss_uid", "");
                String password = q.getOrDefault("password", "");
                if (!md5(q.get("gss_app_id") + uid + enc(password) + ts + GSS_APP_KEY).equals(q.get("sign"))) {
                    return reply.put("status", 1).put("msg", "sign error");
                }
                // Eight uppercase hex characters.
                String code = hex(4).toUpperCase();
                transfers.put(code, new String[]{uid, password});
                return reply.put("data", new JSONObject().put("code", code));
            }
            case "/service/account/accountTransfer": {
                String code = q.getOrDefault("code", "");
                String password = q.getOrDefault("password", "");
                // gss_uid goes into the sign only and is not compared with the uid stored for the
                // code.
                if (!md5(enc(code) + q.get("gss_app_id") + q.get("gss_uid") + enc(password) + ts + GSS_APP_KEY).equals(q.get("sign"))) {
                    return reply.put("status", 1).put("msg", "sign error");
                }
                String[] t = transfers.get(code);
                if (t == null) {
                    return reply.put("status", 2).put("msg", "unknown transfer code");
                }
                // A wrong password leaves the code usable; only a successful transfer removes it.
                if (!t[1].equals(password)) {
                    return reply.put("status", 3).put("msg", "wrong password");
                }
                transfers.remove(code);
                return reply;
            }
            case "/service/bulletin/list": {
                JSONArray list = new JSONArray();
                for (String b : bulletins) {
                    list.put(new JSONObject().put("channel", q.get("channel")).put("content", b));
                }
                return reply.put("data", list);
            }
            case "/service/order/ordernumber/do":
                return reply.put("data", "O" + System.currentTimeMillis() + random.nextInt(1000));
            case "/service/order/generate/do": {
                // The body fields in key-name order, read raw, then the app key.
                String expected = md5(field(body, "game_receipts") + field(body, "gss_appid") + field(body, "gss_uid")
                        + field(body, "is_report") + field(body, "item_id") + field(body, "order_id")
                        + field(body, "order_money") + field(body, "product_name") + field(body, "ts") + GSS_APP_KEY);
                if (!expected.equals(field(body, "sign"))) {
                    // This call gives status as the strings "1" and "0", where the other GSS calls
                    // use numbers.
                    return reply.put("status", "1").put("msg", "sign error");
                }
                // paySign is md5(order_id + app key), and createTime is in seconds.
                return reply.put("status", "0").put("data", new JSONObject().put("itemId", field(body, "item_id"))
                        .put("accountId", field(body, "gss_uid")).put("paySign", md5(field(body, "order_id") + GSS_APP_KEY))
                        .put("createTime", String.valueOf(System.currentTimeMillis() / 1000)));
            }
            // Accepted with status 0 and nothing checked.
            case "/service/game/login2game/do":
            case "/service/game/upload/log":
            case "/service/game/upload/customLog":
                return reply;
            default:
                return reply.put("status", -404).put("msg", "unknown call " + path);
        }
    }

    // ---------------------------------------------------------------- helpers

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // 32 lowercase hex characters, two for each digest byte.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Twice bytes lowercase hex characters: hex(16) gives 32 and hex(8) gives 16.
     */
    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }
}

// Stand-in for the app's own server and for WeChat's open API, started by the tests: the JDK's HttpServer on
// 127.0.0.1 at a free port, with accounts, sessions, sent codes and WeChat accounts kept in memory.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class StandInServer implements HttpHandler {

    public static class Account {
        public String nickname;
        public String face = "";
        public String mobile;
        public String token = UUID.randomUUID().toString();
        public Map<String, String> rongcloud = new HashMap<>();
        public transient String passwd, pmid, wx_openid, wx_unionid;
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, Map<String, String>> sessions = new HashMap<>(); // cookie -> mobile -> code sent
    private final Map<String, String> lastCodes = new HashMap<>();             // mobile -> last code sent to it
    private final Map<String, Account> accounts = new HashMap<>();             // mobile -> account
    private final Map<String, JsonObject> wechatUsers = new HashMap<>();       // openid -> WeChat user
    private final Map<String, String> refreshTokens = new HashMap<>();         // WeChat refresh token -> openid
    private final Map<String, String> accessTokens = new HashMap<>();          // WeChat access token -> openid

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // what the phone of that mobile got by SMS
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public synchronized Account account(String mobile) {
        return accounts.get(mobile);
    }

    // adds a WeChat account and gives back the refresh token that its sign-in hands over
    public synchronized String addWechatUser(String openid, String unionid, String nickname, String headimgurl) {
        JsonObject user = new JsonObject();
        user.addProperty("openid", openid);
        user.addProperty("unionid", unionid);
        user.addProperty("nickname", nickname);
        user.addProperty("headimgurl", headimgurl);
        wechatUsers.put(openid, user);
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, openid);
        return refreshToken;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement answer;
        if (path.startsWith("/sns/")) {
            answer = wechat(path, parse(exchange.getRequestURI().getRawQuery()));
        } else {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null) {
                cookie = "SESSION=" + UUID.randomUUID();
                exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
            }
            Map<String, String> session = sessions.computeIfAbsent(cookie, k -> new HashMap<>());
            answer = api(form.get("API"), new JsonParser().parse(form.get("data")).getAsJsonObject(), session);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject api(String api, JsonObject data, Map<String, String> session) {
        String mobile = field(data, "mobile");
        boolean signup = "passport/signup".equals(api), wxbind = "passport/wxbind".equals(api);
        if ("magic/sendsms".equals(api)) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            session.put(mobile, code);
            lastCodes.put(mobile, code);
            return answer("0", "验证码已发送", new JsonObject()); // the code goes to the phone alone
        } else if (!signup && !wxbind && !"passport/login".equals(api)) {
            return answer("404", "没有这个接口", null);
        } else if (mobile == null || session.get(mobile) == null
                || !session.get(mobile).equals(field(data, "sms_code"))) {
            return answer("101", "验证码不正确", null);
        }
        Account account = accounts.get(mobile);
        if (signup && account != null) {
            return answer("102", "该手机号已注册", null);
        } else if (account == null) {
            account = new Account();
            account.mobile = mobile;
            account.nickname = "用户" + mobile.substring(mobile.length() - 4);
            account.rongcloud.put("uuid", UUID.randomUUID().toString());
            account.rongcloud.put("token", UUID.randomUUID().toString());
            account.rongcloud.put("appkey", "stand-in-appkey");
            accounts.put(mobile, account);
        }
        if (signup) {
            account.passwd = field(data, "passwd");
            account.pmid = field(data, "pmid");
        } else if (wxbind) {
            account.wx_openid = field(data, "wx_openid");
            account.wx_unionid = field(data, "wx_unionid");
            account.nickname = field(data, "wx_nickname");
            account.face = field(data, "wx_headimgurl");
        }
        return answer("0", "成功", new Gson().toJsonTree(account));
    }

    private JsonObject wechat(String path, Map<String, String> query) {
        String openid = query.get("openid"), refreshed = refreshTokens.get(query.get("refresh_token"));
        // Unlike WeChat, this ignores appid and grant_type, and the answer carries only
        // access_token and openid, with no new refresh_token, expires_in or scope.
        if (path.equals("/sns/oauth2/refresh_token") && refreshed != null) {
            // Access tokens here never expire, unlike WeChat's.
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, refreshed);
            JsonObject token = new JsonObject();
            token.addProperty("access_token", accessToken);
            token.addProperty("openid", refreshed);
            return token;
        } else if (path.equals("/sns/userinfo") && openid != null && openid.equals(accessTokens.get(query.get("access_token")))) {
            // WeChat's userinfo answer carries more fields, such as sex, city and country; this
            // gives back only the four fields passed to addWechatUser.
            return wechatUsers.get(openid);
        }
        // WeChat uses different error codes for a bad refresh token and a bad access token; here
        // every failure gets errcode 40001.
        JsonObject error = new JsonObject();
        error.addProperty("errcode", 40001);
        error.addProperty("errmsg", "invalid credential");
        return error;
    }

    private static JsonObject answer(String error, String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("message", message);
        answer.add("data", data);
        return answer;
    }

    private static String field(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : null;
    }

    private static Map<String, String> parse(String pairs) {
        Map<String, String> map = new HashMap<>();
        if (pairs != null) {
            for (String pair : pairs.split("&")) {
                String[] parts = pair.split("=", 2);
                map.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}

/*
 * Stand-in for the mobile SOAP gateway of the com.evdalix framework (not the real service): POST /soap/PlatformBase
 * with the form fields RouteName, UserAccount, AppID, ResponseType, AppInfo, Parameters and the WSHeader header.
 * Init opens a session under the static keys of the app's key file (STATIC_REQUEST_KEY / STATIC_RESPONSE_KEY, AES)
 * and hands out per-session keys; ADLoginUser checks the users below, CheckAppVerInfo tells the latest version,
 * QueryDeviceInfo keeps the device's details. Answers are <string xmlns="http://tempuri.org/">encrypted XML</string>;
 * a request without a known session gets a plain ReturnCode -10.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SoapRoutes {
    /** The keys of the gateway's key file: requests of Init are encrypted with the first, its answer with the second. */
    public static final String STATIC_REQUEST_KEY = "gatewayStaticReq";
    public static final String STATIC_RESPONSE_KEY = "gatewayStaticRsp";
    public static final String LATEST_VERSION = "4.4.0";

    public static void register(StandInServer server) {
        // session id -> {c2sKey, s2cKey}
        final Map<String, String[]> sessions = server.state("soap.sessions", new ConcurrentHashMap<String, String[]>());
        final Map<String, String> users = server.state("soap.users", new ConcurrentHashMap<String, String>());
        users.put("zhangsan", "Secret&1");
        // session id -> the device's details
        final Map<String, String> devices = server.state("soap.devices", new ConcurrentHashMap<String, String>());

        server.route("POST", "/soap/PlatformBase", ex -> {
            String route = ex.form("RouteName");
            String header = ex.header("WSHeader");
            String sessionId = aes(false, STATIC_REQUEST_KEY, text(header, "SessionID"));
            String answer;
            String key;
            if ("Init".equals(route)) {
                if (sessionId == null || sessionId.isEmpty()) {
                    plain(ex, "-10", "会话无效");
                    return;
                }
                String[] keys = {UUID.randomUUID().toString().substring(0, 16), UUID.randomUUID().toString().substring(0, 16)};
                sessions.put(sessionId, keys);
                answer = "<ReturnCode>0</ReturnCode><MobileInit><SessionID>" + sessionId + "</SessionID><c2sKey>" + keys[0]
                        + "</c2sKey><s2cKey>" + keys[1] + "</s2cKey><c2sType>AES</c2sType><s2cType>AES</s2cType>"
                        + "<QueryDev>true</QueryDev></MobileInit>";
                key = STATIC_RESPONSE_KEY;
            } else {
                String[] keys = sessionId == null ? null : sessions.get(sessionId);
                if (keys == null) {
                    plain(ex, "-10", "会话无效");
                    return;
                }
                String parameters = aes(false, keys[0], ex.form("Parameters"));
                key = keys[1];
                if (parameters == null) {
                    answer = "<ReturnCode>-1</ReturnCode><ReturnMsg>参数无法解密</ReturnMsg>";
                } else if ("ADLoginUser".equals(route)) {
                    String name = unescape(text(parameters, "UserName"));
                    String password = text(parameters, "Password");
                    Matcher cdata = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL).matcher(password == null ? "" : password);
                    StringBuilder pwd = new StringBuilder();
                    while (cdata.find())
                        pwd.append(cdata.group(1));
                    answer = users.containsKey(name) && users.get(name).equals(pwd.toString())
                            ? "<ReturnCode>0</ReturnCode><UserInfo><UserName>" + name + "</UserName></UserInfo>"
                            : "<ReturnCode>1</ReturnCode><ReturnMsg>用户名或密码错误</ReturnMsg>";
                } else if ("CheckAppVerInfo".equals(route)) {
                    answer = "<ReturnCode>0</ReturnCode><CheckAppVersion><IsNewVersion>true</IsNewVersion><UpdateAppVer>"
                            + LATEST_VERSION + "</UpdateAppVer></CheckAppVersion>";
                } else if ("QueryDeviceInfo".equals(route)) {
                    devices.put(sessionId, parameters);
                    answer = "<ReturnCode>0</ReturnCode>";
                } else {
                    answer = "<ReturnCode>1</ReturnCode><ReturnMsg>未知接口 " + route + "</ReturnMsg>";
                }
            }
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                    + aes(true, key, answer) + "</string>";
            ex.send(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        });
    }

    static void plain(StandInServer.Exchange ex, String code, String message) throws Exception {
        String body = "<ReturnCode>" + code + "</ReturnCode><ReturnMsg>" + message + "</ReturnMsg>";
        ex.send(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static String text(String xml, String tag) {
        if (xml == null)
            return null;
        int start = xml.indexOf("<" + tag + ">"), end = xml.indexOf("</" + tag + ">");
        return start < 0 || end < start ? null : xml.substring(start + tag.length() + 2, end);
    }

    static String unescape(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** AES/ECB/PKCS5 with the key's UTF-8 bytes fitted to 16, text in Base64, as the framework does; null when it fails. */
    static String aes(boolean encrypt, String key, String text) {
        if (text == null || text.isEmpty())
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            if (encrypt)
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

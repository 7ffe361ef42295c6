/*
 * Runs the SOAP gateway client's static calls against the test app's server and checks what
 * reaches each callback. The shared FNConstantPool singleton carries the keys and the session
 * between calls. Init must come first; before it, calls are refused. A successful Init also leads
 * the gateway to receive the device details, and later AD login, version check and generic invoke
 * reuse the session. Clearing the server's session table shows how a gateway error code is passed
 * through. A second test checks that an already percent-encoded URL path is not re-encoded.
 */
package com.evdalix.android.phone.framework.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdalix.android.phone.framework.net.constant.FNConstantPool;
import com.evdalix.android.phone.framework.net.encryanddecry.AESHelper;
import com.evdalix.android.phone.framework.net.report.ReportBodyUtil;
import com.evdalix.android.phone.framework.net.util.FrameworkNetConfig;
import com.evdalix.android.phone.framework.net.util.HNAXmllParserUtil;
import com.evdalix.android.phone.framework.net.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import standin.server.SoapRoutes;
import standin.server.StandInServer;

/** The SOAP gateway client against the gateway stand-in: initialise, AD login, version check, other operations. */
@RunWith(RobolectricTestRunner.class)
public class HNANetWorkUtilTest {

    /** What a callback got: {"ok", result} or {code, otherName, message}. */
    static class Result implements HNANetWorkUtil.OnResultCallback {
        /**
         * Callbacks may land on a worker thread while await polls from the test thread, so the
         * field is volatile.
         */
        volatile String[] got;

        public void resultCallback(String result) {
            got = new String[]{"ok", result};
        }

        public void resultCodeCallback(String returnCode, String otherName, String message) {
            got = new String[]{returnCode, otherName, message};
        }

        /**
         * Polls up to 200 times at 25 ms, about 5 s in all. Each pass idles the main looper, so
         * callbacks posted there get to run. If no answer arrives, it fails with "no answer".
         */
        String[] await() throws InterruptedException {
            for (int i = 0; i < 200 && got == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("no answer", got);
            return got;
        }
    }

    @Test
    public void initLoginCheckVersionAndInvoke() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = com.quaviro.sled.TestApp.server();
        // the deployment's settings: the gateway address and the key file's keys
        FrameworkNetConfig.setRequestURL(server.url() + "soap");
        // The key XML carries the server's static request and response keys, each AES-encrypted
        // under ReportBodyUtil.mKey, so that client and server can share keys.
        FNConstantPool.getInstance().HNA_KEY = HNAXmllParserUtil.getHNAKey("<Key><reqEncrpytType>AES</reqEncrpytType>"
                + "<respEncrpytType>AES</respEncrpytType><publicKey1>" + AESHelper.encrypt(SoapRoutes.STATIC_REQUEST_KEY, ReportBodyUtil.mKey)
                + "</publicKey1><privateKey1>" + AESHelper.encrypt(SoapRoutes.STATIC_RESPONSE_KEY, ReportBodyUtil.mKey) + "</privateKey1></Key>");
        // Clearing the singleton's init info makes the client act as not yet initialised, whatever
        // an earlier test left behind.
        FNConstantPool.getInstance().initializationInfo = null;

        // nothing but Init before Init
        Result early = new Result();
        HNANetWorkUtil.checkVersion(context, early);
        // This is read without await, so the refusal must reach the callback before checkVersion
        // returns.
        assertEquals("ERROR_INIT", early.got[1]);

        Result init = new Result();
        HNANetWorkUtil.initialize(context, init);
        assertEquals("0", init.await()[1]);
        assertNotNull(FNConstantPool.getInstance().initializationInfo.getSessionID());
        // the gateway asked for the device's details, and got them
        Map<String, String> devices = server.state("soap.devices", null);
        // The device details reach the server after the Init answer, so this polls the same way as
        // Result.await until the session id shows up as a key.
        for (int i = 0; i < 200 && !devices.containsKey(FNConstantPool.getInstance().initializationInfo.getSessionID()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(devices.get(FNConstantPool.getInstance().initializationInfo.getSessionID()).contains("<UdOSVersion>"));

        Result login = new Result();
        // A good login goes to resultCallback, where element 0 is "ok" and element 1 is the
        // gateway's user XML.
        HNANetWorkUtil.ADLoginUser(context, "zhangsan", "Secret&1", login);
        assertEquals("ok", login.await()[0]);
        assertTrue(login.got[1].contains("<UserName>zhangsan</UserName>"));

        Result wrong = new Result();
        // The password contains the CDATA terminator "]]>". It must travel as data, so the gateway
        // sees a wrong password and answers code "1" with its error text, rather than the request
        // breaking.
        HNANetWorkUtil.ADLoginUser(context, "zhangsan", "]]>nope", wrong);
        assertEquals("1", wrong.await()[1]);
        assertEquals("用户名或密码错误", wrong.got[2]);

        Result version = new Result();
        HNANetWorkUtil.checkVersion(context, version);
        assertTrue(version.await()[1].contains("<UpdateAppVer>" + SoapRoutes.LATEST_VERSION + "</UpdateAppVer>"));

        Result unknown = new Result();
        // An operation the gateway does not know comes back as code "1" through the code callback.
        HNANetWorkUtil.commonInvoke(context, "NoSuchOperation", "<Parameters></Parameters>", unknown);
        assertEquals("1", unknown.await()[1]);

        // the gateway forgot the session: its plain error code comes through
        Map<String, String[]> sessions = server.state("soap.sessions", null);
        sessions.clear();
        Result expired = new Result();
        HNANetWorkUtil.ADLoginUser(context, "zhangsan", "Secret&1", expired);
        // With the server's session gone, the gateway's "-10" and its message reach the callback
        // unchanged.
        assertEquals("-10", expired.await()[1]);
        assertEquals("会话无效", expired.got[2]);
    }

    @Test
    public void anEscapedPathIsRequestedAsGiven() throws Exception {
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setBody("ok"));
        web.start();
        // The (String) null cast picks the three-argument getString overload.
        assertEquals("ok", HttpUtil.getInstance().getString(RuntimeEnvironment.getApplication(), web.url("/files/a%20b").toString(), (String) null));
        // The server must see %20 as sent, not a double-encoded %2520.
        assertEquals("/files/a%20b", web.takeRequest(10, TimeUnit.SECONDS).getPath());
        web.shutdown();
    }
}

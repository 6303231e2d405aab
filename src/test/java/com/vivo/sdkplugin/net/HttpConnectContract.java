/*
 * Runs one set of request tests against each HttpConnectSDK client through six abstract adapter
 * calls that each subclass supplies. Every test sends through connect to the StandInPayServer and
 * checks the codes reported via answered. Those codes are 300 for an answer, 205 when a path keeps
 * failing, 202 with no network or a failed URL-type request, and 207 after disconnect. setUp gives
 * the telephony shadow the device id that must arrive as imei. codes and results are instance
 * fields, so JUnit's new instance per test starts them empty.
 */
package com.vivo.sdkplugin.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What both HttpConnectSDK classes must do, against the stand-in server. Each client's test adapts
 * its class to these few calls; the callback's reports land in {@link #codes} and {@link #results}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HttpConnectContract {
    /**
     * Values of connect's type argument; on a failing path URL_GET reports 202, where POST reports
     * 205.
     */
    protected static final int GET = 0, POST = 1, URL_GET = 2, URL_POST = 3, HEAD = 4;
    /**
     * answered asserts that every report carries this tag, so an adapter must hand it to its
     * client unchanged.
     */
    protected static final String TAG = "caller's tag";

    /**
     * One entry per report in callback order, so index i of both lists belongs to the i-th report.
     */
    protected final List<Integer> codes = new ArrayList<Integer>();
    protected final List<String> results = new ArrayList<String>();
    protected StandInPayServer server;
    protected Context app;
    /** The proxy address the client is made with. */
    protected String proxyIp;

    /** Makes one client (on first use) and runs connect on it; the callback calls {@link #answered}. */
    protected abstract void connect(String url, HashMap<String, String> map, int type, int tries);

    /**
     * Repeats the previous request on the same client; in failuresReportTheirCodes it sends
     * exactly one more request.
     */
    protected abstract void connectAgain();

    /**
     * After this, connect reports 207 and sends nothing.
     */
    protected abstract void disconnect();

    protected abstract byte[] compress(byte[] data) throws IOException;

    /**
     * Must end every line with "\n", turn "\r\n" into "\n" and close the stream.
     */
    protected abstract String convertStreamToString(InputStream in);

    /**
     * Must give 2 for connected Wi-Fi, 1 for connected mobile, and 0 when disconnected or without
     * an active network.
     */
    protected abstract int getConnectionType(Context context);

    protected void answered(Object tag, int code, String result) {
        assertEquals(TAG, tag);
        codes.add(code);
        results.add(result);
    }

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("865000000000001");
    }

    @After
    public void tearDown() {
        PayTestSupport.stop(server);
    }

    private HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Reads the arguments as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void postsAFormWithTheGeneralFields() throws Exception {
        // Tries 2 and a good path give a single 300 report. The client adds imei, cs "0" and
        // elapsedtime and keeps the caller's model. It must log neither the imei nor the answer.
        connect(server.url() + "/vcoin/payReport", map("note", "点卡", "model", "M1"), POST, 2);

        assertEquals(List.of(300), codes);
        assertEquals("200", new JSONObject(results.get(0)).getString("respCode"));
        StandInPayServer.Request sent = server.requests("/vcoin/payReport").get(0);
        assertEquals("点卡", sent.params.get("note"));
        assertEquals("865000000000001", sent.params.get("imei"));
        assertEquals("M1", sent.params.get("model"));
        assertEquals("0", sent.params.get("cs"));
        assertTrue(sent.params.containsKey("elapsedtime"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("865000000000001") || item.msg.contains("respCode"));
        }
    }

    @Test
    public void getSendsTheQueryWithCityInGbkAndHeadSendsNothing() throws Exception {
        // A GET carries city and a name with a space intact and adds model. HEAD sends no
        // parameters and must leave the caller's map unchanged. A null map still gives 300.
        connect(server.url() + "/vcoin/payReport", map("city", "深圳", "name", "张 三"), GET, 2);
        HashMap<String, String> headMap = map("name", "x");
        connect(server.url() + "/vcoin/payReport", headMap, HEAD, 2);
        connect(server.url() + "/vcoin/payReport", null, GET, 2);

        assertEquals(List.of(300, 300, 300), codes);
        List<StandInPayServer.Request> sent = server.requests("/vcoin/payReport");
        assertEquals("深圳", sent.get(0).params.get("city"));
        assertEquals("张 三", sent.get(0).params.get("name"));
        assertEquals(Build.MODEL, sent.get(0).params.get("model"));
        assertTrue(sent.get(1).params.isEmpty());
        assertEquals(map("name", "x"), headMap);
    }

    @Test
    public void eventDataIsTheWholeBodyGzipped() throws Exception {
        connect(server.url() + "/vcoin/event/report", map("sdkeventdata", "first\nsecond"), POST, 2);

        // The answer's received count of 12 matches the 12 characters of "first\nsecond", which is
        // the whole body once unzipped, with no form fields.
        assertEquals(12, new JSONObject(results.get(0)).getInt("received"));
        StandInPayServer.Request sent = server.requests("/vcoin/event/report").get(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new GZIPInputStream(new ByteArrayInputStream(sent.body)).transferTo(body);
        assertEquals("first\nsecond", body.toString("UTF-8"));
    }

    @Test
    public void elogIsUploadedAsAMultipartFile() throws Exception {
        File log = File.createTempFile("elog", ".txt");
        try (FileWriter w = new FileWriter(log)) {
            w.write("crash at line 7");
        }
        // An elog value names a file that the client uploads as a multipart part with its file
        // name, beside plain parts for the other fields; the file is deleted as soon as connect
        // returns.
        connect(server.url() + "/vcoin/payReport", map("elog", log.getPath(), "kind", "crash"), POST, 2);
        log.delete();

        assertEquals(List.of(300), codes);
        String body = new String(server.requests("/vcoin/payReport").get(0).body, StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"elog\"; filename=\"" + log.getName() + "\""));
        assertTrue(body.contains("crash at line 7"));
        assertTrue(body.contains("name=\"kind\""));
    }

    @Test
    public void failuresReportTheirCodes() {
        // Tries 2 on an unknown path means three requests, the first plus two retries, then one
        // 205 report with a null result.
        connect(server.url() + "/no/such/path", map("a", "1"), POST, 2);
        assertEquals(List.of(205), codes);
        assertEquals(3, server.requests("/no/such/path").size());
        assertNull(results.get(0));

        connectAgain();
        assertEquals(List.of(205, 205), codes);
        assertEquals(4, server.requests("/no/such/path").size());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, connect reports 202; after disconnect it reports 207. The empty
        // payReport log shows that neither sent anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        connect(server.url() + "/vcoin/payReport", map("a", "1"), POST, 2);
        assertEquals(202, (int) codes.get(2));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        disconnect();
        connect(server.url() + "/vcoin/payReport", map("a", "1"), POST, 2);
        assertEquals(List.of(205, 205, 202, 207), codes);
        assertTrue(server.requests("/vcoin/payReport").isEmpty());
    }

    @Test
    public void urlConnectionTypesReportTheAnswer() throws Exception {
        // Tries 0 with URL_POST still gives 300 and sends the request-hs header "post"; a URL_GET
        // to an unknown path reports 202 with a null result.
        connect(server.url() + "/vcoin/payReport", map("a", "1"), URL_POST, 0);
        assertEquals(List.of(300), codes);
        assertEquals("200", new JSONObject(results.get(0)).getString("respCode"));
        assertEquals("post", server.requests("/vcoin/payReport").get(0).headers.getFirst("request-hs"));
        connect(server.url() + "/no/such/path", map("a", "1"), URL_GET, 0);
        assertEquals(List.of(300, 202), codes);
        assertNull(results.get(1));
    }

    @Test
    public void aProxyIsToldTheTargetsHostAndDefaultPort() {
        // proxyIp is the server's host:port, so the server acts as the proxy and records the
        // request under the absolute target URL as its path. X-Online-Host names the target with
        // port 80 added, since the URL gives none.
        proxyIp = server.url().substring("http://".length());
        connect("http://pay.example/vcoin/payReport", map("a", "1"), URL_GET, 0);
        assertEquals("pay.example:80",
                server.requests("/http:/pay.example/vcoin/payReport").get(0).headers.getFirst("X-Online-Host"));
    }

    @Test
    public void aMobileProxyIsNotUsedOnceOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            connect(server.url() + "/vcoin/payReport", map("a", "1"), POST, 0);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        shadowOf(cm).setActiveNetworkInfo(wifi);
        connect(server.url() + "/vcoin/payReport", map("a", "1"), POST, 0);
        assertEquals(List.of(202, 300), codes);
    }

    @Test
    public void compressAndConvertStreamToString() throws Exception {
        byte[] text = "数字游戏 number game".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // compress must produce gzip data that GZIPInputStream turns back into the exact input
        // bytes.
        new GZIPInputStream(new ByteArrayInputStream(compress(text))).transferTo(back);
        assertArrayEquals(text, back.toByteArray());

        boolean[] closed = new boolean[1];
        // Overriding close records whether convertStreamToString closes the stream it was given.
        InputStream in = new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals("a\nb\n", convertStreamToString(in));
        assertTrue(closed[0]);
    }

    @Test
    public void connectionTypeTellsWifiMobileAndNone() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, getConnectionType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, getConnectionType(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, getConnectionType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, getConnectionType(app));
    }
}

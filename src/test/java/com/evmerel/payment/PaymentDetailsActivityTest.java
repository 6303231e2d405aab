/*
 * Drives PaymentDetailsActivity with the extras its caller passes. The screen posts the activity
 * id, appId and package name to /vcoin/activity/details. It then either shows the answer's HTML in
 * a WebView, or keeps its progress view and shows the bbk_pay_request_failed toast. AsyncTask work
 * runs inline and open idles the main looper, so every test reads the finished screen as soon as
 * open returns. One test points the "payment.server" property at an HTTP server that answers HTML
 * instead of JSON.
 */
package com.evmerel.payment;

import static com.evmerel.payment.JCardActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evmerel.payment.util.ResourceUtil;
import com.sun.net.httpserver.HttpServer;
import com.vivo.sdkplugin.accounts.BBKAccountManager;
import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentDetailsActivityTest {
    private StandInPayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        PayTestSupport.stop(server);
    }

    /** Opens the details screen as its caller does; a null activity id is left out. */
    private PaymentDetailsActivity open(String activityId) {
        Intent intent = new Intent(app, PaymentDetailsActivity.class).putExtra("title", "活动详情")
                .putExtra("appId", "a1").putExtra("gamePackageName", app.getPackageName());
        if (activityId != null) {
            intent.putExtra("activityId", activityId);
        }
        PaymentDetailsActivity details = Robolectric.buildActivity(PaymentDetailsActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main thread before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void detailsOfTheServerAreShownInTheWebView() {
        PaymentDetailsActivity details = open("7");

        assertEquals("活动详情", ((TextView) view(details, "title")).getText().toString());
        StandInPayServer.Request request = server.requests("/vcoin/activity/details").get(0);
        assertEquals("7", request.params.get("activityId"));
        assertEquals("a1", request.params.get("appId"));
        assertEquals(app.getPackageName(), request.params.get("packageName"));
        // Opening the screen also stores the gamePackageName extra with BBKAccountManager.
        assertEquals(app.getPackageName(), new BBKAccountManager(app).getGamePackageName());
        WebView web = view(details, "action_details_content");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view(details, "load_progress").getVisibility());
        // The heading carries the id 7 that was sent, which shows the WebView got this answer's
        // data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>活动 7</h3>"));
    }

    @Test
    public void anAnswerOtherThan200KeepsTheProgressAndShowsTheRequestFailedToast() {
        PaymentDetailsActivity details = open(null);

        // Exactly one request is made; after the non-200 answer the progress view stays and the
        // content stays hidden.
        assertEquals(1, server.requests("/vcoin/activity/details").size());
        assertEquals(View.VISIBLE, view(details, "load_progress").getVisibility());
        assertEquals(View.GONE, view(details, "action_details_content").getVisibility());
        assertEquals(app.getString(ResourceUtil.getStringId(app, "bbk_pay_request_failed")),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableAnswerShowsTheRequestFailedToast() throws Exception {
        // Port 0 lets the system pick a free port; every path gets a 200 whose body is HTML, which
        // cannot be read as JSON.
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        garbled.start();
        try {
            System.setProperty("payment.server", "http://127.0.0.1:" + garbled.getAddress().getPort());
            PaymentDetailsActivity details = open("7");

            // A 200 answer that cannot be read is treated as a failed request: the same toast is
            // shown and the progress view stays.
            assertEquals(app.getString(ResourceUtil.getStringId(app, "bbk_pay_request_failed")),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, view(details, "load_progress").getVisibility());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            garbled.stop(0);
        }
    }

    @Test
    public void backAndTheLeftButtonFinish() {
        PaymentDetailsActivity details = open("7");
        // The left title button is shown with the bbk_back label and finishes the screen when
        // clicked; a second instance checks that back does the same.
        TextView left = view(details, "titleLeftBtn");
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(app.getString(ResourceUtil.getStringId(app, "bbk_back")), left.getText().toString());
        left.performClick();
        assertTrue(details.isFinishing());

        PaymentDetailsActivity backed = open("7");
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }
}

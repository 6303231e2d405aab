/*
 * Checks the form that PaymentActionDetailsInit posts to /vcoin/activity/actionDetails as soon as
 * it is constructed, read back from the StandInPayServer's request log through sent. setUp starts
 * that server and makes AsyncTask work run on the calling thread, so the post has finished when
 * the constructor returns. Each later instance's request sits at the next index.
 */
package com.evmerel.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PaymentActionDetailsInitTest {
    private StandInPayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Without this inline executor the constructor's post could still be queued, and sent(0)
        // would find no request.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        PayTestSupport.stop(server);
    }

    private Map<String, String> sent(int index) {
        return server.requests("/vcoin/activity/actionDetails").get(index).params;
    }

    @Test
    public void creatingItPostsTheActionDetails() {
        new PaymentActionDetailsInit(app, "a1", "u1");

        Map<String, String> fields = sent(0);
        // The key set must match exactly, so an extra or a missing field fails; imei only has to
        // be present, its value is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("version", "appId", "model", "imei", "packageName", "origin", "uid")),
                fields.keySet());
        assertEquals("2.0.9", fields.get("version"));
        assertEquals("a1", fields.get("appId"));
        assertEquals(Build.MODEL, fields.get("model"));
        assertEquals(app.getPackageName(), fields.get("packageName"));
        assertEquals("2", fields.get("origin"));
        assertEquals("u1", fields.get("uid"));
    }

    @Test
    public void secondConstructorSendsTheExtraUidAndOriginIsOneOnlyForAStartedPlugin() {
        new PaymentActionDetailsInit(app, "a1", "x9", true);
        assertEquals("a1", sent(0).get("appId"));
        assertEquals("x9", sent(0).get("uid"));

        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.vivo.sdkplugin";
        shadowOf(app.getPackageManager()).installPackage(plugin);
        new PaymentActionDetailsInit(app, "a1", "u1");
        assertEquals("2", sent(1).get("origin"));

        // With the plugin package installed but no flag, origin stayed "2"; committing
        // apkPluginStarted in the account preferences as well turns it to "1". commit writes at
        // once, so the next constructor reads the flag.
        app.getSharedPreferences("VivoBaseAccount", Context.MODE_PRIVATE).edit()
                .putBoolean("apkPluginStarted", true).commit();
        new PaymentActionDetailsInit(app, "a1", "u1");
        assertEquals("1", sent(2).get("origin"));
    }
}

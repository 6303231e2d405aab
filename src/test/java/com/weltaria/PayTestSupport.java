package com.weltaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.weltaria.ad.PaySqliteHelper;
import com.weltaria.stub.StandInPayServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the stand-in server, the permission a user grants, and waiting for the app's threads. */
public final class PayTestSupport {

    private PayTestSupport() {
    }

    /** Starts the stand-in server, points the code at it and grants the phone-state permission. */
    public static StandInPayServer startServer() throws Exception {
        StandInPayServer server = new StandInPayServer();
        System.setProperty("payment.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // each test has its own application and database directory
        Field instance = PaySqliteHelper.class.getDeclaredField("instence");
        instance.setAccessible(true);
        instance.set(null, null);
        return server;
    }

    public static void stop(StandInPayServer server) {
        server.stop();
        System.clearProperty("payment.server");
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

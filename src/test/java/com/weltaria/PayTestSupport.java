/*
 * Shared set-up and driving steps for the purchase tests. startServer must come before any buy: it
 * publishes the server address through the payment.server system property, drops the cached order
 * store and resets the pay status. stop undoes the property. A purchase then runs
 * buyAndOpenCashier followed by payWithCard. Each of these waits for a pay-status change through
 * waitFor, which drains the main looper between polls so that work posted from the app's
 * background threads is delivered.
 */
package com.weltaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belvitro.iqoo.payment.CardCashierActivity;
import com.vivo.sdkplugin.Utils.MResource;
import com.weltaria.ad.PayManagerTemplate;

import com.weltaria.ad.PaySqliteHelper;
import com.weltaria.stub.StandInPayServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the stand-in server, the permission a user grants, and waiting for the app's threads. */
public final class PayTestSupport {
    /** A card number and password of the card length (16) that the tests pay with. */
    public static final String CARD = "6217000010012345";
    public static final String PASSWORD = "8888000011112222";

    private PayTestSupport() {
    }

    /** Starts the stand-in server, points the code at it and grants the phone-state permission. */
    public static StandInPayServer startServer() throws Exception {
        StandInPayServer server = new StandInPayServer();
        // Set before the first buy so that the order request already goes to this server.
        System.setProperty("payment.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        resetOrderStore();
        // Starting from ADR_IAP_BOTTOM means an ADR_IAP_FAIL left by an earlier test cannot end
        // the wait in buyAndOpenCashier at once.
        PayManagerTemplate.getInstance().setPayStatus(PayManagerTemplate.ADR_IAP_BOTTOM);
        return server;
    }

    /** Each test has its own application and database directory, so the shared store starts anew. */
    public static void resetOrderStore() throws Exception {
        // The cached helper is cleared through the static field spelled instence; if that name
        // changes, getDeclaredField throws NoSuchFieldException and every test that calls
        // startServer fails in set-up.
        Field instance = PaySqliteHelper.class.getDeclaredField("instence");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static void stop(StandInPayServer server) {
        server.stop();
        System.clearProperty("payment.server");
    }

    /** Buys an item as the game engine does and opens the card cashier that the order starts. */
    public static CardCashierActivity buyAndOpenCashier(String productId) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PayManagerTemplate.buyProductStatic(productId);
        // Either outcome ends the wait. A started activity means the order was created. A failed
        // status means no cashier will open, and the method then returns null.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                || PayManagerTemplate.getPayStatusStatic() == PayManagerTemplate.ADR_IAP_FAIL);
        // getNextStartedActivity removes the intent that peekNextStartedActivity only looked at,
        // so a later call will not see the same cashier again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(CardCashierActivity.class, intent).setup().get();
    }

    /** Types a card number and password into the cashier as a user would, taps pay and waits for the result. */
    public static void payWithCard(CardCashierActivity cashier, String cardNumber, String password) throws InterruptedException {
        ((EditText) cashier.findViewById(MResource.getIdByName(cashier, "id", "card_number"))).setText(cardNumber);
        ((EditText) cashier.findViewById(MResource.getIdByName(cashier, "id", "card_passwd"))).setText(password);
        cashier.findViewById(MResource.getIdByName(cashier, "id", "cashier_pay_btn")).performClick();
        // The wait ends on any status other than ADR_IAP_PROCESS, success or failure alike, so the
        // caller must check which one it got.
        waitFor(() -> PayManagerTemplate.getPayStatusStatic() != PayManagerTemplate.ADR_IAP_PROCESS);
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs toasts, broadcasts and callbacks posted to the main thread, and the 20
            // ms sleep lets the app's worker threads move on; a condition that never holds becomes
            // an AssertionError after 60000 ms instead of hanging the build.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

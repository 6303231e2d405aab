/*
 * End-to-end purchase tests that run the real pay manager, cashier screen and order store against
 * StandInPayServer. They assert on the pay status, the requests the server logged, the latest
 * toast and the stored order rows. setUp starts a new server before every test and tearDown stops
 * it. Each test therefore begins at ADR_IAP_BOTTOM with an empty request log, a fresh order store
 * and the phone-state permission granted. Paths that fail are checked to leave no undelivered
 * order behind. The paid path is followed from recording through restore, a repeat buy and
 * delivery.
 */
package com.weltaria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.belvitro.iqoo.payment.CardCashierActivity;
import com.vivo.sdkplugin.aidl.VivoUnionManager;
import com.weltaria.PayTestSupport;
import com.weltaria.number.vivo.R;
import com.weltaria.stub.StandInPayServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private StandInPayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PayTestSupport.stop(server);
    }

    @Test
    public void unpaidCardFailsAndVoidsTheOrder() throws Exception {
        // No card or order is marked paid, so StandInPayServer reports the order as not paid
        // ("2"); the cashier submits once, sees the failure and voids the order, which leaves
        // nothing for restore.
        CardCashierActivity cashier = PayTestSupport.buyAndOpenCashier("number_hint");
        PayTestSupport.payWithCard(cashier, PayTestSupport.CARD, PayTestSupport.PASSWORD);

        assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
        assertEquals(1, server.requests("/onlinePay/card/submitOrder").size());
        assertEquals(PayTestSupport.CARD, server.requests("/onlinePay/card/submitOrder").get(0).params.get("cardNo"));
        // The amount goes to the server as a string with two decimals, "1.00" for this item, not
        // as a float such as "1.0".
        assertEquals("1.00", server.requests("/onlinePay/card/submitOrder").get(0).params.get("orderAmount"));
        assertEquals(1, server.requests("/onlinePay/voidOrder").size());
        assertEquals("", PayManagerTemplate.restoreProductStatic("number_hint"));
    }

    @Test
    public void paidCardIsRecordedRestoredReusedAndClosedOnDelivery() throws Exception {
        // Marking the card number rather than an order makes any order later submitted with this
        // card count as paid, because the server links order and card when the card submit
        // arrives.
        server.markPaid(PayTestSupport.CARD);
        CardCashierActivity cashier = PayTestSupport.buyAndOpenCashier("number_undo");
        // The rows are keyed by the game's storeOrder, while the cashier's transNo is the server's
        // order number, which the store keeps as pltOrderNum.
        String order = server.requests("/vcoin/trade").get(0).params.get("storeOrder");
        String transNo = cashier.getIntent().getBundleExtra("payment_params").getString("transNo");
        PayTestSupport.payWithCard(cashier, PayTestSupport.CARD, PayTestSupport.PASSWORD);

        assertEquals(PayManagerTemplate.ADR_IAP_SUCCESS, PayManagerTemplate.getPayStatusStatic());
        assertTrue(server.requests("/onlinePay/voidOrder").isEmpty());
        List<PayData> rows = PaySqliteHelper.getInstance(app).queryAll(order);
        assertEquals(1, rows.size());
        assertEquals(transNo, rows.get(0).pltOrderNum);
        assertEquals("number_undo", rows.get(0).productId);
        // A paid but undelivered row: this item's price 2.0, status 0 until delivery, serverStatus
        // 1.
        assertEquals(2.0f, rows.get(0).productPrice, 0.001f);
        assertEquals(0, rows.get(0).status);
        assertEquals(1, rows.get(0).serverStatus);

        // While that row is undelivered, restore hands back the game's order number for the item.
        assertTrue(PayManagerTemplate.isNeedResotreStatic());
        assertEquals(order, PayManagerTemplate.restoreProductStatic("number_undo"));

        // buying the item again while it is undelivered hands back the paid order without paying
        assertEquals(order, PayManagerTemplate.buyProductStatic("number_undo"));
        assertEquals(PayManagerTemplate.ADR_IAP_SUCCESS, PayManagerTemplate.getPayStatusStatic());
        // A single trade request in the log shows the repeat buy created no new order.
        assertEquals(1, server.requests("/vcoin/trade").size());

        // Confirming delivery sets the row's status to 1, so restore returns "" even though the
        // row itself stays in the store.
        PayManagerTemplate.buySuccessCallBackFormUserStatic(order);
        assertEquals("", PayManagerTemplate.restoreProductStatic("number_undo"));
        assertEquals(1, PaySqliteHelper.getInstance(app).queryAll(order).get(0).status);
    }

    @Test
    public void unknownItemFailsWithoutAnOrder() {
        // An unknown product id gives "" and the fail status without any request reaching the
        // server.
        assertEquals("", PayManagerTemplate.buyProductStatic("no_such_item"));
        assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
        assertTrue(server.requests("/vcoin/trade").isEmpty());
    }

    @Test
    public void noNetworkFailsWithItsToast() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the phone look offline, so the buy fails with the network
        // toast before the order request.
        shadowOf(cm).setActiveNetworkInfo(null);

        PayManagerTemplate.buyProductStatic("number_hint");

        assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
        assertEquals(app.getString(R.string.bbk_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("/vcoin/trade").isEmpty());
    }

    @Test
    public void answerWithBadSignatureFailsAndOpensNoCashier() throws Exception {
        // The game signs with "", so any other key produces a signature the client rejects; no
        // cashier starts, so buyAndOpenCashier returns null once the status turns to fail.
        server.signKey = "not the game's key";

        assertNull(PayTestSupport.buyAndOpenCashier("number_hint"));

        assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
        assertEquals(app.getString(R.string.bbk_pay_inipay_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cashierWithMissingParametersReportsFailure() throws Exception {
        Bundle params = new Bundle();
        params.putString("package", app.getPackageName());
        params.putString("transNo", "V1");
        params.putString("signature", "s");
        params.putString("useMode", "00");
        params.putString("productName", "n");
        params.putString("productDes", "d");
        params.putString("userId", "u");
        // no price
        PayManagerTemplate.getInstance().setPayStatus(PayManagerTemplate.ADR_IAP_PROCESS);
        Intent intent = new Intent(app, CardCashierActivity.class).putExtra("payment_params", params);

        CardCashierActivity cashier = Robolectric.buildActivity(CardCashierActivity.class, intent).setup().get();
        PayTestSupport.waitFor(() -> PayManagerTemplate.getPayStatusStatic() != PayManagerTemplate.ADR_IAP_PROCESS);

        // Without a price the cashier finishes itself and reports failure before anything is
        // submitted.
        assertTrue(cashier.isFinishing());
        assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
        assertTrue(server.requests("/onlinePay/card/submitOrder").isEmpty());
    }

    @Test
    public void payIsSupportedAsTheManifestSays() throws Exception {
        assertTrue(PayManagerTemplate.isSupportPayStatic());
        // Changing the SupportPay meta-data after start changes the answer, so isSupportPayStatic
        // reads the manifest value on each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("SupportPay", false);
        assertFalse(PayManagerTemplate.isSupportPayStatic());
    }

    @Test
    public void stopUnregistersTheResultListener() throws Exception {
        PayManagerTemplate manager = PayManagerTemplate.getInstance();
        manager.stop();
        manager.setPayStatus(PayManagerTemplate.ADR_IAP_PROCESS);

        // Idling the main looper delivers the broadcast; because stop unregistered the listener,
        // the status stays at ADR_IAP_PROCESS.
        VivoUnionManager.sendPayResult(app, "V1", false, "4006", "late");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(PayManagerTemplate.ADR_IAP_PROCESS, PayManagerTemplate.getPayStatusStatic());
        // init registers the listener again, so the same failing result (code 4006) now moves the
        // status to ADR_IAP_FAIL.
        manager.init(app);
        VivoUnionManager.sendPayResult(app, "V1", false, "4006", "now");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PayManagerTemplate.ADR_IAP_FAIL, PayManagerTemplate.getPayStatusStatic());
    }
}

package com.belvitro.iqoo.payment.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.belvitro.iqoo.payment.model.OrderInfo;
import com.evmerel.payment.payment.FixedAnswerServer;
import com.vivo.sdkplugin.accounts.BBKAccountManager;
import com.vivo.sdkplugin.aidl.VivoUnionManager;
import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentHelperTest {
    private StandInPayServer server;
    private Activity activity;
    private PaymentHelper helper;

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class, intent(payParams())).setup().get();
        helper = new PaymentHelper(activity);
    }

    @After
    public void tearDown() {
        // Both are static fields that tests change, logOnOff through detectPayParameter and
        // sPayType directly. Without this reset, later tests would see the old values.
        OrderInfo.logOnOff = false;
        VivoUnionManager.sPayType = 0;
        PayTestSupport.stop(server);
    }

    private static Intent intent(Bundle params) {
        // The helper reads its parameters from the bundle extra "payment_params". An intent
        // without that extra is the last case in eachMissingParameterFails.
        return new Intent().putExtra("payment_params", params);
    }

    /**
     * The bundle holds every key detectPayParameter requires. logOnOff is set so the test can see
     * it copied into OrderInfo's static flag.
     */
    private static Bundle payParams() {
        Bundle b = new Bundle();
        b.putString("package", "com.weltaria.number.vivo");
        b.putString("transNo", "V100");
        b.putString("signature", "sig");
        b.putString("useMode", "00");
        b.putString("productName", "hint");
        b.putString("productDes", "a hint");
        b.putString("userId", "u1");
        b.putDouble("price", 12.5);
        b.putBoolean("logOnOff", true);
        return b;
    }

    private static OrderInfo cardOrder() {
        OrderInfo order = new OrderInfo();
        order.setPackageN("com.weltaria.number.vivo");
        order.setTransNo("V100");
        order.setSignature("sig");
        order.setUserId("u1");
        order.setPrice(12.5);
        order.setCard_num(PayTestSupport.CARD);
        order.setCard_pwd(PayTestSupport.PASSWORD);
        order.setCard_type("100004");
        order.setCard_amount("12.50");
        return order;
    }

    /**
     * Returns the parameters of the most recent request to that path, so assertions read what the
     * latest call sent even when earlier calls used the same path.
     */
    private Map<String, String> last(String path) {
        return server.requests(path).get(server.requests(path).size() - 1).params;
    }

    @Test
    public void payParametersFillTheOrderAndTempUuidComesBeforeTheIntentsUser() {
        OrderInfo order = new OrderInfo();
        assertTrue(helper.detectPayParameter(order));
        assertEquals("V100", order.getTransNo());
        assertEquals("sig", order.getSignature());
        assertEquals("hint", order.getProductName());
        assertEquals("u1", order.getUserId());
        assertEquals(12.5, order.getPrice(), 0);
        assertTrue(OrderInfo.logOnOff);
        // The package from the parameters is also stored as the account's game package name, which
        // a new BBKAccountManager can read back.
        assertEquals("com.weltaria.number.vivo", new BBKAccountManager(activity).getGamePackageName());

        // A tempUuid saved under VivoBaseAccount wins over the intent's userId "u1", as the second
        // order shows.
        activity.getSharedPreferences("VivoBaseAccount", 0).edit().putString("tempUuid", "temp-user").commit();
        order = new OrderInfo();
        assertTrue(helper.detectPayParameter(order));
        assertEquals("temp-user", order.getUserId());
    }

    @Test
    public void eachMissingParameterFails() {
        // Each pass drops one key from a full bundle, so a false result points at that key alone;
        // the key is also the assertion message.
        for (String key : new String[] { "package", "transNo", "signature", "useMode", "productName", "productDes", "userId", "price" }) {
            Bundle params = payParams();
            params.remove(key);
            activity.setIntent(intent(params));
            assertFalse(key, helper.detectPayParameter(new OrderInfo()));
        }
        activity.setIntent(new Intent());
        assertFalse(helper.detectPayParameter(new OrderInfo()));
    }

    @Test
    public void initialPaySendsEachTypeToItsAddress() throws Exception {
        OrderInfo order = cardOrder();
        // Pay type 4 goes to the card submit path and is sent as orderFrom "4". The card number,
        // password, amount and card type go out as cardNo, cardPwd, cardAmt and frpid.
        JSONObject card = helper.initialPay(order, 4);
        assertEquals("200", card.getString("respCode"));
        assertEquals("V100", card.getString("vivoOrder"));
        Map<String, String> sent = last("/onlinePay/card/submitOrder");
        assertEquals("6217000010012345", sent.get("cardNo"));
        assertEquals("8888000011112222", sent.get("cardPwd"));
        assertEquals("12.50", sent.get("cardAmt"));
        assertEquals("100004", sent.get("frpid"));
        // The price 12.5 is sent with two decimals, as "12.50".
        assertEquals("12.50", sent.get("orderAmount"));
        assertEquals("4", sent.get("orderFrom"));
        assertEquals("0", sent.get("payTypeFront"));
        assertEquals("u1", sent.get("uid"));
        assertEquals("2", sent.get("origin"));

        Locale locale = Locale.getDefault();
        // Under a German locale, formatting with the default locale would write "12,50". The
        // assertion below shows the amount still uses a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            helper.initialPay(order, 3);
        } finally {
            Locale.setDefault(locale);
        }
        sent = last("/onlinePay/tenpay/submitOrder");
        assertEquals("12.50", sent.get("orderAmount"));
        assertEquals("3", sent.get("orderFrom"));
        // The tenpay path carries no card fields.
        assertNull(sent.get("cardNo"));

        // With sPayType set to 1, pay type 1 goes to the plain submit path, and payTypeFront is
        // sent as "1" where the card order sent "0".
        VivoUnionManager.sPayType = 1;
        helper.initialPay(order, 1);
        sent = last("/onlinePay/submitOrder");
        assertEquals("V100", sent.get("vivoOrder"));
        assertEquals("1", sent.get("payTypeFront"));
        assertEquals("2", sent.get("origin"));
    }

    /** Takes the code's own 20 s pause between the pending and the paid answer. */
    @Test
    public void cardStatusIsPolledWhilePendingAndANon200AnswerGivesNothing() throws Exception {
        server.markPaid("V100", 1);
        String status = helper.detectCardPayResult(cardOrder(), 4);
        assertEquals("0", new JSONObject(status).getString("payResult"));
        assertEquals(2, server.requests("/onlinePay/card/queryStatus").size());

        // This server always answers respCode 500. One request and a null result show that a
        // non-200 answer ends polling at once.
        FixedAnswerServer failing = new FixedAnswerServer("{\"respCode\":\"500\"}");
        try {
            assertNull(helper.detectCardPayResult(cardOrder(), 4));
            assertEquals(1, failing.requests.get());
        } finally {
            failing.stop();
        }
    }

    @Test
    public void voidingTriesThreeTimesAndStopsAtTheFirst200() throws Exception {
        helper.initialPay(cardOrder(), 4);
        // The first void is accepted on its first try, so exactly one voidOrder request is made.
        assertTrue(helper.updatePayForFail(cardOrder(), 4));
        assertEquals(1, server.requests("/onlinePay/voidOrder").size());
        assertEquals("V100", last("/onlinePay/voidOrder").get("vivoOrder"));

        // voided already, so each try is refused
        assertFalse(helper.updatePayForFail(cardOrder(), 4));
        // The one earlier request plus three refused tries make four.
        assertEquals(4, server.requests("/onlinePay/voidOrder").size());
    }

    @Test
    public void installPayPluginWithoutAPluginAssetFails() {
        // The result is -1 when no plugin asset is packaged with the test app.
        assertEquals(-1, helper.installPayPlugin());
    }

    @Test
    public void installMessageOpensTheInstallDialogForThatApk() {
        // A message with what set to 2 and the apk path as obj is the install request. Idling the
        // main looper lets the handler run and show the dialog.
        Message message = Message.obtain(helper.mHandler, 2, "/data/cache/payment_plugin.apk");
        helper.mHandler.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(activity.getResources().getIdentifier("bbk_install_plugin_title", "string",
                activity.getPackageName())), shadowOf(dialog).getTitle());
        // The positive button starts a view intent for the file URI with the package-archive MIME
        // type, which is how the system installer is asked to open an apk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file:///data/cache/payment_plugin.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}

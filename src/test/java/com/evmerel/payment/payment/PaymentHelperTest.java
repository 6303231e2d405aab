/*
 * Tests PaymentHelper on an Activity launched with the payParams bundle. It covers checking pay
 * parameters into an OrderInfo, card and balance payments and recharges, polling their results,
 * coin payment, voiding a failed order and the plugin install paths. setUp gives the telephony
 * shadow a device id before the activity and helper are built, and starts the server whose request
 * log the tests read. cardOrder builds a full card order, writing through set the fields that
 * otherwise only server answers fill. Tests send that order on channel 4 for the card or on
 * channel 1 for the remainder.
 */
package com.evmerel.payment.payment;

import static com.evmerel.payment.PaymentActivityControllerTest.payParams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.util.UtilTool;
import com.vivo.sdkplugin.accounts.BBKAccountManager;
import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.lang.reflect.Field;
import java.util.HashMap;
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

    /** An activity of another app, which has no WeChat pay entry. */
    public static class OtherAppActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.other";
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        shadowOf((TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("865000000000001");
        activity = Robolectric.buildActivity(Activity.class, intent(payParams())).setup().get();
        helper = new PaymentHelper(activity);
    }

    @After
    public void tearDown() {
        PayTestSupport.stop(server);
    }

    private static Intent intent(Bundle params) {
        return new Intent().putExtra("payment_params", params);
    }

    /** Sets an order field that only the server's answers fill in the screens. */
    private static void set(OrderInfo order, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on OrderInfo itself, and setAccessible opens
        // private ones; a misspelt name throws NoSuchFieldException and fails the test.
        Field f = OrderInfo.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(order, value);
    }

    /**
     * Price 600 against a card amount of "6.00", a remainder of 300 and the key "secret" that
     * rechargeIsSignedAndItsResultQueried signs with.
     */
    private static OrderInfo cardOrder() throws Exception {
        OrderInfo order = new OrderInfo();
        order.setTransNo("T100");
        order.setSignature("sig");
        order.setAppId("app1");
        order.setPackageN("com.weltaria.number.vivo");
        order.setUserId("u1");
        order.setVisitor("0");
        order.setPrice(600);
        order.setCard_type("100004");
        order.setCard_num(PayTestSupport.CARD);
        order.setCard_pwd(PayTestSupport.PASSWORD);
        set(order, "card_amount", "6.00");
        set(order, "token", "tok");
        set(order, "sk", "secret");
        set(order, "remainderBlance", 300L);
        return order;
    }

    private Map<String, String> last(String path) {
        // The most recent request on the path; with none recorded the index is -1 and get throws.
        return server.requests(path).get(server.requests(path).size() - 1).params;
    }

    @Test
    public void payParametersFillTheOrderAndTheAccountsUserComesFirst() {
        OrderInfo order = new OrderInfo();
        // Copies the intent's values into the order with visitor "0", and also stores userId and
        // the package with BBKAccountManager.
        assertTrue(helper.detectPayParameter(order));
        assertEquals("T100", order.getTransNo());
        assertEquals("sig", order.getSignature());
        assertEquals("app1", order.getAppId());
        assertEquals(600, order.getPrice());
        assertEquals("0", order.getVisitor());
        assertEquals("u1", order.getUserId());
        BBKAccountManager account = new BBKAccountManager(activity);
        assertEquals("u1", account.getmainOpenId());
        assertEquals("com.weltaria.number.vivo", account.getGamePackageName());

        // Once the account holds a main open id, it is used as the order's user instead of the
        // intent's userId.
        account.setmainOpenId("account-user");
        order = new OrderInfo();
        assertTrue(helper.detectPayParameter(order));
        assertEquals("account-user", order.getUserId());
    }

    @Test
    public void eachRequiredParameterAndTheWxEntryAreNeeded() {
        // in the order they are checked, so that userId is missing before a later check stores it
        for (String key : new String[] { "package", "transNo", "accessKey", "appId", "productName", "productDes", "userId", "price" }) {
            Bundle params = payParams();
            params.remove(key);
            activity.setIntent(intent(params));
            // The key is the assertion message, so a failure names the parameter whose absence was
            // not caught; an intent without any bundle fails too.
            assertFalse(key, helper.detectPayParameter(new OrderInfo()));
        }
        activity.setIntent(new Intent());
        assertFalse(helper.detectPayParameter(new OrderInfo()));

        // Same parameters, but a package name without the pay entry: the check fails, and the
        // partly filled order shows where it stopped.
        Activity other = Robolectric.buildActivity(OtherAppActivity.class, intent(payParams())).get();
        OrderInfo order = new OrderInfo();
        assertFalse(new PaymentHelper(other).detectPayParameter(order));
        assertEquals("app1", order.getAppId()); // read just before the entry check
        assertNull(order.getUserId()); // read after it
    }

    @Test
    public void initialPaySendsTheCardOrTheRemainder() throws Exception {
        OrderInfo order = cardOrder();
        // Channel 4 posts the card to /vcoin/submitCZK, with selectAmount from card_amount and
        // orderAmount from the price; the answer echoes transNo as orderNumber.
        JSONObject card = helper.initialPay(order, 4);
        assertEquals("200", card.getString("respCode"));
        assertEquals("T100", card.getString("orderNumber"));
        Map<String, String> sent = last("/vcoin/submitCZK");
        assertEquals("6217000010012345", sent.get("cardNumber"));
        assertEquals("8888000011112222", sent.get("cardPasswd"));
        assertEquals("100004", sent.get("cardType"));
        assertEquals("6.00", sent.get("selectAmount"));
        assertEquals("600", sent.get("orderAmount"));
        assertEquals("4", sent.get("payChannel"));

        // Channel 1 goes to /vcoin/getChannelParams instead, sending the remainder 300 as
        // rechargeAmount and no card fields.
        assertEquals("200", helper.initialPay(order, 1).getString("respCode"));
        sent = last("/vcoin/getChannelParams");
        assertEquals("300", sent.get("rechargeAmount"));
        assertEquals("1", sent.get("payChannel"));
        assertNull(sent.get("cardNumber"));
    }

    @Test
    public void rechargeIsSignedAndItsResultQueried() throws Exception {
        OrderInfo order = cardOrder();
        JSONObject recharge = helper.initialRecharge(order, 4);
        // Copied into a HashMap so that removing keys below leaves the recorded request unchanged.
        Map<String, String> sent = new HashMap<String, String>(last("/vcoin/recharge/submitczk"));
        assertEquals("6217000010012345", sent.get("cardNumber"));
        assertEquals("6.00", recharge.getString("rechargeOrderAmount"));
        // yid must be generateSignture over every other field with key "secret", leaving out yid
        // itself, xid (32 characters), cs and elapsedtime.
        String yid = sent.remove("yid");
        assertTrue(sent.remove("xid").length() == 32);
        sent.remove("cs");
        sent.remove("elapsedtime");
        assertEquals(UtilTool.generateSignture(sent, "secret"), yid);

        helper.initialRecharge(order, 1);
        assertEquals("300", last("/vcoin/recharge/channelparams").get("rechargeAmount"));

        // The result is polled by rechargeOrderNumber: payResult is "2" before the server marks it
        // paid and "0" after.
        order.setRechargeOrderNumber(recharge.getString("rechargeOrderNumber"));
        assertEquals("2", new JSONObject(helper.detectRechargeResult(order, 4)).getString("payResult"));
        server.markPaid(order.getRechargeOrderNumber());
        assertEquals("0", new JSONObject(helper.detectRechargeResult(order, 4)).getString("payResult"));
    }

    @Test
    public void payResultAndCoinPay() throws Exception {
        OrderInfo order = cardOrder();
        // Same polling by transNo T100: "2" until paid, "0" after.
        assertEquals("2", new JSONObject(helper.detectPayResult(order, 4)).getString("payResult"));
        server.markPaid("T100");
        assertEquals("0", new JSONObject(helper.detectPayResult(order, 4)).getString("payResult"));

        set(order, "ticketAmount", 100L);
        // deductAmount is the price minus the ticket: 600 minus 100 gives 500; a ticket of 800
        // exceeds the price and gives 0, not a negative amount.
        assertEquals("500", helper.doVcoinPay(order).getString("deductAmount"));
        set(order, "ticketAmount", 800L);
        assertEquals("0", helper.doVcoinPay(order).getString("deductAmount"));
    }

    @Test
    public void voidingTriesThreeTimesAndStopsAtTheFirst200() throws Exception {
        OrderInfo order = cardOrder();
        // The order must exist on the server before it can be voided; the first try gets 200, so
        // only one request is sent.
        helper.initialPay(order, 4);
        assertTrue(helper.updatePayForFail(order, 4));
        assertEquals(1, server.requests("/vpay/vPay/voidOrder").size());
        assertEquals("T100", last("/vpay/vPay/voidOrder").get("orderNumber"));

        // voided already, so each try is refused
        assertFalse(helper.updatePayForFail(order, 4));
        // A refused order costs three tries, four requests in all, and the call returns false.
        assertEquals(4, server.requests("/vpay/vPay/voidOrder").size());
    }

    @Test
    public void installPayPluginWithoutAPluginAssetFails() {
        // Without a plugin asset the install returns -1, and after idling the looper no dialog has
        // been posted.
        assertEquals(-1, helper.installPayPlugin());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installMessageShowsTheInstallDialog() {
        // Message what 2 carries the APK path as obj; handling it on the main looper shows the
        // dialog titled bbk_install_plugin_title.
        helper.mHandler.sendMessage(Message.obtain(helper.mHandler, 2, "/data/cache/payment_plugin.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(activity.getResources().getIdentifier("bbk_install_plugin_title", "string",
                activity.getPackageName())), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}

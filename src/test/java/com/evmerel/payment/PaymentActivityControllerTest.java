/*
 * Exercises PaymentActivityController on an Activity launched with the payParams bundle under
 * "payment_params": channel order and icons, keeping the last chosen channel, the self-update
 * check, per-channel minimum amounts, pay preconditions and the upload of saved usage events. The
 * controller is subclassed so that failByUPdate only raises updateFailed, which the update tests
 * wait on. Update checks and uploads finish later, so those tests poll with
 * PayTestSupport.waitFor.
 */
package com.evmerel.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.provider.PaymentUsageUtils;
import com.evmerel.payment.util.ResourceUtil;
import com.vivo.sdkplugin.Utils.MResource;
import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityControllerTest {
    private StandInPayServer server;
    private Activity activity;
    private PaymentActivityController controller;
    private boolean updateFailed;

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("payment_params", payParams())).setup().get();
        controller = new PaymentActivityController(activity) {
            @Override
            public void failByUPdate() {
                updateFailed = true;
            }
        };
    }

    @After
    public void tearDown() {
        // The flag is static, so a test that sets it would otherwise make later tests upload.
        OrderInfo.vcoineventpoint = false;
        PayTestSupport.stop(server);
    }

    /** The pay screens' intent parameters for a 6-yuan item. */
    public static Bundle payParams() {
        // PaymentHelperTest builds its intents from this too and removes these keys one at a time,
        // so a key added here is only covered there if it is added to its list.
        Bundle b = new Bundle();
        b.putString("package", "com.weltaria.number.vivo");
        b.putString("transNo", "T100");
        b.putString("accessKey", "sig");
        b.putString("appId", "app1");
        b.putString("productName", "hint");
        b.putString("productDes", "a hint");
        b.putString("userId", "u1");
        b.putLong("price", 600);
        return b;
    }

    private int drawable(String name) {
        return MResource.getIdByName(activity, "drawable", name);
    }

    @Test
    public void channelsIconsAndTheChosenChannelFirst() {
        assertEquals("支付宝", controller.getPayType(0));
        assertEquals("游戏点卡", controller.getPayType(3));
        assertEquals(drawable("bbk_pay_icon_card"), controller.getPayIconId("游戏点卡", 0));
        // An unknown name falls back to the icon of the position: index 1 holds the second channel
        // of the starting order, whose icon is bbk_pay_icon_wxpay.
        assertEquals(drawable("bbk_pay_icon_wxpay"), controller.getPayIconId("no such channel", 1));

        // Moves the item at index 2 to the front and shifts the ones before it down by one: the
        // starting order 支付宝, 微信支付, 银联支付, 游戏点卡 becomes the order checked below, with 游戏点卡
        // untouched at index 3.
        controller.updateSelectItem("银联支付", 2);
        String[] order = { "银联支付", "支付宝", "微信支付", "游戏点卡" };
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], controller.getPayType(i));
        }
        // icons stay with their channel after the reorder
        assertEquals(drawable("bbk_pay_icon_unionpay"), controller.getPayIconId("银联支付", 0));
    }

    @Test
    public void lastPayTypeIsKept() {
        // Nothing is stored before the first save; a second controller on the same activity reads
        // the saved name, so the value is kept outside the controller object.
        assertNull(controller.loadPaymentType());
        controller.savePaymentType("游戏点卡");
        assertEquals("游戏点卡", new PaymentActivityController(activity).loadPaymentType());
    }

    @Test
    public void newerVersionIsOfferedForDownload() throws Exception {
        // With the server reporting version code 2, the controller shows an update dialog whose
        // message is bbk_update_msg formatted with "2.0".
        server.latestVerCode = 2;
        controller.detectSelfUpdate();
        PayTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(ResourceUtil.getStringId(activity, "bbk_update_msg"), "2.0"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is handled through the main looper; idling it lets the controller start a VIEW
        // intent whose URL joins the server address, the package from payParams and version code
        // 2.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(server.url() + "/upapk/download/com.weltaria.number.vivo-2.apk"), view.getData());
        assertFalse(updateFailed);
    }

    @Test
    public void updateCheckWithoutNewerVersionOrAnswer() throws Exception {
        // With the server's default version, detectForUpdate returns a result without a new
        // version; once the server is stopped, the check ends in failByUPdate and shows no dialog.
        assertFalse(new PaymentActivityController(activity).detectForUpdate().hasNewVersion());
        server.stop();
        controller.detectSelfUpdate();
        PayTestSupport.waitFor(() -> updateFailed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void minimumAmountIsKeptOnlyFromA200Answer() throws Exception {
        server.minFees.put("cardpay", "5.00");
        controller.detectForMinPayAmount();
        // Channel 4's minimum of 5.00 must be exceeded, not just reached: 5.0 is refused and 5.01
        // allowed. After a 500 respCode no minimum applies, so 5.0 passes again.
        assertFalse(PaymentActivityController.detectMinPayAmount(4, 5.0));
        assertTrue(PaymentActivityController.detectMinPayAmount(4, 5.01));

        server.minFees.put("respCode", "500");
        controller.detectForMinPayAmount();
        assertTrue(PaymentActivityController.detectMinPayAmount(4, 5.0));
    }

    @Test
    public void payConditionsNeedTheParameters() {
        assertTrue(controller.detectPayConditions(new OrderInfo()));
        Bundle missing = payParams();
        missing.remove("price");
        // setIntent changes what getIntent returns, so the controller reads the new bundle without
        // price.
        activity.setIntent(new Intent().putExtra("payment_params", missing));
        assertFalse(controller.detectPayConditions(new OrderInfo()));
    }

    @Test
    public void savedUsageEventsAreUploadedOnlyWhileTheEventPointIsSet() throws Exception {
        PaymentUsageUtils.saveUsageData(activity, "cardpay_show", "4");
        PaymentUsageUtils.saveUsageData(activity, "cardpay_submit", "4");
        controller.uploadEventMsg(activity);
        // Idling the looper gives an upload the chance to run; with vcoineventpoint false nothing
        // reaches /vcoin/event/report.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(server.requests("/vcoin/event/report").isEmpty());

        OrderInfo.vcoineventpoint = true;
        controller.uploadEventMsg(activity);
        // The saved list becoming "[]" in the payment_usage preferences marks the upload as done.
        PayTestSupport.waitFor(() -> "[]".equals(
                activity.getSharedPreferences("payment_usage", 0).getString("usage_data", null)));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The report body is gzip-compressed JSON, and both events arrive in the order they were
        // saved.
        new GZIPInputStream(new ByteArrayInputStream(server.requests("/vcoin/event/report").get(0).body)).transferTo(body);
        JSONArray events = new JSONArray(body.toString("UTF-8"));
        assertEquals(2, events.length());
        assertEquals("cardpay_submit", events.getJSONObject(1).getString("event"));
    }
}

/*
 * Checks the screen shown after a vcoin payment. The screen reads the order and the pay result
 * from its intent and shows either the paid amount and balance or a failure message. It reports a
 * success to the server and may show a follow-the-game notice whose state is kept in
 * BBKAccountManager. Each open idles the main looper once, so server answers are applied before
 * the test reads the views.
 */
package com.evmerel.payment;

import static com.evmerel.payment.JCardActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.util.ResourceUtil;
import com.vivo.sdkplugin.accounts.BBKAccountManager;
import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PaySuccActivityTest {
    private StandInPayServer server;
    private Application app;
    private BBKAccountManager account;

    @Before
    public void setUp() throws Exception {
        server = PayTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        account = new BBKAccountManager(app);
        // the screen's requests run at once, their answers on the next idle of the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        PayTestSupport.stop(server);
    }

    /** An order as the pay flow leaves it; no code sets the amounts, so they are set here. */
    private static OrderInfo order(long deduct, long ticket, long balance) throws Exception {
        OrderInfo order = new OrderInfo();
        order.setTransNo("V200");
        order.setSignature("s");
        String[] names = { "deductAmount", "ticketAmount", "blance" };
        long[] values = { deduct, ticket, balance };
        for (int i = 0; i < names.length; i++) {
            // The fields are looked up by name, so renaming one of them in OrderInfo makes
            // getDeclaredField throw NoSuchFieldException. setLong needs a long, float or double
            // field.
            Field field = OrderInfo.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            field.setLong(order, values[i]);
        }
        return order;
    }

    /** Opens the result screen as its caller does, with the order and the vcoin pay result. */
    private PaySuccActivity open(OrderInfo order, int payResult) {
        // In the tests below, payResult 0 is the success path and 1 the failure path.
        Intent intent = new Intent(app, PaySuccActivity.class).putExtra("orderInfo", order)
                .putExtra("vcoinpay_result", payResult);
        PaySuccActivity succ = Robolectric.buildActivity(PaySuccActivity.class, intent).setup().get();
        // Without this idle, the follow query's answer would not yet be applied when
        // noticeVisibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return succ;
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private String string(String name) {
        return app.getString(ResourceUtil.getStringId(app, name));
    }

    private static Bundle result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The screen returns its outcome in the bundle extra "pay_result", which holds a
        // pay_result string and the order.
        return shadowOf(activity).getResultIntent().getBundleExtra("pay_result");
    }

    private static int noticeVisibility(Activity activity) {
        return view(activity, "bbk_game_notice_layout").getVisibility();
    }

    @Test
    public void paidOrderShowsItsAmountsReportsAndReturnsSuccess() throws Exception {
        PaySuccActivity succ = open(order(600, 0, 1234), 0);

        assertEquals(string("bbk_pay_succ"), text(succ, "bbk_pay_succ_id"));
        // Amounts are in hundredths: 600 shows as 6.00, and a balance of 1234 shows as 12.34.
        assertEquals("已支付6.00元", text(succ, "bbk_pay_succ_content"));
        assertEquals("账户余额：12.34元", text(succ, "bbk_pay_succ_user_blance"));
        assertEquals(ResourceUtil.getDrawableId(app, "bbk_topup_succ"),
                shadowOf(view(succ, "topup_succ_icon_id").getBackground()).getCreatedFromResId());
        // A paid order is reported to payReport under its transNo.
        assertEquals("V200", server.requests("/vcoin/payReport").get(0).params.get("orderNumber"));

        view(succ, "bbk_pay_succ_bt").performClick();
        Bundle result = result(succ);
        assertEquals("success", result.getString("pay_result"));
        assertEquals("V200", ((OrderInfo) result.getParcelable("orderInfo")).getTransNo());
    }

    @Test
    public void aTicketAddsItsAmountToTheText() throws Exception {
        PaySuccActivity succ = open(order(600, 150, 0), 0);
        // A ticket of 150 is added as a second clause reading 1.50, and a zero balance still shows
        // as 0.00.
        assertEquals("已支付6.00元，代金券抵扣1.50元", text(succ, "bbk_pay_succ_content"));
        assertEquals("账户余额：0.00元", text(succ, "bbk_pay_succ_user_blance"));
    }

    @Test
    public void unpaidOrderShowsTheFailureWithoutReportAndBackReturnsFail() throws Exception {
        PaySuccActivity fail = open(order(600, 0, 1234), 1);

        assertEquals(string("bbk_pay_fail"), text(fail, "bbk_pay_succ_id"));
        assertEquals(string("bbk_topup_is_failure1"), text(fail, "bbk_pay_succ_content"));
        // A failed payment leaves the balance line empty and sends no report.
        assertEquals("", text(fail, "bbk_pay_succ_user_blance"));
        assertEquals(ResourceUtil.getDrawableId(app, "bbk_topup_fail"),
                shadowOf(view(fail, "topup_succ_icon_id").getBackground()).getCreatedFromResId());
        assertTrue(server.requests("/vcoin/payReport").isEmpty());

        // onKeyDown returns true for back: the screen handles the key itself and finishes with
        // "fail".
        assertTrue(fail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("fail", result(fail).getString("pay_result"));
    }

    @Test
    public void followNoticeShowsFromTheServersAnswerAndTheStoredState() throws Exception {
        // no game package: the server says no notice
        assertEquals(View.GONE, noticeVisibility(open(order(600, 0, 0), 0)));
        // The query is still sent when no game package is set; only the answer hides the notice.
        assertEquals(1, server.requests("/vcoin/game/follow/query").size());

        account.setGamePackageName(app.getPackageName());
        PaySuccActivity succ = open(order(600, 0, 0), 0);
        assertEquals(View.VISIBLE, noticeVisibility(succ));
        // The notice names the game by the app's own name and starts checked when nothing is
        // stored.
        assertEquals(app.getString(ResourceUtil.getStringId(app, "app_name")), text(succ, "game_name"));
        assertTrue(((CheckBox) view(succ, "game_notice_btn")).isChecked());
        assertEquals(app.getPackageName(), server.requests("/vcoin/game/follow/query").get(1).params.get("gamePackageName"));

        // the user declined before: shown unchecked
        account.setGameFollowChecked(2);
        succ = open(order(600, 0, 0), 0);
        assertEquals(View.VISIBLE, noticeVisibility(succ));
        assertFalse(((CheckBox) view(succ, "game_notice_btn")).isChecked());

        // a failed payment never shows it
        assertEquals(View.GONE, noticeVisibility(open(order(600, 0, 0), 1)));

        // already followed here: no query, no notice
        account.setGameFollowChecked(1);
        assertEquals(View.GONE, noticeVisibility(open(order(600, 0, 0), 0)));
        // The already-followed open sends no query, so the four are the three opens above plus the
        // failed-payment open, which queries but still hides the notice.
        assertEquals(4, server.requests("/vcoin/game/follow/query").size());
    }

    @Test
    public void confirmSendsTheFollowWhenCheckedAndStoresTwoWhenNot() throws Exception {
        account.setGamePackageName(app.getPackageName());
        account.setmainOpenId("u7");
        PaySuccActivity succ = open(order(600, 0, 0), 0);
        ((CheckBox) view(succ, "game_notice_btn")).setChecked(false);
        view(succ, "bbk_pay_succ_bt").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming while unchecked stores state 2 and sends no follow request; the result is
        // still success.
        assertEquals(2, account.getGameFollowState());
        assertTrue(server.requests("/vcoin/game/follow").isEmpty());
        assertEquals("success", result(succ).getString("pay_result"));

        succ = open(order(600, 0, 0), 0);
        ((CheckBox) view(succ, "game_notice_btn")).setChecked(true);
        view(succ, "bbk_pay_succ_bt").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming while checked sends the follow request with the main open id as uid and
        // stores state 1.
        assertEquals(1, account.getGameFollowState());
        assertEquals("u7", server.requests("/vcoin/game/follow").get(0).params.get("uid"));
        assertEquals("success", result(succ).getString("pay_result"));

        // the server now answers "followed", which hides the notice whatever is stored
        account.setGameFollowChecked(0);
        assertEquals(View.GONE, noticeVisibility(open(order(600, 0, 0), 0)));
    }
}

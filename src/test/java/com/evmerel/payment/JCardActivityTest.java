package com.evmerel.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.util.ResourceUtil;
import com.weltaria.PayTestSupport;
import com.weltaria.stub.StandInPayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JCardActivityTest {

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

    /** Opens the card screen as its caller does, with the order as extra "orderInfo". */
    private JCardActivity open() {
        OrderInfo order = new OrderInfo();
        order.setTransNo("V100");
        order.setPrice(600);
        order.setAppId("a1");
        order.setPackageN(app.getPackageName());
        order.setUserId("u1");
        order.setSignature("s");
        Intent intent = new Intent(app, JCardActivity.class).putExtra("orderInfo", order);
        // setup takes the activity through create, start and resume, so its views are ready when
        // this returns.
        return Robolectric.buildActivity(JCardActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String name) {
        return (T) activity.findViewById(ResourceUtil.getId(activity, name));
    }

    private static void submit(JCardActivity card, String number, String password) {
        ((EditText) view(card, "card_number")).setText(number);
        ((EditText) view(card, "card_passwd")).setText(password);
        card.submitting = false; // the submit gate reopens one second after the last tap
        view(card, "submit_game_card").performClick();
    }

    private static int drawableOf(ImageView image) {
        // Returns the resource id the image's drawable was created from, which tells the open and
        // closed eye icons apart.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardIsPaidThroughTheServerAndItsCodeReturned() throws Exception {
        JCardActivity card = open();
        // The number is typed with spaces and sent without them, so it equals PayTestSupport.CARD
        // in the submitCZK request.
        submit(card, "6217 0000 1001 2345", PayTestSupport.PASSWORD);
        // The screen finishes only after its server round trips, so the test waits for that before
        // reading the result.
        PayTestSupport.waitFor(card::isFinishing);

        // The result code is 1 while the server has not marked this card paid. Once it has, the
        // same steps give RESULT_OK.
        assertEquals(1, shadowOf(card).getResultCode());
        OrderInfo back = shadowOf(card).getResultIntent().getParcelableExtra("orderInfo");
        assertEquals("V100", back.getTransNo());
        assertEquals(PayTestSupport.CARD, back.getCard_num());
        assertEquals(PayTestSupport.CARD, server.requests("/vcoin/submitCZK").get(0).params.get("cardNumber"));
        assertEquals("100004", server.requests("/vcoin/submitCZK").get(0).params.get("cardType"));
        // The status query names the order by its transNo.
        assertEquals("V100", server.requests("/vcoin/queryPayResult").get(0).params.get("orderNumber"));

        server.markPaid(PayTestSupport.CARD);
        JCardActivity paid = open();
        submit(paid, PayTestSupport.CARD, PayTestSupport.PASSWORD);
        PayTestSupport.waitFor(paid::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
    }

    @Test
    public void inputChecksRunInOrderAndShowTheFirstFailure() {
        JCardActivity card = open();
        // Each pair passes one more check than the pair before it: empty number, then empty
        // password, then a number shorter than 16, then a password shorter than 16.
        String[][] inputs = { { "", "" }, { "12345", "" }, { "12345", "1" }, { PayTestSupport.CARD, "1234" } };
        String[] toasts = { app.getString(ResourceUtil.getStringId(app, "bbk_card_num_empty")),
                app.getString(ResourceUtil.getStringId(app, "bbk_card_pwd_empty")),
                app.getString(ResourceUtil.getStringId(app, "bbk_card_num_le_len"), "16"),
                app.getString(ResourceUtil.getStringId(app, "bbk_card_pwd_le_len"), "16") };
        for (int i = 0; i < inputs.length; i++) {
            submit(card, inputs[i][0], inputs[i][1]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The count grows by one per submit, so each bad input shows exactly one toast, the
            // one for the first failing check.
            assertEquals(i + 1, ShadowToast.shownToastCount());
        }
        assertFalse(card.isFinishing());
        // No input passed the checks, so nothing reached the server and the screen stays open.
        assertTrue(server.requests("/vcoin/submitCZK").isEmpty());
    }

    @Test
    public void numberDropsFullWidthSpacesAndClearAndEyeButtonsWork() {
        JCardActivity card = open();
        EditText number = view(card, "card_number");
        EditText password = view(card, "card_passwd");
        ImageView numberClear = view(card, "card_number_delete");
        ImageView passwordClear = view(card, "card_passwd_delete");
        ImageView eye = view(card, "card_passwd_eye");
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        int shown = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

        // The field is plain text and not numeric, so typed spaces are accepted and removed later.
        assertEquals(InputType.TYPE_CLASS_TEXT, number.getInputType()); // takes the spaces that submit strips
        number.setText("6217\u30000000\u30001001\u30002345");
        assertEquals(PayTestSupport.CARD, number.getText().toString());
        // The clear button shows whenever the field has text and hides when the field is empty.
        assertEquals(View.VISIBLE, numberClear.getVisibility());
        numberClear.performClick();
        assertEquals("", number.getText().toString());
        assertEquals(View.GONE, numberClear.getVisibility());

        password.setText(PayTestSupport.PASSWORD);
        assertEquals(hidden, password.getInputType());
        // Each tap switches between the hidden and visible password types and swaps the eye icon
        // to match.
        eye.performClick();
        assertEquals(shown, password.getInputType());
        assertEquals(ResourceUtil.getDrawableId(app, "bbk_eye_open"), drawableOf(eye));
        eye.performClick();
        assertEquals(hidden, password.getInputType());
        assertEquals(ResourceUtil.getDrawableId(app, "bbk_eye_close"), drawableOf(eye));

        // clearing a shown password also hides it again
        eye.performClick();
        assertEquals(View.VISIBLE, passwordClear.getVisibility());
        // The eye is open at this point, so the checks below show that the clear both emptied the
        // field and closed the eye.
        passwordClear.performClick();
        assertEquals("", password.getText().toString());
        assertEquals(hidden, password.getInputType());
        assertEquals(ResourceUtil.getDrawableId(app, "bbk_eye_close"), drawableOf(eye));
        assertEquals(View.GONE, passwordClear.getVisibility());
    }

    @Test
    public void backSavesTheCancelAndReturnsFourWithTheOrder() {
        JCardActivity card = open();
        // Back on the key and the title's left button both finish with result 4 and return the
        // order.
        card.onBackPressed();

        assertTrue(card.isFinishing());
        assertEquals(4, shadowOf(card).getResultCode());
        OrderInfo back = shadowOf(card).getResultIntent().getParcelableExtra("orderInfo");
        assertEquals("V100", back.getTransNo());
        // The cancel is also recorded as a "cardpay_cancel" entry inside usage_data in the
        // "payment_usage" preferences.
        assertTrue(app.getSharedPreferences("payment_usage", 0).getString("usage_data", "").contains("\"cardpay_cancel\""));

        JCardActivity titleBack = open();
        view(titleBack, "titleLeftBtn").performClick();
        assertEquals(4, shadowOf(titleBack).getResultCode());
    }
}

/*
 * Pays one order with a card on a worker thread and sends exactly one pay result before the screen
 * finishes. onCreate fills orderInfo through PaymentHelper.detectPayParameter. When that fails, it
 * answers 4000 and finishes at once. onClick checks both inputs, copies them into orderInfo and
 * starts a thread that runs payWithCard. That thread posts the outcome back to the main thread as
 * 9000 or 4006. The paying flag is set before the thread starts, which stops onBackPressed from
 * also sending its 6001 cancel.
 */
package com.belvitro.iqoo.payment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvitro.iqoo.payment.model.OrderInfo;
import com.belvitro.iqoo.payment.payment.PaymentHelper;
import com.vivo.sdkplugin.Utils.MResource;
import com.vivo.sdkplugin.aidl.VivoUnionManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The card cashier started by VivoUnionManager.singlePayment with the order as extra
 * "payment_params": takes a card number and password, pays the order with that card and sends the
 * outcome as the in-app pay-result broadcast (VivoUnionManager.sendPayResult).
 */
public class CardCashierActivity extends Activity implements View.OnClickListener {
    /** The card type every card order of this screen carries, as JCardActivity sends it. */
    private static final String CARD_TYPE = "100004";

    /**
     * paymentHelper and orderInfo are created in onCreate before any click can happen; orderInfo
     * is then shared with the worker thread, which hands it to every PaymentHelper call.
     */
    private PaymentHelper paymentHelper;
    private OrderInfo orderInfo;
    private EditText cardNumberInput;
    private EditText cardPasswdInput;
    private Button payButton;
    /** Set once a card has been submitted; its outcome is then the only result sent. */
    private boolean paying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "bbk_card_cashier"));
        paymentHelper = new PaymentHelper(this);
        orderInfo = new OrderInfo();
        // The error result is sent before finish so the caller still gets an answer; the return
        // skips the view lookups, which would otherwise run on a finishing screen.
        if (!paymentHelper.detectPayParameter(orderInfo)) {
            Log.e("CardCashierActivity", "pay parameters missing,order=" + orderInfo);
            VivoUnionManager.sendPayResult(this, orderInfo.getTransNo(), false, "4000", getStringByName("bbk_cashier_param_error"));
            finish();
            return;
        }
        ((TextView) findViewById(MResource.getIdByName(this, "id", "cashier_product_name"))).setText(orderInfo.getProductName());
        ((TextView) findViewById(MResource.getIdByName(this, "id", "cashier_price"))).setText(getString(MResource.getIdByName(this, "string", "bbk_cashier_price"), formatPrice()));
        cardNumberInput = (EditText) findViewById(MResource.getIdByName(this, "id", "card_number"));
        cardPasswdInput = (EditText) findViewById(MResource.getIdByName(this, "id", "card_passwd"));
        payButton = (Button) findViewById(MResource.getIdByName(this, "id", "cashier_pay_btn"));
        payButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both inputs are trimmed, so a field holding only spaces counts as empty and only shows
        // the toast.
        String cardNum = cardNumberInput.getText().toString().trim();
        String cardPass = cardPasswdInput.getText().toString().trim();
        if (cardNum.length() == 0) {
            Toast.makeText(this, getStringByName("bbk_card_num_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (cardPass.length() == 0) {
            Toast.makeText(this, getStringByName("bbk_card_pwd_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The card fields are written only after both checks pass, so a rejected click leaves
        // orderInfo unchanged.
        orderInfo.setCard_num(cardNum);
        orderInfo.setCard_pwd(cardPass);
        orderInfo.setCard_type(CARD_TYPE);
        orderInfo.setCard_amount(formatPrice());
        // Setting the flag and disabling the button before the thread starts keeps a second click
        // from starting a second payment.
        paying = true;
        payButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean paid = payWithCard();
                // The result and finish go through runOnUiThread; the thread still sends them
                // after back has closed the screen, since it holds the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VivoUnionManager.sendPayResult(CardCashierActivity.this, orderInfo.getTransNo(), paid, paid ? "9000" : "4006",
                                getStringByName(paid ? "bbk_pay_succ" : "bbk_pay_fail"));
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * A card submitted and being paid is not cancelled: back then only closes the screen, and the
     * payment's outcome is still sent when it is known.
     */
    @Override
    public void onBackPressed() {
        // Only an order not yet submitted is cancelled with 6001; once paying is set, the worker's
        // result is the only one sent.
        if (!paying) {
            VivoUnionManager.sendPayResult(this, orderInfo.getTransNo(), false, "6001", getStringByName("bbk_cashier_cancel"));
        }
        finish();
    }

    /**
     * Submits the card order and polls its status, in the calling (worker) thread. An order not
     * paid is voided.
     *
     * @return true when the status query answered respCode "200" and payResult "0"
     */
    private boolean payWithCard() {
        // paid starts false, so every path that does not reach a full success ends as not paid: a
        // non-200 first answer, a null status or an exception.
        boolean paid = false;
        try {
            // The same 4 is passed to initialPay, detectCardPayResult and updatePayForFail.
            JSONObject initialResult = paymentHelper.initialPay(orderInfo, 4);
            if ("200".equals(initialResult.optString("respCode"))) {
                String status = paymentHelper.detectCardPayResult(orderInfo, 4);
                if (status != null) {
                    JSONObject statusResult = new JSONObject(status);
                    // For example {"respCode":"200","payResult":"0"} gives true, and payResult "1"
                    // gives false; optString yields "" for a missing key, so a missing key also
                    // gives false.
                    paid = "200".equals(statusResult.optString("respCode")) && "0".equals(statusResult.optString("payResult"));
                }
            }
        } catch (Exception e) {
            // A failed request or a status text that is not JSON is only logged here and then
            // falls through to the voiding below.
            Log.e("CardCashierActivity", "card pay failed,error=" + e.getMessage());
        }
        // The void is outside the try, so it also runs after an exception.
        if (!paid) {
            paymentHelper.updatePayForFail(orderInfo, 4);
        }
        Log.d("CardCashierActivity", "card pay done,paid=" + paid);
        return paid;
    }

    /**
     * @return the price in yuan with two decimals, such as "6.00"
     */
    private String formatPrice() {
        // US symbols keep the dot as the separator on any device locale, and "#0.00" keeps one
        // integer digit: 6.5 gives "6.50" and 0.5 gives "0.50".
        return new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US)).format(orderInfo.getPrice());
    }

    private String getStringByName(String name) {
        return getString(MResource.getIdByName(this, "string", name));
    }
}

/*
 * Walks through one purchase and prints each step instead of asserting on it. The result receiver
 * is registered before the buy, and the card can be marked paid before the cashier opens, so the
 * order's status query already sees it paid. After paying, the example prints the listener's
 * result lines from the UserApp log, the final pay status and the rows the order store still
 * reports for the item. It stops the server only on its last line.
 */
package com.weltaria;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belvitro.iqoo.payment.CardCashierActivity;
import com.vivo.sdkplugin.aidl.VivoUnionManager;
import com.weltaria.ad.PayData;
import com.weltaria.ad.PayManagerTemplate;
import com.weltaria.ad.PaySqliteHelper;
import com.weltaria.stub.StandInPayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: plays the game engine's and the user's part in one purchase. Run with
 * -Dtest=PurchaseExample; -Dexample.paid=true marks the card paid at the stand-in server first.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    @Test
    public void buyAnItem() throws Exception {
        StandInPayServer server = PayTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Registered before buying so the cashier's result broadcast cannot arrive unheard;
        // success prints false when the extra is absent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("cashier result: transNo=" + intent.getStringExtra(VivoUnionManager.EXTRA_TRANS_NO)
                        + " success=" + intent.getBooleanExtra(VivoUnionManager.EXTRA_SUCCESS, false)
                        + " code=" + intent.getStringExtra(VivoUnionManager.EXTRA_CODE)
                        + " msg=" + intent.getStringExtra(VivoUnionManager.EXTRA_MSG));
            }
        }, new IntentFilter(VivoUnionManager.PAY_RESULT_ACTION));
        String cardNumber = PayTestSupport.CARD;
        // Boolean.getBoolean is true only when the example.paid system property equals "true",
        // ignoring case; any other value keeps the card unpaid, so the run shows the failure path.
        if (Boolean.getBoolean("example.paid")) {
            server.markPaid(cardNumber);
        }
        String productId = "number_noads";
        System.out.println("supports pay: " + PayManagerTemplate.isSupportPayStatic());
        CardCashierActivity cashier = PayTestSupport.buyAndOpenCashier(productId);
        // get(0) needs the order request to have reached the server; if the buy failed before
        // that, the list is empty and this throws IndexOutOfBoundsException, and a null cashier
        // would fail on the next line.
        System.out.println("order: " + server.requests("/vcoin/trade").get(0).params.get("storeOrder"));
        PayTestSupport.payWithCard(cashier, cardNumber, PayTestSupport.PASSWORD);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserApp")) {
            // Only log lines that carry 9000 or 4006 as a comma-bounded field are printed; other
            // UserApp lines are skipped.
            if (item.msg.contains(",9000,") || item.msg.contains(",4006,")) {
                System.out.println("listener result (transNo,msg,code,success): " + item.msg);
            }
        }
        int status = PayManagerTemplate.getPayStatusStatic();
        // The two known outcome constants are printed by name and any other status as its raw
        // number, for example ADR_IAP_PROCESS if the wait ended oddly.
        System.out.println("pay status: " + (status == PayManagerTemplate.ADR_IAP_SUCCESS ? "SUCCESS"
                : status == PayManagerTemplate.ADR_IAP_FAIL ? "FAIL" : String.valueOf(status)));
        System.out.println("undelivered orders of " + productId + ":");
        // Lists whatever queryFailureOrder returns for this product after the purchase, with every
        // stored field, so the effect of the paid and unpaid paths on the store can be compared.
        for (PayData row : PaySqliteHelper.getInstance(app).queryFailureOrder(productId)) {
            System.out.println("  orderNum=" + row.orderNum + " pltOrderNum=" + row.pltOrderNum + " price="
                    + row.productPrice + " status=" + row.status + " serverStatus=" + row.serverStatus
                    + " created=" + row.createTime);
        }
        PayTestSupport.stop(server);
    }
}

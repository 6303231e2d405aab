/*
 * Expects singlePaymentInit first, so the receiver is registered before any result arrives.
 * singlePaymentExit with the same context ends it, and listeners can be added and removed freely
 * in between. singlePayment only starts CardCashierActivity with the bundle. The outcome comes
 * back later through sendPayResult's broadcast, which the receiver fans out to the listener list.
 */
package com.vivo.sdkplugin.aidl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.belvitro.iqoo.payment.CardCashierActivity;
import com.evmerel.payment.payment.OnVivoSinglePayResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the card cashier for an order and hands its result, sent as a broadcast inside the app,
 * to every listener that was added.
 */
public class VivoUnionManager {
    public static final String PAY_RESULT_ACTION = "com.vivo.sdkplugin.action.PAY_RESULT";
    public static final String EXTRA_TRANS_NO = "transNo";
    public static final String EXTRA_SUCCESS = "pay_success";
    public static final String EXTRA_CODE = "result_code";
    public static final String EXTRA_MSG = "pay_msg";

    /** The pay type the front end chose; 0 when none was. */
    public static int sPayType = 0;

    private final List<OnVivoSinglePayResultListener> listeners = new ArrayList<OnVivoSinglePayResultListener>();
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Iterating a copy lets a listener call cancelVivoSinglePayment inside payResult
            // without a ConcurrentModificationException.
            for (OnVivoSinglePayResultListener listener : new ArrayList<OnVivoSinglePayResultListener>(listeners)) {
                // A missing success extra reads as false, so a malformed broadcast reports an
                // unpaid order.
                listener.payResult(intent.getStringExtra(EXTRA_TRANS_NO), intent.getBooleanExtra(EXTRA_SUCCESS, false),
                        intent.getStringExtra(EXTRA_CODE), intent.getStringExtra(EXTRA_MSG));
            }
        }
    };

    public VivoUnionManager(Context context) {
    }

    public void initVivoSinglePayment(Context context, OnVivoSinglePayResultListener listener) {
        // The list keeps duplicates: a listener added twice is called twice, and each cancel
        // removes one copy.
        listeners.add(listener);
    }

    public void cancelVivoSinglePayment(OnVivoSinglePayResultListener listener) {
        listeners.remove(listener);
    }

    public void singlePaymentInit(Context context) {
        context.registerReceiver(resultReceiver, new IntentFilter(PAY_RESULT_ACTION));
    }

    public void singlePaymentExit(Context context) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // on that context, so call this once per init.
        context.unregisterReceiver(resultReceiver);
    }

    public void singlePayment(Context context, Bundle bundle) {
        Intent intent = new Intent(context, CardCashierActivity.class);
        intent.putExtra("payment_params", bundle);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task, or startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Sends a cashier's result to the receiver that singlePaymentInit registered. */
    public static void sendPayResult(Context context, String transNo, boolean success, String code, String msg) {
        Intent intent = new Intent(PAY_RESULT_ACTION);
        // setPackage limits delivery to this app's receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TRANS_NO, transNo);
        intent.putExtra(EXTRA_SUCCESS, success);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_MSG, msg);
        context.sendBroadcast(intent);
    }
}

/*
 * Android Handler that takes a message with what 2 and an APK path in obj, and shows an install
 * dialog for that path using the owning PaymentHelper's activity. Every message, handled or not,
 * is then passed on to the base Handler.
 */
package com.belvitro.iqoo.payment.payment;

import android.os.Handler;
import android.os.Message;

import com.belvitro.iqoo.payment.util.InstallHelper;

final class InstallMessageHandler extends Handler {
    private PaymentHelper paymentHelper;

    InstallMessageHandler(PaymentHelper helper) {
        paymentHelper = helper;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 2:
                String apkPath = (String) message.obj;
                InstallHelper.showInstallAppDialog(paymentHelper.context, apkPath);
                break;
            default:
                break;
        }
        super.handleMessage(message);
    }
}

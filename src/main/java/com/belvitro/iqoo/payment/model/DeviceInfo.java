/*
 * Gives the card cashier's package the pay screens' DeviceInfo unchanged, since every value comes
 * from the parent class.
 */
package com.belvitro.iqoo.payment.model;

import android.content.Context;

/**
 * The device values the card cashier's requests carry, as the pay screens' DeviceInfo reads them.
 */
public class DeviceInfo extends com.evmerel.payment.model.DeviceInfo {

    public DeviceInfo(Context context) {
        super(context);
    }
}

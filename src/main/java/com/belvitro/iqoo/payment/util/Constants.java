/*
 * A single compile-time switch; being final, it is fixed when the code is compiled.
 */
package com.belvitro.iqoo.payment.util;

public class Constants {

    /**
     * When set, initialPay logs every request field (the card password masked).
     */
    public static final boolean TEST_FLAG = false;
}

package com.belvitro.iqoo.payment.util;

/**
 * The card cashier uses the pay screens' helpers as they are: checkStringNull,
 * generatePluginCachePath and chmod.
 */
public class UtilTool extends com.evmerel.payment.util.UtilTool {
}

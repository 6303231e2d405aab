package com.belvitro.iqoo.payment.util;

/**
 * The card cashier's name for the pay screens' install helper: installSlient, and the manual
 * install offered when it fails.
 */
public class InstallHelper extends com.evmerel.payment.util.InstallHelper {
}

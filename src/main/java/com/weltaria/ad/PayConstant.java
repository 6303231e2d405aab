/*
 * Holds the catalogue of items the player can buy: an id, a display title, a description and a
 * price for each one.
 */
package com.weltaria.ad;

/**
 * The items the game sells; the four arrays are read by the same index.
 */
public class PayConstant {
	/**
	 * Every array must keep the same length and order, here four entries each, or a lookup by
	 * index mixes parts of different items or runs past the end.
	 */
	public static final String[] PayItemIds = { "number_hint", "number_undo", "number_noads", "number_coins" };
	public static final String[] PayItemTitles = { "提示", "撤销", "去广告", "金币" };
	public static final String[] PayItemDescs = { "5次数字提示", "10次撤销", "永久去除广告", "1000金币" };
	public static final String[] PayItemPrices = { "1.00", "2.00", "6.00", "12.00" };
}

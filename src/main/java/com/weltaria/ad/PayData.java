/*
 * A plain holder for one stored pay order; its public fields are read and written directly, with
 * no checks.
 */
package com.weltaria.ad;

/**
 * One row of PaySqliteHelper's order table.
 */
public class PayData {
	public String orderNum;
	public String pltOrderNum;
	public String productId;
	/**
	 * Stored as a float, while PayConstant keeps its prices as strings.
	 */
	public float productPrice;
	public String productDesc;
	public int status;
	public int serverStatus;
	public String createTime;
}

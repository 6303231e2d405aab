/*
 * Base for the pay manager: holds the pay status and context, and gives empty lifecycle defaults.
 * The static entry points each look up com.weltaria.ad.PayManager through reflection and forward
 * the call to it. Delivery confirmation and restore go through PaySqliteHelper.
 */
package com.weltaria.ad;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

public class PayManagerTemplate {
	
	/**
	 * Status codes read through getPayStatus: BOTTOM at start, then START, PROCESS, and finally
	 * SUCCESS or FAIL as subclasses set them.
	 */
	public static final int ADR_IAP_BOTTOM = 0;
	public static final int ADR_IAP_START = 1; 
	public static final int ADR_IAP_PROCESS = 2; 
	public static final int ADR_IAP_SUCCESS = 3;
	public static final int ADR_IAP_FAIL = 4;
	
	protected int mPayStatus = ADR_IAP_BOTTOM;
	protected Context mContext = null;
	
	/**
	 * Returns the PayManager singleton. If reflection fails, it prints the error and returns null,
	 * and every static helper below would then throw NullPointerException.
	 */
	public static PayManagerTemplate getInstance() {
		//使用反射机制首先实例化支付管理类
		PayManagerTemplate pmobj = null;
		try {
			Class<?> onwerClass = Class
					.forName("com.weltaria.ad.PayManager");
			Method method = onwerClass.getMethod("getInstance");
			pmobj = (PayManagerTemplate) method.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pmobj;
	}
	
	public void init(Context ctx) {
		mContext = ctx;
	}
	
	public void initInApplication(Application activity){};
	
	public void resume(){};
	
	public void pause(){};
	
	public void stop(){};
	
	public void exit(){};
	
	public void thirdUserLogin(){};
	
	/**
	 * Default reports success at once without charging anything.
	 */
	public String buyProduct(String productID) {
		setPayStatus(ADR_IAP_SUCCESS);
		return "";
	};
	
	public void startRestore() {};
	
	/**
	 * Marks the order PAYOVER once the caller has delivered it; orderID is the number buyProduct
	 * returned.
	 */
	public void buySuccessCallBackFormUser(String orderID) {
		PaySqliteHelper.getInstance(mContext).modifyPayStatus(orderID, PaySqliteHelper.PayStatus.PAYOVER);
	}
	
	public boolean isNeedResotre() {
		return true;
	}
	
	/**
	 * Returns the first stored order number for the product, or an empty string. Unlike
	 * PayManager.buyProduct, it leaves the order's stored status unchanged.
	 */
	public String restoreProduct(String productID) {
		List<PayData> pList = PaySqliteHelper.getInstance(mContext).queryFailureOrder(productID);
		if(pList.size()>0)
		{
			PayData pd = pList.get(0);
			String transNo = pd.orderNum;
			return transNo;
		}
		return "";
	}
	
	public int getPayStatus() {
		return mPayStatus;
	}
	
	public void setPayStatus(int status) {
		mPayStatus = status;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
	
	static public boolean isSupportPayStatic() {
		return AdsContantReader.getAdsContantValueBool("SupportPay", false);
	}
	
	static public String buyProductStatic(String productID) {
		return PayManagerTemplate.getInstance().buyProduct(productID);
	}
	
	/**
	 * The argument is forwarded as an order id, despite its name.
	 */
	static public void buySuccessCallBackFormUserStatic(String productID) {
		PayManagerTemplate.getInstance().buySuccessCallBackFormUser(productID);
	}
	
	static public int getPayStatusStatic() {
		return PayManagerTemplate.getInstance().getPayStatus();
	}
	
	static public void startRestoreStatic() {
		PayManagerTemplate.getInstance().startRestore();
	};
	
	static public boolean isNeedResotreStatic() {
		return PayManagerTemplate.getInstance().isNeedResotre();
	}
	
	static public String restoreProductStatic(String productID) {
		return PayManagerTemplate.getInstance().restoreProduct(productID);
	}
}

/*
 * Runs one in-app purchase through the vivo union payment SDK and records its progress in the
 * inherited pay status. buyProduct looks up the product's index in the PayConstant tables. If a
 * stored order exists for that product, it returns that order instead of charging again. Otherwise
 * it builds a signed order request, which InitialPayTask sends off the main thread; a signed,
 * successful reply then opens the SDK payment. payResultListener receives the outcome and saves
 * paid orders through PaySqliteHelper. init must run before buyProduct or stop, because both use
 * the SDK manager it creates.
 */
package com.weltaria.ad;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evmerel.payment.payment.OnVivoSinglePayResultListener;
import com.weltaria.common.UserApp;
import com.weltaria.number.vivo.R;
import com.weltaria.pay.vivo.NetworkRequestAgent;
import com.weltaria.pay.vivo.UtilTool;
import com.weltaria.pay.vivo.VivoSignUtils;
import com.vivo.sdkplugin.aidl.VivoUnionManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PayManager extends PayManagerTemplate {
	
	/**
	 * Created on the first getInstance call; PayManagerTemplate.getInstance reaches it through
	 * reflection.
	 */
	private static PayManager payManager;
	private VivoUnionManager mVivoUnionManager;

	private int restoreIndex = 0;
	private int restoreSize = 0;
	
	public static PayManager getInstance() {
		if(payManager == null)
		{
			payManager = new PayManager();
		}
		return payManager;
	}
	
	/**
	 * super.init runs first because the SDK manager and both registration calls below read
	 * mContext.
	 */
	public void init(Context ctx) {
		super.init(ctx);
		
		mVivoUnionManager = new VivoUnionManager(mContext);

		//注册支付监听回调
		mVivoUnionManager.initVivoSinglePayment(mContext,payResultListener);
		//初始化
		mVivoUnionManager.singlePaymentInit(mContext);
	}	

	public void pause() {
		super.pause();
	}
	
	public void resume() {
		super.resume();
	}
	
	/**
	 * Undoes init in reverse order: leaves the SDK, then unregisters the listener, then calls the
	 * base stop.
	 */
	public void stop() {
		//撤销初始化
		mVivoUnionManager.singlePaymentExit(mContext);
		//撤销注册监听
		mVivoUnionManager.cancelVivoSinglePayment(payResultListener);
		
		super.stop();
	}
	
	public void exit() {
		super.exit();
	}
	
	/**
	 * Returns the order number that the caller later passes to buySuccessCallBackFormUser, or an
	 * empty string for an unknown product. PROCESS only means the request task was queued; the
	 * final SUCCESS or FAIL is set later by InitialPayTask or payResultListener.
	 */
	public String buyProduct(String productID) {
		String dataStr = "";
		UUID uuid;
		
		setPayStatus(ADR_IAP_START);		
		
		mPayProductIdx = getProductNo(productID);
		if (mPayProductIdx < 0) {
			UserApp.LogD("No Fund Product");
			
			setPayStatus(ADR_IAP_FAIL);
			return dataStr;
		}
		// A random UUID with its hyphens removed, so 36 characters become 32 hex digits.
		uuid = UUID.randomUUID(); // 生成订单号字符串
		dataStr = uuid.toString().replaceAll("-", "");

		// An order returned for this product replaces the new one: its stored number becomes the
		// result, and it is marked PAYSUCCESS with no payment started.
		List<PayData> pList = PaySqliteHelper.getInstance(mContext).queryFailureOrder(productID);
		if(pList.size()>0)
		{
			PayData pd = pList.get(0);
			String transNo = pd.orderNum;
			dataStr = transNo;
			PaySqliteHelper paySqliteHelper = PaySqliteHelper.getInstance(mContext);
			paySqliteHelper.modifyPayStatus(transNo, PaySqliteHelper.PayStatus.PAYSUCCESS);
			setPayStatus(ADR_IAP_SUCCESS);
		}else {
			UserApp.LogD("PaySqlite", "开始支付:" + productID);
			// Kept in a field because payResultListener runs later and stores this value as the
			// local order number.
			mOrderNum = dataStr;
			if (buyProductVivo(doPaymentInit(dataStr)))
				setPayStatus(ADR_IAP_PROCESS);
			else
				setPayStatus(ADR_IAP_FAIL);
		}
		return dataStr;
	}
	/**
	 * Returns true as soon as the task is queued. It returns false after showing a network message
	 * when offline, or when an exception is thrown.
	 */
	public boolean buyProductVivo(NameValuePair[] nameValuePairs) {
		boolean result = false;
		try {
			boolean network = UtilTool.isNetworkAvailable(getContext());
			if (network) {
				InitialPayTask accountPayTask = new InitialPayTask();
				accountPayTask.execute(nameValuePairs);
				result = true;
			} else {
				//TODO  请检查网络设置，或者未发布签名证书
				
				UtilTool.showPayMessage(mContext, R.string.bbk_network_error);
				result = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * The signature covers the nine fields in param_map, which leaves out signature and
	 * signMethod. Each pair must carry the same value as its map entry or the signed content will
	 * differ. The array size of 11 matches the assignments below, so adding a field means growing
	 * it.
	 */
	private NameValuePair[] doPaymentInit(String dataStr) {
		// Local time as 14 digits, from year down to second.
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		String orderTime = simpledateformat.format(new Date());
		NameValuePair[] nameValuePairs = new NameValuePair[11];
		Map<String, String> param_map = new HashMap<String, String>();
		param_map.put("notifyUrl", "http://127.0.0.1/vcoin/notifyStubAction");
		param_map.put("orderAmount", PayConstant.PayItemPrices[mPayProductIdx]);
		param_map.put("orderDesc", PayConstant.PayItemDescs[mPayProductIdx]);
		param_map.put("orderTitle", PayConstant.PayItemTitles[mPayProductIdx]);
		param_map.put("orderTime", orderTime);
		param_map.put("storeId", "");
		param_map.put("appId", "");
		param_map.put("storeOrder", dataStr);
		param_map.put("version", "1.0.0");

		String signature = generateSignature(param_map);
		int m = 0;
		nameValuePairs[m++] = new BasicNameValuePair("notifyUrl", "http://127.0.0.1/vcoin/notifyStubAction");
		nameValuePairs[m++] = new BasicNameValuePair("orderAmount", PayConstant.PayItemPrices[mPayProductIdx]);
		nameValuePairs[m++] = new BasicNameValuePair("orderDesc", PayConstant.PayItemDescs[mPayProductIdx]);
		nameValuePairs[m++] = new BasicNameValuePair("orderTitle", PayConstant.PayItemTitles[mPayProductIdx]);
		nameValuePairs[m++] = new BasicNameValuePair("orderTime", orderTime);

		nameValuePairs[m++] = new BasicNameValuePair("signature", signature);
		nameValuePairs[m++] = new BasicNameValuePair("signMethod", "MD5");
		nameValuePairs[m++] = new BasicNameValuePair("storeId", "");
		nameValuePairs[m++] = new BasicNameValuePair("appId", "");
		nameValuePairs[m++] = new BasicNameValuePair("storeOrder", dataStr);
		nameValuePairs[m++] = new BasicNameValuePair("version", "1.0.0");
		// 打印订单
		for (int i = 0; i < nameValuePairs.length; i++) {
			UserApp.LogD("nameValuePairs" + i + "=" + nameValuePairs[i]);
		}

		return nameValuePairs;
	}
	
	private String generateSignature(Map<String, String> param_map) {
		String result = VivoSignUtils.getVivoSign(param_map, "");
		return result;
	}
	
	/**
	 * Called by the SDK after singlePayment. It reads mOrderNum and mPayProductIdx as they are
	 * now, so another buyProduct before this callback would attach this payment to the newer
	 * order. transNo, the SDK's order number, is stored as pltOrderNum.
	 */
	OnVivoSinglePayResultListener payResultListener = new  OnVivoSinglePayResultListener(){   
        @Override
        public void payResult(String transNo,boolean SUCCESS,String code,String msg){
              if(SUCCESS){
            	  	// 记录已支付、未发货的订单，供恢复和发货回调使用
            	  	PayData pd = new PayData();
            	  	pd.orderNum = mOrderNum;
            	  	pd.pltOrderNum = transNo;
            	  	pd.productId = PayConstant.PayItemIds[mPayProductIdx];
            	  	// Throws NumberFormatException if the price text is not numeric.
            	  	pd.productPrice = Float.parseFloat(PayConstant.PayItemPrices[mPayProductIdx]);
            	  	pd.productDesc = PayConstant.PayItemDescs[mPayProductIdx];
            	  	pd.serverStatus = 1;
            	  	PaySqliteHelper.getInstance(mContext).insertPayData(pd);
            	  	setPayStatus(ADR_IAP_SUCCESS);
               }else{
            	   setPayStatus(ADR_IAP_FAIL);
               }
               //TODO 可以在此添加支付失败上报逻辑，失败订单号为transNo
               UserApp.LogD(transNo+","+msg+"," +code+","+SUCCESS);
        }
   };  
	
	private ProgressDialog mProgress = null;
	/**
	 * Stays -1 until buyProduct finds a match. It indexes the parallel PayConstant arrays of ids,
	 * prices, descriptions and titles.
	 */
	int mPayProductIdx = -1;
	private String mOrderNum;
	
	/**
	 * Sends the order request in doInBackground. onPostExecute then runs on the UI thread and
	 * starts the SDK payment from there.
	 */
	private class InitialPayTask extends
	AsyncTask<NameValuePair, Integer, String> {

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(NameValuePair... params) {
			UserApp.LogD("start doInBackground");
			NetworkRequestAgent networkRequestAgent = new NetworkRequestAgent();
			String resultInfo = networkRequestAgent.initialPayment(params);
			UserApp.LogD("doInBackground resultInfo=" + resultInfo);
			return resultInfo;
		}

		@Override
		protected void onPostExecute(String resultInfo) {
			try {
				
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
				
				// Three checks run in order: empty reply, signature, then respCode. Each failure
				// sets FAIL and shows the same message.
				if (UtilTool.checkStringNull(resultInfo)) {
					setPayStatus(ADR_IAP_FAIL);
					UtilTool.showPayMessage(mContext,R.string.bbk_pay_inipay_fail);
					UserApp.LogD("推送订单失败失败");
					return;
				}
				
				boolean signResult = UtilTool.checkSignatrue(mContext,resultInfo);
				if (!signResult) {
					setPayStatus(ADR_IAP_FAIL);
					UtilTool.showPayMessage(mContext,R.string.bbk_pay_inipay_fail);
					UserApp.LogD("签名验证失败");
					return ;
				}
				
				JSONObject jsonVo = new JSONObject(resultInfo);
				String respCode = jsonVo.getString("respCode");
				if ("200".equals(respCode)) {
					String transNo = jsonVo.getString("vivoOrder");
					String signature = jsonVo.getString("vivoSignature");
					// Parses the price text into a number, e.g. "6" gives 6.0 and "0.5" gives 0.5.
					DecimalFormat decimalformat = new DecimalFormat("#.##");
					Bundle localBundle = new Bundle();
					String packageName = UserApp.curApp().getPackageName();
					
					localBundle.putString("transNo", transNo);//订单id号
		    		localBundle.putString("signature", signature);//签名
					localBundle.putString("package", packageName);//包名
					
					localBundle.putBoolean("useWeixinPay", false);//是否调用微信支付
					localBundle.putString("useMode", "00");//启动模式，00:正式地址 01:测试地址
					localBundle.putString("productDes", PayConstant.PayItemDescs[mPayProductIdx]);
					localBundle.putString("productName", PayConstant.PayItemTitles[mPayProductIdx]);
					localBundle.putDouble("price", decimalformat.parse(PayConstant.PayItemPrices[mPayProductIdx]).doubleValue());
					localBundle.putString("userId", "sampleuser");
					localBundle.putBoolean("logOnOff", true);//true：打开日志，false：关闭日志
					// Opens the SDK payment; its result arrives in payResultListener, not here.
					mVivoUnionManager.singlePayment(mContext,localBundle);
					UserApp.LogD("transno", "transNo=" + transNo);
				} else {
					setPayStatus(ADR_IAP_FAIL);
					UtilTool.showPayMessage(mContext,R.string.bbk_pay_inipay_fail);
					UserApp.LogD("获取订单ID失败");
				}
			} catch (Exception e) {
				setPayStatus(ADR_IAP_FAIL);
				e.printStackTrace();
				UtilTool.showPayMessage(mContext,R.string.bbk_pay_inipay_fail);
				UserApp.LogD("处理订单失败");
			}
		}
	}

	/**
	 * Linear search that returns the first matching index, or -1. A null product never matches, so
	 * it also gives -1.
	 */
	public int getProductNo(String product) {
    	for (int i=0; i < PayConstant.PayItemIds.length; i++) {
    		if (PayConstant.PayItemIds[i].equals(product)) {
    			return i;
    		}
    	}
    	return -1;
    }
}

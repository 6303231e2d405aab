/*
 * Manages payment-channel choice and the server checks around a payment screen. The constructor
 * loads the type-1 channel names and icons from UtilTool into static arrays and opens the private
 * "payment_pref" file, which remembers the last chosen payment type. updateSelectItem reorders
 * paymentTypes, which getPayType then indexes, while getPayIconId looks names up in the unchanged
 * paymentChannels order. detectForMinPayAmount stores per-channel minimums in a static JSON
 * object; detectMinPayAmount reads it and passes every amount while it is null. detectForUpdate
 * queries the update endpoint, and detectSelfUpdate starts a CheckForUpdateTask with this
 * controller.
 */
package com.evmerel.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.Log;

import com.evmerel.payment.model.AppUpdateInfo;
import com.evmerel.payment.model.DeviceInfo;
import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.network.NetworkRequestAgent;
import com.evmerel.payment.payment.PaymentHelper;
import com.evmerel.payment.provider.ReportCollectMsgTask;
import com.evmerel.payment.selfupdate.CheckForUpdateTask;
import com.evmerel.payment.util.UtilTool;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 这是商户支付和聚合支付的逻辑处理的控制类
 */
public class PaymentActivityController {

	/**
	 * Icon resources indexed in parallel with paymentChannels, so index i gives the icon for
	 * channel name i.
	 */
	private TypedArray channelIcons;
	private Activity activity;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private AppUpdateInfo appUpdateInfo;
	/**
	 * Static, so every new controller overwrites the lists that all instances and
	 * detectMinPayAmount share.
	 */
	private static String[] paymentTypes;
	private static String[] paymentChannels;
	/**
	 * Null means no minimum is enforced; it is set only by detectForMinPayAmount after a 200
	 * response.
	 */
	private static JSONObject minPayAmountInfo;

	/**
	 * Description: 初始化对象及变量
	 * 
	 * @param activity
	 *            初始化所给定的activity
	 */
	public PaymentActivityController(Activity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("payment_pref",
				Activity.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// paymentTypes starts as the same array object; updateSelectItem later assigns a new array
		// to paymentTypes, so paymentChannels keeps the original order.
		paymentChannels = UtilTool.getPaymentChannalByType(activity, 1);
		paymentTypes = paymentChannels;
		channelIcons = UtilTool.getPaymentChannalIconsByType(activity, 1);
	}

	/**
	 * Description: 获取支付渠道的图标，以便页面显示
	 * 
	 * @param recommendType
	 *            支付渠道名称
	 * @param defId
	 *            默认的索引及图标
	 * @return payICON 对应的支付渠道图标
	 */
	public int getPayIconId(String recommendType, int defId) {
		// defId serves both as the fallback index and as the fallback resource id; an unknown name
		// with defId 0 returns the icon at index 0.
		int index = findChannelIndex(recommendType, defId);
		return channelIcons.getResourceId(index, defId);
	}

	private static int findChannelIndex(String recommendType, int defIndex) {
		try {
			int index = defIndex;
			// The loop does not stop at the first match, so the last matching index wins; a null
			// name or array throws, and the catch returns defIndex.
			for (int i = 0; i < paymentChannels.length; i++) {
				if (recommendType.equals(paymentChannels[i])) {
					index = i;
				}
			}
			return index;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defIndex;
	}
	
	public String loadPaymentType() {
		String payType = null;
		try {
			// Returns null when no type has been saved yet.
			payType = preferences.getString("last_payment_type", null);
			Log.d("PaymentActivityController", "load,last_payment_type="+payType);
		} catch (Exception e) {
			Log.e("PaymentActivityController", "occur exception in load this payment type,error="+e.getMessage());
			e.printStackTrace();
		}
		return payType;
	}

	public void savePaymentType(String type) {
		try {
			Log.d("PaymentActivityController", "save,last_payment_type="+type);
			preferencesEditor.putString("last_payment_type", type);
			// commit writes synchronously, and its boolean result is not checked.
			preferencesEditor.commit();
		} catch (Exception e) {
			Log.e("PaymentActivityController", "occur exception in save this payment type,error="+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void updateSelectItem(String channelName, int defIndex) {
		// Only logs defIndex; the reordering below does not use it.
		Log.d("PaymentActivityController", "pay_type="+defIndex); 
		int theIndex = -1;
		for (int i = 0; i < paymentTypes.length; i++) {
			if (channelName.equals(paymentTypes[i])) {
				// A match at index 0 leaves theIndex at -1, because that channel is already first
				// and nothing needs to move.
				if (i != 0) {
					theIndex = i;
				}
			}
		}
		if (theIndex >= 0) {
			/**
			 * 将所选渠道移到首位，其余渠道保持原有顺序
			 */
			String tempPaymentTypes[] = new String[paymentTypes.length];
			// Example: [A, B, C] with channelName "C" gives theIndex 2 and the new order [C, A,
			// B].
			tempPaymentTypes[0] = paymentTypes[theIndex];
			int tempCount = 1;
			for (int i = 0; i < paymentTypes.length; i++) {
				if (i != theIndex) {
					tempPaymentTypes[tempCount] = paymentTypes[i];
					tempCount++;
				}
			}
			paymentTypes = tempPaymentTypes;
			return;
		}
	}
	
	public String getPayType(int index) {
		// Indexes the reordered list, so the same index can name a different channel after
		// updateSelectItem; an out-of-range index throws.
		return paymentTypes[index];
	}
	
	/**
	 * Description:提交所获取到的版本更新的参数去服务器,获取最新版本更新信息，并设置给相关更新变量
	 * 
	 * @return 当前版本最新更新信息
	 */
	public AppUpdateInfo detectForUpdate() throws PackageManager.NameNotFoundException {
		NetworkRequestAgent requestAgent = new NetworkRequestAgent(activity);
		String payPackageName = activity.getPackageName();
		PackageInfo payPackageInfo = activity.getPackageManager()
				.getPackageInfo(payPackageName, PackageManager.GET_ACTIVITIES);

		DeviceInfo deviceInfo = new DeviceInfo(activity);
		String result = requestAgent
				.checkForPayAppUpdate(
						"https://update.example/upapk/apk/query",
						new NameValuePair[] {
								new BasicNameValuePair("appName", payPackageInfo.packageName),
								new BasicNameValuePair("elapsedtime", String.valueOf(SystemClock.elapsedRealtime())),
								new BasicNameValuePair("flag", "0"),
								new BasicNameValuePair("imei", deviceInfo.getDeviceId()),
								new BasicNameValuePair("model", deviceInfo.getDeviceModel()),
								new BasicNameValuePair("verCode", String.valueOf(payPackageInfo.versionCode)) });
		// A null response keeps the previous appUpdateInfo, which is still null if no earlier call
		// succeeded.
		if (result != null) {
			appUpdateInfo = new AppUpdateInfo(result);
		}
		return appUpdateInfo;
	}
	
	/**
	 * Description: 检测最小支付金额，返回Code不是200时清空最小支付金额信息
	 */
	public void detectForMinPayAmount() throws IOException, JSONException {
		NetworkRequestAgent requestAgent = new NetworkRequestAgent(activity);
		DeviceInfo deviceInfo = new DeviceInfo(activity);
		// A null result leaves minPayAmountInfo as it was before this call.
		String result = requestAgent.sendRequest("https://payment.example/pay/queryMinFee",
								new BasicNameValuePair("version", "2.0.9"),
								new BasicNameValuePair("imei", deviceInfo.getDeviceId()),
								new BasicNameValuePair("model", deviceInfo.getDeviceModel()));
		if (result != null) {
			minPayAmountInfo = new JSONObject(result);
			// A missing respCode or any code other than 200 clears the info, which turns the
			// minimum check off.
			if (!minPayAmountInfo.has("respCode")) {
				minPayAmountInfo = null;
			}else {
				if (minPayAmountInfo.getInt("respCode")!=200) {
					minPayAmountInfo = null;
				}
			}
		}
	}
	
	/**
	 * Returns false only when a minimum is known for the channel and is at least the total. With
	 * minimum "1.00", a total of 1.0 gives false and 1.01 gives true.
	 */
	public static boolean detectMinPayAmount(int payType,double total_amount){
		Log.d("PaymentActivityController", "detectMinPayAmount,minPayAmount="+minPayAmountInfo);
		boolean result = true;
		try {
			if (minPayAmountInfo != null) {
				String channelAmountStr = null;
				// Types 7 and 8 both read "tenpay". Any other type leaves channelAmountStr null,
				// so the amount passes.
				switch (payType) {
				case 1:
					channelAmountStr = minPayAmountInfo.getString("alipay");
					break;
				case 4:
					channelAmountStr = minPayAmountInfo.getString("cardpay");
					break;
				case 7:
					channelAmountStr = minPayAmountInfo.getString("tenpay");
					break;
				case 2:
					channelAmountStr = minPayAmountInfo.getString("unionpay");
					break;
				case 8:
					channelAmountStr = minPayAmountInfo.getString("tenpay");
					break;
				default:
					break;
				}
				if (!UtilTool.checkStringNull(channelAmountStr)) {
					// US symbols make '.' the decimal separator whatever the device locale.
					DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					Number minimumAmount = df.parse(channelAmountStr);
					if (minimumAmount.doubleValue() >= total_amount) {
						result = false;
					}
				}
			}
		} catch (Exception e) {
			// A missing key makes getString throw; result then stays true and the payment is
			// allowed.
			e.printStackTrace();
			Log.e("PaymentActivityController", "occur exception in detect min pay amount ,error="+e.getMessage());
		}
		return result;
	}

	/**
	 * Description: 检测支付参数是否合法
	 * 
	 * @param orderInfo
	 *            商户订单参数
	 * @return 参数合法返回true，否则或出现异常时返回false
	 */
	public boolean detectPayConditions(OrderInfo orderInfo) {
		boolean state = false;
		try {
			PaymentHelper paymentHelper = new PaymentHelper(activity);
			// Any exception thrown by the helper leaves state false.
			state = paymentHelper.detectPayParameter(orderInfo);
		}catch (Exception e) {
			Log.e("PaymentActivityController", "occur exception in detect pay condition,error="+e.getMessage());
		}
		return state;
	}

	/**
	 * Description: 不做任何处理
	 */
	public void failByUPdate() {
	}

	/**
	 * Description: 检测更新
	 */
	public void detectSelfUpdate() {
		// The task gets this controller together with the activity.
		new CheckForUpdateTask(activity, this).execute((Void[]) null);
	}
	
	/**
	 * Description: 开启事件上报时上传事件信息
	 * 
	 * @param context
	 *            执行上报任务所用的Context
	 */
	public void uploadEventMsg(Context context) {
		// Reporting runs only when this static flag is set.
		if(OrderInfo.vcoineventpoint){
			new ReportCollectMsgTask(context).execute((Void[]) null);
		}
	}
}

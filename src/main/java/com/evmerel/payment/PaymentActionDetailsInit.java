/*
 * Posts a seven-pair description of the device and app to PaymentUtil.actionDetailsUrl in the
 * background as soon as an instance is constructed. Both constructors store the context, the app
 * id and a uid, read the game package and SDK version from BBKAccountManager, and then call
 * actionDetailsPairs. Any exception from actionDetailsPairs is printed and swallowed by the
 * constructors. actionDetailsPairs fills version, appId, model, imei, packageName, origin and uid
 * in that order and starts an InitialActionDetailsTask. That task returns the server's JSON, or
 * null when the post fails.
 */
package com.evmerel.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.evmerel.payment.model.DeviceInfo;
import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.util.PostUtil;
import com.vivo.sdkplugin.Utils.VivoMakeDiffUtil;
import com.vivo.sdkplugin.accounts.BBKAccountManager;
import com.vivo.sdkplugin.aidl.VivoPluginManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PaymentActionDetailsInit {

	private BBKAccountManager accountManager;
	Context context;
	String appId;
	String gamePackageName;// 游戏的包名
	private String uid;
	int sdkVerCode;
	String extraUid;
	
	/**
	 * The uid argument is sent as the "uid" pair, and extraUid stays null.
	 */
	public PaymentActionDetailsInit(Context context, String appId, String uid)
	{
		this.context = context;
		Handler handler = new Handler();
		accountManager = new BBKAccountManager(this.context);
		gamePackageName = accountManager.getGamePackageName();
		sdkVerCode = accountManager.getSdkVerCode();
		this.appId = appId;
		this.uid = uid;
		try {
			actionDetailsPairs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * This constructor sends extraUid as the "uid" pair.
	 */
	public PaymentActionDetailsInit(Context context, String appId, String extraUid,boolean flag)
	{
		this.context = context;
		Handler handler = new Handler();
		accountManager = new BBKAccountManager(this.context);
		gamePackageName = accountManager.getGamePackageName();
		sdkVerCode = accountManager.getSdkVerCode();
		this.appId = appId;
		this.extraUid = extraUid;
		// Here extraUid also becomes the uid that is sent.
		this.uid = extraUid;
		try {
			actionDetailsPairs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void actionDetailsPairs() {
        DeviceInfo di = new DeviceInfo(context);
        try {


            // The array size of 7 must match the seven slots filled below. An unfilled slot would
            // be posted as null.
            NameValuePair[] nameValuePairs = new NameValuePair[7];
            
            nameValuePairs[0] = new BasicNameValuePair("version","2.0.9");
            nameValuePairs[1] = new BasicNameValuePair("appId",
                    appId);
            nameValuePairs[2] = new BasicNameValuePair("model",
                    di.getDeviceModel());
            nameValuePairs[3] = new BasicNameValuePair("imei",
                    di.getDeviceId());
            String packageName = context.getPackageName();
            nameValuePairs[4] = new BasicNameValuePair("packageName",
            		packageName);
            // origin is "1" only when checkIfAPKExits returns true and the account manager reports
            // the plugin as started. Otherwise getValOrigin supplies it.
            boolean pluginStarted = new BBKAccountManager(context).getApkPluginStarted();
			 if(VivoPluginManager.checkIfAPKExits(context) && pluginStarted){
					 Log.d("PaymentActionDetailsInit", "origin apk");
					 nameValuePairs[5] = new BasicNameValuePair("origin", "1");
				 }else{
				nameValuePairs[5] = new BasicNameValuePair("origin", VivoMakeDiffUtil.getValOrigin(context));
				 }
			nameValuePairs[6] = new BasicNameValuePair("uid",uid);
			

          if (OrderInfo.logOnOff) {
	  			for (int j = 0; j < nameValuePairs.length; j++) {
	  				Log.e("PaymentActionDetailsInit", "---------------nameValuePairs" + j + "=" + nameValuePairs[j]);
	  			}
          }
          InitialActionDetailsTask task = new InitialActionDetailsTask();
          task.execute(nameValuePairs);
        
        } catch (Exception e) {
            Log.e("PaymentActionDetailsInit",
                    "send initial payment failed,error=" + e.getMessage());
            e.printStackTrace();
            // The rethrow reaches the calling constructor, which prints it, so a failure while
            // building the pairs does not escape construction.
            throw e;
        }
    }
	
	/**
	 * Runs the post off the UI thread. The pairs arrive as doInBackground's varargs in the order
	 * they were built.
	 */
	class InitialActionDetailsTask extends
			AsyncTask<NameValuePair, Integer, JSONObject> {

		/**
		 * posts the parameters to the action details address in the
		 * background.
		 * 
		 * @see android.os.AsyncTask
		 */
		protected JSONObject doInBackground(NameValuePair... params) {
			if (OrderInfo.logOnOff) {
				Log.d("PaymentActionDetailsInit", "InitPayTask params=" + params);
			}
			JSONObject result = null;
			try {
				if (OrderInfo.logOnOff) {
					Log.d("PaymentActionDetailsInit", "params[" + 0 + "]==" + params[0] + ",params.length==" + params.length);
					for (int i = 0; i < params.length; i++) {
						Log.d("PaymentActionDetailsInit", "params[" + i + "]==" + params[i]);
					}
				}

				// An exception from the post is logged and leaves result null, so the task ends
				// with null instead of failing on its background thread.
				result = PostUtil.getJsonForPost(PaymentUtil.actionDetailsUrl, params);
				if (OrderInfo.logOnOff) {
					Log.d("PaymentActionDetailsInit", "actionDetails PAYPAL_QUERY_URL =" + PaymentUtil.actionDetailsUrl);
					Log.d("PaymentActionDetailsInit", "actionDetails result = "+ result);
				}
			} catch (Exception e) {
				Log.e("PaymentActionDetailsInit", "InitPayTask InitialPaypalTask failed,error=" + e.getMessage());
				if (OrderInfo.logOnOff) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
}

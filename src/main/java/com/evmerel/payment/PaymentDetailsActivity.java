/*
 * Shows an activity-details page in a WebView. onCreate reads activityId, title, appId and
 * gamePackageName from the intent extras and sets up the title bar and views. requestDetails then
 * builds eight request parameters and starts InitialDetailsTask. The task fetches the page in the
 * background; on a 200 response it loads the server's "description" HTML into the WebView, and
 * otherwise it shows a failure toast. A progress layout covers the loading time and is hidden
 * either on success or when the WebView reports 100 percent. agreeBtnClick finishes with
 * RESULT_OK, while refuseBtnClick and back just finish.
 */
package com.evmerel.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerel.payment.model.DeviceInfo;
import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.network.NetworkRequestAgent;
import com.evmerel.payment.util.ResourceUtil;
import com.vivo.sdkplugin.Utils.VivoMakeDiffUtil;
import com.vivo.sdkplugin.accounts.BBKAccountManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PaymentDetailsActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout loadProgress = null;
	WebView detailsWebView = null;
	private BBKAccountManager accountManager;
	
	private String activityId;
	private String title;
	private String appId;
	private String gamePackageName;
	private int densityDpi = 0;
	
	/**
	 * Set at construction, so it is the activity itself.
	 */
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PaymentDetailsActivity", "***********************onCreate");
		setContentView(ResourceUtil.getLayoutId(getApplication(), "bbk_action_details_context"));
		
		accountManager = new BBKAccountManager(this);
		
		Bundle bundle = getIntent().getExtras();
		// Without extras these fields stay null and are sent as null parameter values.
		if (bundle != null) {
			activityId = bundle.getString("activityId");
			title = bundle.getString("title");
			appId = bundle.getString("appId");
			gamePackageName = bundle.getString("gamePackageName");
		}
		Log.d("PaymentDetailsActivity", "***********************onCreate="+activityId+",mTitle="+title+",mAppId="+appId);
		/* --初始化title部分--- */
		TextView titleTextView = (TextView) findViewById(ResourceUtil.getId(getApplication(), "title"));
		titleTextView.setText(title);
		showTitleLeftButton(ResourceUtil.getStringId(getApplication(), "bbk_back"));
		onTitleLeftButtonPressed(new BackButtonListener(this));

		loadProgress = (LinearLayout) findViewById(ResourceUtil.getId(getApplication(), "load_progress"));
		detailsWebView = (WebView)findViewById(ResourceUtil.getId(getApplication(), "action_details_content"));
		detailsWebView.getSettings().setSupportZoom(false);
		detailsWebView.setWebChromeClient(new DetailsWebChromeClient());
		float scale = getResources().getDisplayMetrics().density;
		// Sent later as the "pixel" parameter.
		densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		Log.d("PaymentDetailsActivity", "initTitle==============="+scale+",mDensityDpi="+densityDpi);
		// Called last because requestDetails changes the visibility of the views found above.
		requestDetails();
	}

	private void requestDetails() {
		// The WebView stays hidden behind the progress layout until content arrives.
		detailsWebView.setVisibility(View.GONE);
		loadProgress.setVisibility(View.VISIBLE);
		
		DeviceInfo deviceInfo = new DeviceInfo(context);
		try {
			
			// Fixed size of eight, so adding a parameter means enlarging the array and its
			// indices.
			NameValuePair[] nameValuePairs = new NameValuePair[8];
			nameValuePairs[0] = new BasicNameValuePair("version", "2.0.9");
			nameValuePairs[1] = new BasicNameValuePair("appId", appId);
			nameValuePairs[2] = new BasicNameValuePair("model", deviceInfo.getDeviceModel());
			nameValuePairs[3] = new BasicNameValuePair("imei", deviceInfo.getDeviceId());
			String value = VivoMakeDiffUtil.getPackageName(context);
            // When the helper gives no package name, the one from the extras is used and also
            // stored on the account manager.
            if(TextUtils.isEmpty(value)){
            	value = gamePackageName;
            	accountManager.setGamePackageName(value);
            }
			nameValuePairs[4] = new BasicNameValuePair("packageName", value);
			String openId = accountManager.getmainOpenId();
			nameValuePairs[5] = new BasicNameValuePair("uid", openId);
			nameValuePairs[6] = new BasicNameValuePair("activityId", activityId);
			nameValuePairs[7] = new BasicNameValuePair("pixel", densityDpi + "");
			// The full parameter list, including the device id, is logged only when this static
			// flag is on.
			if (OrderInfo.logOnOff) {
				for (int i = 0; i < nameValuePairs.length; i++) {
					Log.e("PaymentDetailsActivity", "---------------nameValuePairs" + i+"="+nameValuePairs[i]);
				}
			}
			// The request runs off the UI thread; onPostExecute runs back on it.
			new InitialDetailsTask().execute(nameValuePairs);
		} catch (Exception e) {
			Log.e("PaymentDetailsActivity", "send initial payment failed,error="+e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}

	private class DetailsWebChromeClient extends WebChromeClient{

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// A second way to hide the progress layout, once the page has finished loading.
			if (newProgress == 100) {
				detailsWebView.setVisibility(View.VISIBLE);
				loadProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clicks are not handled.
	 */
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PaymentDetailsActivity", "***********************onDestroy");
	}

	@Override
	protected void onPause() {
		Log.d("PaymentDetailsActivity", "***********************onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("PaymentDetailsActivity", "***********************onResume");
		super.onResume();
	}
	
	private class InitialDetailsTask extends AsyncTask<NameValuePair, Void, String> {

		@Override
		protected String doInBackground(NameValuePair... params) {
			String pageSource = null;
			try {
				NetworkRequestAgent requestAgent = new NetworkRequestAgent(PaymentDetailsActivity.this);
				// Any exception leaves pageSource null, and onPostExecute treats that as a
				// failure.
				pageSource = requestAgent.sendAndWaitResponse(DefaultContent.READACTIONDETAILS, params);
			} catch (Exception e) {
				Log.e("PaymentDetailsActivity", "send details request failed,error="+e.getMessage());
				e.printStackTrace();
			}
			return pageSource;
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(String result) {
			try {
				if (OrderInfo.logOnOff) {
					Log.e("PaymentDetailsActivity", "***************detail="+result);
				}
			    	// An empty result or a non-200 code shows the same message as a bad answer.
			    	if(!TextUtils.isEmpty(result)){
						final JSONObject responseObject = new JSONObject(result);
						if(responseObject.has(DefaultContent.RESPONSE_CODE)
								&& responseObject.getInt(DefaultContent.RESPONSE_CODE)==200){
							 // The WebView is made visible before the HTML is loaded.
							 detailsWebView.setVisibility(View.VISIBLE);
							 loadProgress.setVisibility(View.GONE);
							 String description = responseObject.getString("description");
							 if(OrderInfo.logOnOff){
								 Log.e("PaymentDetailsActivity", "**********detail="+description.length());
							}
							 // The HTML is loaded as data with no base URL.
							 detailsWebView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
							 // Returning here skips the failure toast below.
							 return;
						}
			    	}
			    	Toast.makeText(PaymentDetailsActivity.this,
			    			ResourceUtil.getStringId(getApplication(), "bbk_pay_request_failed"), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// Also shown when parsing fails or "description" is missing.
				Toast.makeText(PaymentDetailsActivity.this,
						ResourceUtil.getStringId(getApplication(), "bbk_pay_request_failed"), Toast.LENGTH_LONG).show();
				Log.e("PaymentDetailsActivity", "get response from server failed,error="+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends the activity without setting a result.
	 */
	public void refuseBtnClick() {
		finish();
	}

	public void agreeBtnClick() {
		// The caller receives RESULT_OK only through this path.
		setResult(RESULT_OK);
		finish();
	}

}

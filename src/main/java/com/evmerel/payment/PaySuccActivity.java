/*
 * Shows the result of a payment passed in through the launching Intent: an OrderInfo plus an int
 * "vcoinpay_result", where 0 counts as success. The result is returned to the caller when the
 * confirm button or the back key is pressed. On success the screen fills the amount, ticket and
 * balance texts through UtilTool.fenToYuan and posts a payment report from a background task. On
 * failure it shows the failure texts and evaluates the game-follow notice. onCreate also starts
 * queryGameNotice, which sends a signed follow-query request unless the stored follow state is
 * already 1. When the notice is visible at confirm time, its checkbox decides between sending a
 * follow request and storing follow state 2.
 */
package com.evmerel.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerel.payment.model.DeviceInfo;
import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.util.ResourceUtil;
import com.evmerel.payment.util.UtilTool;
import com.evmerel.payment.util.PostUtil;
import com.vivo.sdkplugin.Utils.VivoLog;
import com.vivo.sdkplugin.Utils.VivoMakeDiffUtil;
import com.vivo.sdkplugin.accounts.BBKAccountManager;

import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PaySuccActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * Read from the "vcoinpay_result" extra with a default of 0, so a missing extra is treated as
	 * success.
	 */
	private int payResult;
	private OrderInfo orderInfo;
	private Intent intent;
	LinearLayout noticeLayout;
	Context context;

	private TextView orderIdText;
	private TextView contentText;
	private Button confirmButton;
	private TextView customerServiceText;
	private TextView balanceText;
	private ImageView iconView;
	private CheckBox noticeCheckBox;
	private ImageView 	gameIcon;
	private TextView 	gameNameText;
	
	
	/**
	 * refreshFollowLayout can show the notice only when showNotice is 1 and followed is 0.
	 */
	int showNotice = 0;
	int followed = 0;
	/**
	 * Starts empty, so the notice cannot become visible until appName holds a non-empty name.
	 */
	String appName ="";

	BBKAccountManager accountManager;
	
	/**
	 * Prepares the finish result to return to the activity called this
	 * activity.
	 */
	private void returnPayResult() {
		// payResult 0 maps to result code "9000" and any other value to "4006". The same test
		// below picks "success" or "fail".
		if (payResult == 0) {
			orderInfo.setResult_code("9000");
		} else {
			orderInfo.setResult_code("4006");
		}
		
		Log.d("PaySuccActivity", "PaySuccActivity returnPayResult");
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		if (payResult == 0) {
			bundle.putString("pay_result", "success");
		} else {
			bundle.putString("pay_result", "fail");
		}
		bundle.putParcelable("orderInfo", orderInfo);
	
		// The caller always gets RESULT_OK. Success or failure is told only by the "pay_result"
		// text inside the Bundle, which also carries the order.
		intent.putExtra("pay_result", bundle);

		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * Called only from onCreate on success. It sends seven pairs, including the signature and
	 * transaction number already held by the order, through PaymentReportTask, and computes no new
	 * signature here.
	 */
	private void reportPayment()
    {
    	DeviceInfo di = new DeviceInfo(PaySuccActivity.this);
    	NameValuePair[] nameValuePairs = {new BasicNameValuePair("version", "2.0.9"),
				new BasicNameValuePair("signMethod", "MD5"),
				new BasicNameValuePair("signature", orderInfo.getSignature()),
				new BasicNameValuePair("model", di.getDeviceModel()),
				new BasicNameValuePair("imei", di.getDeviceId()),
				new BasicNameValuePair("orderNumber", orderInfo.getTransNo()),
				new BasicNameValuePair("rechargeOrderNumber", orderInfo.getRechargeOrderNumber())};
    	
    	if (OrderInfo.logOnOff) {
			for (int j = 0; j < nameValuePairs.length; j++) {
				Log.e("PaySuccActivity", "---------PaySuccActivity------nameValuePairs" + j + "=" + nameValuePairs[j]);
			}
		}
    	
    	PaymentReportTask task = new PaymentReportTask(PaySuccActivity.this);
    	task.execute(nameValuePairs);
    	
    }
	
	/**
	 * shows game notice message.
	 */
	final void refreshFollowLayout() {
		VivoLog.e("PaySuccActivity","show: " + showNotice +" followed: "+ followed +" hasFollowed："+ accountManager.getGameFollowState()+", vcoinpay_result=" + payResult);
		Log.d("PaySuccActivity", "refreshFollowLayout, show="+ showNotice +", followed="+ followed);
		// The notice is hidden unless showNotice is 1, the payment succeeded and this is not a
		// recharge. Even then it is hidden if followed is non-zero or the stored follow state is
		// 1.
		if( ( showNotice != 1 )|| (payResult != 0 ) || (OrderInfo.mIsRecharge))
		{
			noticeLayout.setVisibility(LinearLayout.GONE);
		}else
		{
			if(followed != 0)
			{
				noticeLayout.setVisibility(LinearLayout.GONE);
			} else
			{
				int hasFollowed = accountManager.getGameFollowState();
				if(1 == hasFollowed)
				{
					noticeLayout.setVisibility(LinearLayout.GONE);
				} else
				{
					// The layout becomes visible only when the game icon loads and appName is
					// non-empty. Otherwise its visibility is left unchanged.
					if(getAppIcon() != null && !TextUtils.isEmpty(appName) ) 
					{
						noticeLayout.setVisibility(LinearLayout.VISIBLE);
						gameNameText.setText(appName);
						// State 2, the value onClick stores when the user leaves the box
						// unchecked, starts the box unchecked; any other state pre-checks it.
						if(2 == hasFollowed)
						{
							noticeCheckBox.setChecked(false);
						}else 
						{
							noticeCheckBox.setChecked(true);
						}
					
						gameIcon.setBackgroundDrawable(getAppIcon());
					}
				}
			}
			
		}
		
	}

    /**
     * Sends the request to follow the game.
     */
    public void commitGameNotice() {
        // The map repeats the first seven pairs, so PostUtil.getSignatureForPost signs exactly the
        // values being sent against the follow address. The signature and signMethod pairs are
        // added afterwards and are not part of the signed map.
        try {
            Log.d("PaySuccActivity", "commitGameNotice");

            NameValuePair[] nameValuePairs = new NameValuePair[9];
            HashMap<String, String> map = new HashMap<String, String>();
            DeviceInfo di = new DeviceInfo(context);

            nameValuePairs[0] = new BasicNameValuePair("version",
                    "2.0.9");
            map.put("version", "2.0.9");

            nameValuePairs[1] = new BasicNameValuePair("appId", accountManager.getAppId());
            map.put("appId", accountManager.getAppId());

            nameValuePairs[2] = new BasicNameValuePair("packageName", context.getPackageName());
            map.put("packageName", context.getPackageName());

            nameValuePairs[3] = new BasicNameValuePair("gamePackageName", 
                    VivoMakeDiffUtil.getPackageName(context));
            map.put("gamePackageName", VivoMakeDiffUtil.getPackageName(context));

            nameValuePairs[4] = new BasicNameValuePair("model", di.getDeviceModel());
            map.put("model", di.getDeviceModel());

            nameValuePairs[5] = new BasicNameValuePair("imei", di.getDeviceId());
            map.put("imei", di.getDeviceId());

            nameValuePairs[6] = new BasicNameValuePair("uid",
            		accountManager.getmainOpenId());
            map.put("uid",accountManager.getmainOpenId());

            nameValuePairs[7] = new BasicNameValuePair("signature",
                    PostUtil.getSignatureForPost("https://pay.payment-service.example/vcoin/game/follow", map));
            nameValuePairs[8] = new BasicNameValuePair("signMethod",
                    "MD5");

            // The request runs in the background. onClick calls returnPayResult right after, so
            // the task keeps running after this screen finishes.
            FollowNoticeTask task = new FollowNoticeTask(PaySuccActivity.this);
            task.execute(nameValuePairs);
        } catch (Exception e) {
            Log.e("PaySuccActivity", "send initial payment failed,error=" + e.getMessage());
            e.printStackTrace();
        }
    }

	
	/**
	 * Looks up the game package stored in the account manager. It returns null when that package
	 * is not found, and refreshFollowLayout then keeps the notice from being shown.
	 */
	public Drawable getAppIcon() {
		Drawable icon = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(accountManager.getGamePackageName(),
					0);

			icon = info.loadIcon(pm);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return icon;
	}

	/**
	 * Same lookup as getAppIcon, but it returns the package label, or null when the package is not
	 * found.
	 */
	public String getAppName() {
		String name = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(accountManager.getGamePackageName(),
					0);

			name = (String) info.loadLabel(pm);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return name;
	}
	


	

	/**
	 * finishes this activity returning the pay result; when the follow notice
	 * is shown, commits the follow choice first.
	 */
	@Override
	public void onClick(View v) {
		// Only the confirm button is handled. If the notice is on screen, a checked box sends a
		// follow request and an unchecked one stores state 2. The pay result is returned in either
		// case.
		if (v == confirmButton) {
			if (noticeLayout.getVisibility() == LinearLayout.VISIBLE) {
				if(noticeCheckBox.isChecked())
				{
					commitGameNotice();
				}else 
				{
					accountManager.setGameFollowChecked(2);
				}
				
			}
			returnPayResult();
		}
	}

	/**
	 * create the activity.initializes the every subviews, receives the data,
	 * show the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PaySuccActivity", "onCreate");

		setContentView(ResourceUtil.getLayoutId(getApplication(),
				"bbk_pay_succ_layout"));
		context = PaySuccActivity.this;
		// accountManager must exist before queryGameNotice and refreshFollowLayout run, because
		// both read the follow state through it.
		accountManager = new BBKAccountManager(context);
		intent = this.getIntent();
		orderInfo = (OrderInfo) intent
				.getParcelableExtra("orderInfo");

		payResult = intent.getIntExtra(
				"vcoinpay_result", 0);
		if (OrderInfo.logOnOff)
			Log.d("PaySuccActivity", "PaySuccActivity onCreate="
					+ orderInfo + ",vcoinpay_result=" + payResult);

		showTitleMessage(ResourceUtil.getStringId(getApplication(),
				"bbk_paytype_title"));
		setLeftButtonGone();
		
		// add game follow notice
		noticeLayout = (LinearLayout) findViewById(ResourceUtil.getId(
				getApplication(), "bbk_game_notice_layout"));
		
		gameIcon = (ImageView) findViewById(ResourceUtil.getId(getApplication(), "game_icon"));
		gameNameText = (TextView) findViewById(ResourceUtil.getId(getApplication(), "game_name"));
		noticeCheckBox = (CheckBox) findViewById(ResourceUtil.getId(getApplication(), "game_notice_btn"));

		orderIdText = (TextView) findViewById(ResourceUtil.getId(
				getApplication(), "bbk_pay_succ_id"));
		contentText = (TextView) findViewById(ResourceUtil.getId(
				getApplication(), "bbk_pay_succ_content"));
		balanceText = (TextView) findViewById(ResourceUtil.getId(
				getApplication(), "bbk_pay_succ_user_blance"));
		iconView = (ImageView) findViewById(ResourceUtil.getId(
				getApplication(), "topup_succ_icon_id"));
		
		// The follow query starts before the result views are filled and runs in the background.
		// It is skipped when the stored follow state is already 1.
		queryGameNotice();

		if (payResult == 0) {
			iconView.setBackgroundResource(ResourceUtil.getDrawableId(
					getApplication(), "bbk_topup_succ"));
			orderIdText.setText(ResourceUtil.getStringId(getApplication(),
					"bbk_pay_succ"));
			// A ticket amount of 0 selects the message that takes only the deducted amount.
			// Otherwise both the deducted amount and the ticket amount are passed through
			// fenToYuan and formatted.
			if(orderInfo.getTicketAmount() == 0)
			{
				contentText.setText(this.getString(
						ResourceUtil.getStringId(getApplication(),
								"bbk_rechange_pay_succ_content_no_ticket"),
						new String[] { UtilTool.fenToYuan(orderInfo.getDeductAmount()) }));
			}else
			{
				contentText.setText(this
						.getString(
								ResourceUtil.getStringId(getApplication(),
										"bbk_rechange_pay_succ_content"),
								new String[] {
										UtilTool.fenToYuan(orderInfo.getDeductAmount()),
										UtilTool.fenToYuan(orderInfo.getTicketAmount())}));
			}

			balanceText.setText(
						this.getString(
								ResourceUtil.getStringId(getApplication(),
										"bbk_pay_result_user_balance"),
								new String[] { UtilTool.fenToYuan(orderInfo.getBlance()) }));
			// The payment report is sent only on the success path.
			reportPayment();
		} else {
			iconView.setBackgroundResource(ResourceUtil.getDrawableId(
					getApplication(), "bbk_topup_fail"));
			orderIdText.setText(ResourceUtil.getStringId(getApplication(),
					"bbk_pay_fail"));
			contentText.setText(ResourceUtil.getStringId(getApplication(),
					"bbk_topup_is_failure1"));
			balanceText.setText("");
			
			// On failure the notice is evaluated at once. Because payResult is non-zero,
			// refreshFollowLayout hides it.
			refreshFollowLayout();
		}

		// The confirm listener is bound after noticeLayout and the checkbox have been found, so
		// onClick can use them.
		confirmButton = (Button) findViewById(ResourceUtil.getId(
				getApplication(), "bbk_pay_succ_bt"));
		confirmButton.setOnClickListener(this);

		customerServiceText = (TextView) findViewById(ResourceUtil.getId(
				getApplication(), "bbk_customor_service"));
		// set the customer service name from the server.
		if (!OrderInfo.custService.equals(""))
			customerServiceText.setText(OrderInfo.custService);
		else
			customerServiceText.setText("");
	}

	/**
	 * the back key finishes this activity returning the pay result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the result as confirm does but skips the follow commit. It consumes the key
		// so the default back handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// back key.
			returnPayResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Builds the same nine pairs as commitGameNotice but signs them against the query address and
	 * hands them to FollowQueryTask. Any exception is logged and swallowed, so onCreate carries
	 * on.
	 */
	public void queryGameNotice() {
		try {
					
			Log.d("PaySuccActivity", "queryGameNotice");
			int hasFollowed = accountManager.getGameFollowState();
			if(1 == hasFollowed)
			{
				Log.d("PaySuccActivity", "local has follow, return");
			}else
			{
				NameValuePair[] nameValuePairs = new NameValuePair[9];
				HashMap<String, String> map = new HashMap<String, String>();
				DeviceInfo di = new DeviceInfo(context);

				nameValuePairs[0] = new BasicNameValuePair("version",
						"2.0.9");
				map.put("version", "2.0.9");

				nameValuePairs[1] = new BasicNameValuePair("appId",
						accountManager.getAppId());
				map.put("appId", accountManager.getAppId());

				nameValuePairs[2] = new BasicNameValuePair(
						"packageName", context.getPackageName());
				map.put("packageName", context.getPackageName());

				nameValuePairs[3] = new BasicNameValuePair(
						"gamePackageName",
						VivoMakeDiffUtil.getPackageName(context));
				map.put("gamePackageName",
						VivoMakeDiffUtil.getPackageName(context));

				nameValuePairs[4] = new BasicNameValuePair("model",
						di.getDeviceModel());
				map.put("model", di.getDeviceModel());

				nameValuePairs[5] = new BasicNameValuePair("imei",
						di.getDeviceId());
				map.put("imei", di.getDeviceId());

				nameValuePairs[6] = new BasicNameValuePair("uid",
						accountManager.getmainOpenId());
				map.put("uid", accountManager.getmainOpenId());

				nameValuePairs[7] = new BasicNameValuePair("signature",
						PostUtil.getSignatureForPost(
								"https://pay.payment-service.example//vcoin/game/follow/query", map));
				nameValuePairs[8] = new BasicNameValuePair(
						"signMethod", "MD5");
				
				 FollowQueryTask task = new FollowQueryTask(PaySuccActivity.this);

				task.execute(nameValuePairs);
			}
		} catch (Exception e) {
			Log.e("PaySuccActivity",
					"send initial payment failed,error=" + e.getMessage());
			e.printStackTrace();
		}
	}



}

/*
 * Takes a game-card number and password, checks each against a fixed length of 16, and copies them
 * with a fixed card type into the OrderInfo from the launching Intent. It then hands that order to
 * PaymentGW together with a CardPayHandler bound to this activity. onCreate must run first,
 * because it reads the order and binds the views and listeners that the click path uses. A
 * one-second TimerTask clears the submitting flag, so the submit button cannot fire twice within
 * that window. Back press and returnPayResult finish the activity with the order attached under
 * the "orderInfo" extra. Text watchers and small click listeners keep the clear icons and the
 * show-password icon in step with the two fields.
 */
package com.evmerel.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.payment.PaymentGW;
import com.evmerel.payment.provider.PaymentUsageUtils;
import com.evmerel.payment.util.ResourceUtil;
import com.evmerel.payment.util.UtilTool;
import com.vivo.sdkplugin.Utils.MResource;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Opens the activity to charge the points by input account of card.
 * 
 */
public class JCardActivity extends BaseActivity implements OnClickListener {

	public static final String TAG = "JCardActivity";
	
	EditText cardNumberInput;
	ImageView cardNumberDelete;
	ImageView cardPasswdDelete;
	private Button submitButton;
	ImageView cardPasswdEye;
	EditText cardPasswdInput;
	/**
	 * Set once in onCreate and copied into the order on each submit that passes validation.
	 */
	private String cardType;

	// to restrict the input of the number account
	private int cardNumberLength = 16;
	// to restrict the input of the password of the number account
	private int cardPasswdLength = 16;
	/**
	 * Parcelable order read from the launching Intent in onCreate. Submit fills in its card
	 * fields, and returnPayResult clears its result code before handing it back.
	 */
	OrderInfo orderInfo;
	Context context;
	// to check the button onClick method run once.
	boolean submitting = false;
	/**
	 * Created when the field is initialised, before onCreate runs, and passed to PaymentGW.payment
	 * as the channel back to this activity.
	 */
	private Handler handler = new CardPayHandler(this);


	/**
	 * gets the account and password by input, then starts the request of
	 * charging the points.Then displays and saves the usage data.
	 */
	private void startCardPayment() {
		Log.d(TAG, "start card payment,amount=" + orderInfo.getCard_amount()
				+ ",card num=" + orderInfo.getCard_num() + ",card type="
				+ orderInfo.getCard_type());

		// payDesc is the localised label given to the gateway constructor.
		String payDesc = getString(ResourceUtil.getStringId(getApplication(),
				"bbk_game_card"));

		final PaymentGW pgw = new PaymentGW(this, payDesc);
		// An exception thrown directly by payment is caught and shown as a long server-failure
		// toast, and the activity stays open so the user can try again.
		try {
			pgw.payment(this, this.handler, orderInfo);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(ResourceUtil.getStringId(
							getApplication(), "bbk_msg_server_failed")),
							Toast.LENGTH_LONG).show();
		}
		// The submit usage record is saved whether or not the gateway call threw.
		PaymentUsageUtils.saveUsageData(this,
				"cardpay_submit",
				"2");
	}

	/**
	 * called by Handler to set the result to finish this activity.
	 * 
	 * @param result
	 *            the result code passed to setResult
	 */
	final void returnPayResult(int result) {
		if (OrderInfo.logOnOff)
			Log.d(TAG, "returnPayResult result_code=" + result
					+ ",orderInfo=" + orderInfo);
		// The result code is cleared before the order is placed in the result Intent.
		orderInfo.setResult_code(null);
		Intent data = new Intent();
		data.putExtra("orderInfo", orderInfo);
		// setResult must come before finish so that the caller receives this code and data.
		this.setResult(result, data);
		this.finish();
	}

	/**
	 * to response the back key click on touched screen,finishes this activity
	 * returning the payment result.
	 */
	@Override
	public void onBackPressed() {
		PaymentUsageUtils.saveUsageData(this,
				"cardpay_cancel",
				"2");
		// Back always records a cancel usage event and then finishes with result code 4.
		JCardActivity.this.returnPayResult(4);
	}

	/**
	 * to response the confirm button click event returns the missed account to
	 * charge or restricting the number of the under input account or goes back
	 * to the stand-by condition.
	 */
	@Override
	public void onClick(View v) {
		// Only the submit button is handled, and only if no submit happened in the last second.
		// The flag is set here and the timer clears it after 1000 ms, so a second tap inside that
		// window is ignored even when validation failed.
		if (v == submitButton && !submitting) {
			final Timer timer = new Timer();
			timer.schedule(new ResetSubmitTask(), 1000L);
			submitting = true;
			// Spaces are removed from the card number, so "1234 5678" counts as eight characters,
			// while the password is only trimmed at its ends.
			String cardNum = cardNumberInput.getText().toString().trim()
					.replace(" ", "");
			String cardPass = cardPasswdInput.getText().toString().trim();

			boolean allow = true;
			cardNum = cardNum.trim().replace(" ", "");

			String msg = null;
			// Checks run in this order and only the first failure is toasted: empty number, empty
			// password, number length, password length. For example, a 15-character number gets
			// the length message formatted with 16, whatever the password holds.
			if (UtilTool.checkStringNull(cardNum)) {
				msg = getString(ResourceUtil.getStringId(getApplication(),
						"bbk_card_num_empty"));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				allow = false;
			} else if (UtilTool.checkStringNull(cardPass)) {
				msg = getString(ResourceUtil.getStringId(getApplication(),
						"bbk_card_pwd_empty"));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				allow = false;
			} else if (cardNum.length() != cardNumberLength) {
				msg = getString(ResourceUtil.getStringId(getApplication(),
						"bbk_card_num_le_len"), String.valueOf(cardNumberLength));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				allow = false;
			} else if (cardPass.trim().length() != cardPasswdLength) {
				msg = getString(ResourceUtil.getStringId(getApplication(),
						"bbk_card_pwd_le_len"), String.valueOf(cardPasswdLength));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				allow = false;
			}
			// On success the order is filled and the gateway request starts. On failure nothing is
			// sent, but the one-second submit lock still applies.
			if (allow) {
				orderInfo.setCard_num(cardNum);
				orderInfo.setCard_pwd(cardPass);
				orderInfo.setCard_type(cardType);

				startCardPayment();
			}

		}
	}

	/**
	 * create all of the subviews,and decides which one looks like.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(getApplication(),
				"bbk_activity_game_card"));
		context = this;

		// Precondition: the caller must put an OrderInfo under "orderInfo". Later methods use
		// orderInfo without a null check.
		orderInfo = (OrderInfo) this.getIntent().getParcelableExtra("orderInfo");
		
		
		TextView cardSubmitTitle = (TextView) findViewById(MResource.getIdByName(this, "id", "card_pay_title"));
		
		// The title follows the static OrderInfo.mIsRecharge flag: the recharge title when it is
		// set, otherwise the payment-type title.
		if(!OrderInfo.mIsRecharge)
			cardSubmitTitle.setText(ResourceUtil.getStringId(getApplication(), "bbk_paytype_title"));
		else
			cardSubmitTitle.setText(ResourceUtil.getStringId(getApplication(), "bbk_recharge_title"));
        LinearLayout button = (LinearLayout)findViewById(MResource.getIdByName(this, "id", "titleLeftBtn"));
        ImageView backImage = (ImageView)findViewById(MResource.getIdByName(this, "id", "title_back"));
        button.setOnClickListener(new LeftButtonClickListener(this));
        backImage.setOnClickListener(new BackClickListener(this));
		
		cardNumberInput = (EditText) findViewById(ResourceUtil.getId(
				getApplication(), "card_number"));
		cardNumberDelete = (ImageView) findViewById(ResourceUtil.getId(
				getApplication(), "card_number_delete"));
		cardPasswdDelete = (ImageView) findViewById(ResourceUtil.getId(
				getApplication(), "card_passwd_delete"));
		cardPasswdEye = (ImageView) findViewById(ResourceUtil.getId(
				getApplication(), "card_passwd_eye"));
		cardPasswdInput = (EditText) findViewById(ResourceUtil.getId(
				getApplication(), "card_passwd"));
		submitButton = (Button) findViewById(ResourceUtil.getId(
				getApplication(), "submit_game_card"));
		submitButton.setOnClickListener(this);

		// Fixed card type that onClick copies into the order.
		cardType = "100004";
		// Each watcher shows its field's delete icon while the field has text and hides it when
		// the field is empty.
		cardPasswdInput.addTextChangedListener(new PasswdTextWatcher());
		cardNumberInput.addTextChangedListener(new CardNumberTextWatcher());
		cardNumberDelete
				.setOnClickListener(new CardNumberClearListener());
		cardPasswdDelete
				.setOnClickListener(new PasswdClearListener());
		cardPasswdEye
				.setOnClickListener(new PasswdVisibilityListener());
		/**
		 * save the usage data.
		 */
		PaymentUsageUtils.saveUsageData(this,
				"cardpay_show",
				"2");
	}

	/**
	 * Runs on the Timer's own thread after one second and reopens submit by clearing the flag.
	 */
	private final class ResetSubmitTask extends TimerTask {

		@Override
		public void run() {
			JCardActivity.this.submitting = false;

		}

	}

	private class CardNumberTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (s.toString().contains("　"))
				{
			    	String temp = s.toString();
			    	setEditText(temp.trim().replace("　", ""));
				}
		    }
			// The delete icon is looked up by id each time rather than through the
			// cardNumberDelete field.
			if (TextUtils.isEmpty(cardNumberInput.getText())) {
				((ImageView) findViewById(ResourceUtil.getId(getApplication(),
						"card_number_delete")))
						.setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(ResourceUtil.getId(getApplication(),
						"card_number_delete")))
						.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		/**
		 * Does nothing for null or empty data, so input made only of full-width spaces is left as
		 * it is. Otherwise it sets the text and moves the cursor to the end.
		 */
		public void setEditText(String data) {
			if (data != null && !TextUtils.isEmpty(data)) {
				cardNumberInput.setText(data);
				cardNumberInput
						.setSelection(cardNumberInput.getText().length());
			}
		}

	}

	/**
	 * Empties the number field and focuses it; the number watcher then hides the clear icon.
	 */
	private class CardNumberClearListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			cardNumberInput.setText("");
			cardNumberInput.requestFocus();

		}

	}

	private class PasswdVisibilityListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The length is read before the input type changes, and the cursor is put back at the
			// end afterwards.
			cardPasswdInput.requestFocus();
			int len = cardPasswdInput.getText().length();
			// Any input type other than exactly text plus password, including visible password, is
			// treated as shown. The toggle then switches between the hidden type with the open-eye
			// icon and the visible type with the closed-eye icon.
			if (cardPasswdInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				cardPasswdEye
						.setImageResource(ResourceUtil.getDrawableId(
								getApplication(),
								UtilTool.BBK_PUBLIC_DRAWABLE_OPEN_EYE));
				cardPasswdInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				cardPasswdInput.setSelection(len);

			} else {
				cardPasswdEye
						.setImageResource(ResourceUtil.getDrawableId(
								getApplication(),
								UtilTool.BBK_PUBLIC_DRAWABLE_CLOSE_EYE));
				cardPasswdInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				cardPasswdInput.setSelection(len);
			}

		}

	}

	private class PasswdTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable text) {
			if (TextUtils.isEmpty(cardPasswdInput.getText())) {
				((ImageView) findViewById(ResourceUtil.getId(getApplication(),
						"card_passwd_delete")))
						.setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(ResourceUtil.getId(getApplication(),
						"card_passwd_delete")))
						.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

	}

	/**
	 * Empties the password. If it was shown in plain text, it also switches back to hidden with
	 * the closed-eye icon. len is 0 here, so the cursor goes to the start.
	 */
	private class PasswdClearListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			cardPasswdInput.setText("");
			int len = cardPasswdInput.getText().length();
			if (cardPasswdInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
				cardPasswdEye
						.setImageResource(ResourceUtil.getDrawableId(
								getApplication(),
								UtilTool.BBK_PUBLIC_DRAWABLE_CLOSE_EYE));
				cardPasswdInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				cardPasswdInput.setSelection(len);
			}
		}

	}

}

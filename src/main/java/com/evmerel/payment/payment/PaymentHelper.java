/*
 * Drives an in-app payment flow from an Activity. It reads order parameters from the launching
 * Intent into an OrderInfo, then builds name/value requests for channel setup, recharge, result
 * queries, balance payment and order cancellation, and posts each one through NetworkRequestAgent.
 * detectPayParameter must run first, because it fills the OrderInfo that every later request reads
 * and sets the static OrderInfo.logOnOff flag that gates verbose request logging. A separate path
 * copies a plugin APK from assets to a cache file and installs it, falling back to mHandler when a
 * silent install does not succeed. Several hooks throw RuntimeException here and only work once a
 * subclass overrides them.
 */
package com.evmerel.payment.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evmerel.payment.model.DeviceInfo;
import com.evmerel.payment.model.OrderInfo;
import com.evmerel.payment.network.NetworkRequestAgent;
import com.evmerel.payment.util.InstallHelper;
import com.evmerel.payment.util.UtilTool;
import com.evmerel.payment.util.PostUtil;
import com.vivo.sdkplugin.Utils.VivoMakeDiffUtil;
import com.vivo.sdkplugin.accounts.BBKAccountManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHelper {
	/**
	 * The host Activity supplies the launching Intent, the assets, the package manager and the
	 * context for DeviceInfo and for every NetworkRequestAgent.
	 */
	protected Activity context;
	/**
	 * Built in the constructor as a PaymentHandler bound to this helper; installPayPlugin posts
	 * message what=2 with the APK path to it when the silent install does not succeed.
	 */
	protected Handler mHandler;
	protected ProgressDialog installDialog;
	/**
	 * Holds account state: detectPayParameter reads the main and secondary open ids and the
	 * visitor flag from it, and writes back the game package name and, when it was empty, the main
	 * open id.
	 */
	private BBKAccountManager accountManager;

	public PaymentHelper(Activity context) {
		this.mHandler = new PaymentHandler(this);
		this.context = context;
		this.accountManager = new BBKAccountManager(context);
	}

	/**
	 * Scans every installed package and compares names ignoring case. The result depends on
	 * getAppPackageName, which throws here unless a subclass overrides it. Returns false when no
	 * package matches or the list is empty.
	 */
	protected boolean isMobileInstallApp(Context context) {
		String appPackageName = getAppPackageName();
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		boolean installed = false;

		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equalsIgnoreCase(appPackageName)) {
				installed = true;
				break;
			}
		}

		return installed;
	}

	/**
	 * Hook for subclasses: the base version throws, so isMobileInstallApp fails unless this is
	 * overridden.
	 */
	protected String getAppPackageName() {
		throw new RuntimeException();
	}

	/**
	 * Names the asset that retrieveFromAssets reads. The base version throws, which makes
	 * installPayPlugin log the error and return -1 unless a subclass overrides it.
	 */
	protected String getAssetsName() {
		throw new RuntimeException();
	}

	/**
	 * Copies the plugin APK out of assets into a cache path, sets its mode to 755, then tries a
	 * silent install. A result of 0 is returned as is. A nonzero result or a SecurityException
	 * hands the path to mHandler and returns 3. Any failure before the install, such as a missing
	 * asset, is logged and leaves -1.
	 */
	public int installPayPlugin() {
		// -1 unless the plugin was copied and the install ran
		int resultCode = -1;
		try {
			String pluginCachePath = UtilTool.generatePluginCachePath(context);
			retrieveFromAssets(pluginCachePath);
			// The installer needs to read the file, so permissions are set after copying and
			// before installing.
			UtilTool.chmod("755", pluginCachePath);

			// 优先静默安装，失败后把安装包交给 mHandler 处理
			try {
				resultCode = InstallHelper.installSlient(pluginCachePath);
				// Any code other than 0 counts as failure; for example, a result of 1 sends
				// message 2 with the path and is reported to the caller as 3.
				if (resultCode != 0) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = pluginCachePath;
					mHandler.sendMessage(msg);
					resultCode = 3;

				}
			} catch (SecurityException e) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = pluginCachePath;
				mHandler.sendMessage(msg);
				resultCode = 3;

			}

			Log.d("PaymentHelper", "install payment plugin result=" + resultCode);
		} catch (Exception e) {
			Log.e("PaymentHelper", "occur in install payment plugin,error=" + e.getMessage());
			e.printStackTrace();
		}
		return resultCode;
	}

	/**
	 * Reads versionName from the APK file at apkPath without installing it and passes it to
	 * detectForUpdate, which throws unless overridden.
	 */
	protected String checkForUpdate(String apkPath) {
		String versionName = context.getPackageManager().getPackageArchiveInfo(apkPath,
				PackageManager.GET_META_DATA).versionName;
		return detectForUpdate(versionName);
	}

	/**
	 * Hook that decides, from an archive's versionName, what checkForUpdate returns; the base
	 * version throws.
	 */
	protected String detectForUpdate(String versionName) {
		throw new RuntimeException();
	}

	/**
	 * Hook for showing an install prompt for the APK at apkFilePath; the base version throws.
	 */
	protected void showInstallAppDialog(String apkFilePath) {
		throw new RuntimeException();
	}

	/**
	 * Streams the asset named by getAssetsName into apkFilePath, overwriting any file already
	 * there.
	 */
	protected void retrieveFromAssets(String apkFilePath) throws IOException {
		String assetsName = getAssetsName();
		Log.d("PaymentHelper", "assetsName=" + assetsName);
		InputStream is = context.getAssets().open(assetsName);
		File pluginFile = new File(apkFilePath);
		FileOutputStream fos = new FileOutputStream(pluginFile);

		int len = 0;
		// Copies in 1024-byte chunks; the loop ends when read returns 0 or -1 at end of stream.
		byte[] bytes = new byte[1024];
		try {
			while ((len = is.read(bytes)) > 0) {
				fos.write(bytes, 0, len);
			}
			fos.flush();
		} finally {
			fos.close();

			is.close();
		}
	}

	/**
	 * Fills orderInfo from the Bundle stored under payment_params in the Activity's launching
	 * Intent. Returns true only when every required value is present: package, transNo, accessKey,
	 * appId, productName, productDes, a user id, a price above zero, and a
	 * wxapi.WXPayEntryActivity class in the host package. Optional values are only logged when
	 * absent, and a missing bundle returns false.
	 */
	public boolean detectPayParameter(OrderInfo orderInfo) {

		Log.d("PaymentHelper", "detectPayParameter");

		boolean detect = false;
		Intent intent = context.getIntent();
		Bundle bundle = intent.getBundleExtra("payment_params");

		Log.d("PaymentHelper", "bundle=" + bundle);

		if (bundle != null) {
			// Setters run as each check passes, so a false result can leave orderInfo and the
			// account manager partly updated; for example, a missing transNo still leaves the
			// package name set on both.
			String packageName = bundle.getString("package");
			Log.d("PaymentHelper", "packageName=" + packageName);
			if (!UtilTool.checkStringNull(packageName)) {
				orderInfo.setPackageN(packageName);
				// 为返回游戏设置返回的游戏包名
				this.accountManager.setGamePackageName(packageName);
			} else {
				Log.d("PaymentHelper", "miss param=package");
				return false;
			}

			// Static flag shared with every later request method here; it switches on logging of
			// request pairs and responses.
			OrderInfo.logOnOff = bundle.getBoolean("logOnOff", false);

			String transNo = bundle.getString("transNo");
			if (!UtilTool.checkStringNull(transNo))
				orderInfo.setTransNo(transNo);
			else {
				Log.d("PaymentHelper", "miss param=transNo");
				return false;
			}

			// The accessKey is stored as the order signature, which the requests that carry
			// signMethod MD5 send under the name signature.
			String accessKey = bundle.getString("accessKey");
			if (!UtilTool.checkStringNull(accessKey))
				orderInfo.setSignature(accessKey);
			else {
				Log.d("PaymentHelper", "miss param=accessKey");
				return false;
			}

			String appId = bundle.getString("appId");
			if (!UtilTool.checkStringNull(appId))
				orderInfo.setAppId(appId);
			else {
				Log.d("PaymentHelper", "miss param=appId");
				return false;
			}

			// The key is spelled blance, so a value passed under any other spelling is treated as
			// missing, which is only logged.
			String gameBalance = bundle.getString("blance");
			if (!UtilTool.checkStringNull(gameBalance))
				orderInfo.setGameBlance(gameBalance);
			else
				Log.d("PaymentHelper", "miss param=blance");
			// The host app must contain <package>.wxapi.WXPayEntryActivity; if Class.forName
			// cannot load it, the whole order is rejected.
			try {
				Class.forName(context.getPackageName() + ".wxapi.WXPayEntryActivity");
			} catch (ClassNotFoundException e) {
				Log.d("PaymentHelper", "miss param=wx entity is null");
				return false;
			}
			String vip = bundle.getString("vip");
			if (!UtilTool.checkStringNull(vip))
				orderInfo.setVip(vip);
			else
				Log.d("PaymentHelper", "miss param=vip");

			String party = bundle.getString("party");
			if (!UtilTool.checkStringNull(party))
				orderInfo.setParty(party);
			else
				Log.d("PaymentHelper", "miss param=party");

			String roleId = bundle.getString("roleId");
			if (!UtilTool.checkStringNull(roleId))
				orderInfo.setRoleId(roleId);
			else
				Log.d("PaymentHelper", "miss param=roleId");

			String roleName = bundle.getString("roleName");
			if (!UtilTool.checkStringNull(roleName))
				orderInfo.setRoleName(roleName);
			else
				Log.d("PaymentHelper", "miss param=roleName");

			String serverName = bundle.getString("serverName");
			if (!UtilTool.checkStringNull(serverName))
				orderInfo.setServerName(serverName);
			else
				Log.d("PaymentHelper", "miss param=serverName");
			String extinfo = bundle.getString("extInfo");
			if (!UtilTool.checkStringNull(extinfo))
				orderInfo.setExtInfo(extinfo);
			else
				Log.d("PaymentHelper", "miss param=extInfo");

			// getInt gives 0 when level is absent, so a missing level is never reported.
			int level = bundle.getInt("level");
			orderInfo.setLevel(level);

			orderInfo.setUseMode("00");

			String name = bundle.getString("productName");
			if (!UtilTool.checkStringNull(name))
				orderInfo.setProductName(name);
			else {
				Log.d("PaymentHelper", "miss param=name");
				return false;
			}

			String desc = bundle.getString("productDes");
			if (!UtilTool.checkStringNull(desc))
				orderInfo.setProductDes(desc);
			else {
				Log.d("PaymentHelper", "miss param=desc");
				return false;
			}

			// The account's main open id wins. The bundle's userId is used only when that id is
			// empty, and it is then saved back as the main open id so later calls find it.
			String uid = this.accountManager.getmainOpenId();
			if (!UtilTool.checkStringNull(uid)) {
				orderInfo.setUserId(uid);
			} else {
				String bundleUserId = bundle.getString("userId");
				if (!UtilTool.checkStringNull(bundleUserId)) {
					orderInfo.setUserId(bundleUserId);
					// 设置给账户的 mainopenid
					this.accountManager.setmainOpenId(bundleUserId);
				} else {
					Log.d("PaymentHelper", "miss param=userId");
					return false;
				}
			}

			// The secondary open id is optional and comes only from the account manager.
			String extuid = this.accountManager.getOpenId();
			if (!UtilTool.checkStringNull(extuid))
				orderInfo.setExtuserId(extuid);
			else
				Log.d("PaymentHelper", "miss param=extuserId");

			// getLong returns 0 for a missing key, so an absent price fails the same way as 0 or a
			// negative amount; a price of 600 passes.
			long price = bundle.getLong("price");
			if (price > 0) {
				orderInfo.setPrice(price);
			} else {
				Log.d("PaymentHelper", "miss param=price");
				return false;
			}

			// Visitor is always 1 or 0 here, taken from the account's visitor flag.
			String visitor = (this.accountManager.getVisitor() ? "1" : "0");
			Log.d("PaymentHelper", "mBBKAccountManager.getVisitor()=" + visitor);
			if (!UtilTool.checkStringNull(visitor))
				orderInfo.setVisitor(visitor);
			else {
				Log.d("PaymentHelper", "miss param=Visitor");
				return false;
			}
			if (OrderInfo.logOnOff)
				Log.d("PaymentHelper", "order info=" + orderInfo.toString());
			detect = true;
		}

		return detect;
	}

	/**
	 * Posts the order to the channel-parameter endpoint, or, for payment types 4 and 5, to the
	 * card submission endpoint with card fields, and returns the response parsed as JSON. Errors
	 * are logged and rethrown, so callers get the original IOException or JSONException.
	 */
	public JSONObject initialPay(OrderInfo orderInfo, int paymentType) throws IOException, JSONException {
		JSONObject result = null;

		try {
			DeviceInfo deviceInfo = new DeviceInfo(context);

			Log.d("PaymentHelper", "initialPay, paymentType=" + paymentType);
			NameValuePair[] nameValuePairs = null;
			// i marks the first free slot after the type-specific fields: 4 after the card fields,
			// 1 after rechargeAmount.
			int i = 1;
			if ((4 == paymentType) || (5 == paymentType)) {
				Log.d("param", "orderInfo.getCard_amount()=" + orderInfo.getCard_amount());
				// Sized for 4 card fields plus the 15 shared ones; the non-card array holds 1 plus
				// 15. Adding a shared field means growing both sizes, or the next write runs past
				// the end of the array.
				nameValuePairs = new NameValuePair[19];
				nameValuePairs[0] = new BasicNameValuePair("cardType", orderInfo.getCard_type() + "");
				nameValuePairs[1] = new BasicNameValuePair("selectAmount", orderInfo.getCard_amount());
				nameValuePairs[2] = new BasicNameValuePair("cardNumber", orderInfo.getCard_num());
				nameValuePairs[3] = new BasicNameValuePair("cardPasswd", orderInfo.getCard_pwd());
				i = 4;
			} else {
				nameValuePairs = new NameValuePair[16];
				nameValuePairs[0] = new BasicNameValuePair("rechargeAmount", "" + orderInfo.getRemainderBlance());
			}

			nameValuePairs[(i++)] = new BasicNameValuePair("version", "2.0.9");
			nameValuePairs[(i++)] = new BasicNameValuePair("signMethod", "MD5");

			nameValuePairs[(i++)] = new BasicNameValuePair("signature", orderInfo.getSignature());

			nameValuePairs[(i++)] = new BasicNameValuePair("appId", orderInfo.getAppId());

			nameValuePairs[(i++)] = new BasicNameValuePair("packageName", orderInfo.getPackageN());

			nameValuePairs[(i++)] = new BasicNameValuePair("uid", orderInfo.getUserId());

			nameValuePairs[(i++)] = new BasicNameValuePair("orderNumber", orderInfo.getTransNo());
			Log.d("param", "orderInfo.getCard_amount()=" + orderInfo.getPrice());
			nameValuePairs[(i++)] = new BasicNameValuePair("orderAmount", "" + orderInfo.getPrice());

			nameValuePairs[(i++)] = new BasicNameValuePair("payChannel", String.valueOf(paymentType));

			nameValuePairs[(i++)] = new BasicNameValuePair("ticketCode", "" + orderInfo.getTicketCode());

			nameValuePairs[(i++)] = new BasicNameValuePair("ticketAmount", "" + orderInfo.getTicketAmount());

			nameValuePairs[(i++)] = new BasicNameValuePair("sysver", deviceInfo.getVersionNeme());

			nameValuePairs[(i++)] = new BasicNameValuePair("imei", deviceInfo.getDeviceId());

			nameValuePairs[(i++)] = new BasicNameValuePair("model", deviceInfo.getDeviceModel());

			// A ticketHasChanged value that checkStringNull rejects is sent as 0.
			nameValuePairs[(i++)] = new BasicNameValuePair("ticketHasChanged",
					UtilTool.checkStringNull(orderInfo.getTicketHasChanged()) ? "0" : orderInfo.getTicketHasChanged());
			// Logs every pair, masking only cardPasswd; every slot is filled by now, so getName
			// never meets a null entry.
			if (OrderInfo.logOnOff) {
				for (int index = 0; index < nameValuePairs.length; index += 1) {
					String pairName = nameValuePairs[index].getName();
					Log.e("PaymentHelper", "initialPay, nameValuePairs" + index + "="
							+ ("cardPasswd".equals(pairName) ? pairName + "=***" : nameValuePairs[index]));
				}
			}
			String url = "https://pay-server.example/vcoin/getChannelParams";
			// Types 4 and 5 go to submitCZK; all other types use getChannelParams.
			if ((5 != paymentType) && (4 != paymentType))
				url = "https://pay-server.example/vcoin/getChannelParams";
			else
				url = "https://pay-server.example/vcoin/submitCZK";
			String response = new NetworkRequestAgent(this.context).sendRequest(url, nameValuePairs);
			if (OrderInfo.logOnOff) {
				Log.d("PaymentHelper", "send initial payment done,response message=" + response);
			}
			// A response that is not a JSON object throws JSONException, which is logged and
			// rethrown.
			result = new JSONObject(response);
		} catch (Exception e) {
			Log.e("PaymentHelper", "send initial payment failed,error=" + e.getMessage());
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Builds a signed recharge request. Each field goes both into the pairs to send and into a
	 * map; the map is signed with the order's sk into yid, then yid is added and the map is signed
	 * again into xid. Types 4 and 5 add card fields and post to submitczk; other types send
	 * rechargeAmount to channelparams.
	 */
	public JSONObject initialRecharge(OrderInfo orderInfo, int paymentType) throws IOException, JSONException {
		JSONObject result = null;

		try {
			HashMap map = new HashMap();
			DeviceInfo deviceInfo = new DeviceInfo(context);

			// Must run before the payChannel entry, because the map takes payChannel from
			// orderInfo.getPaymentType() while the pair uses paymentType; setting it first keeps
			// the signed value and the sent value equal.
			orderInfo.setPaymentType(paymentType);

			Log.d("PaymentHelper", "initialRecharge, paymentType=" + paymentType);
			// 15 slots fit the non-card case: rechargeAmount, 12 shared fields, yid and xid. Card
			// payments need 18 because they send 4 card fields instead of 1.
			NameValuePair[] nameValuePairs = new NameValuePair[15];

			int i = 0;

			if ((4 == paymentType) || (5 == paymentType)) {
				nameValuePairs = new NameValuePair[18];
				nameValuePairs[i++] = new BasicNameValuePair("cardType", orderInfo.getCard_type() + "");
				map.put("cardType", orderInfo.getCard_type() + "");
				nameValuePairs[i++] = new BasicNameValuePair("selectAmount", orderInfo.getCard_amount());
				// An empty card amount is still sent but left out of the signed map.
				if (!UtilTool.checkStringNull(orderInfo.getCard_amount())) {
					map.put("selectAmount", orderInfo.getCard_amount());
				}
				nameValuePairs[i++] = new BasicNameValuePair("cardNumber", orderInfo.getCard_num());
				map.put("cardNumber", orderInfo.getCard_num());
				nameValuePairs[i++] = new BasicNameValuePair("cardPasswd", orderInfo.getCard_pwd());
				map.put("cardPasswd", orderInfo.getCard_pwd());
			} else {
				nameValuePairs[i++] = new BasicNameValuePair("rechargeAmount", "" + orderInfo.getRemainderBlance());
				map.put("rechargeAmount", "" + orderInfo.getRemainderBlance());
			}

			nameValuePairs[(i++)] = new BasicNameValuePair("version", "2.0.9");
			map.put("version", "2.0.9");

			nameValuePairs[(i++)] = new BasicNameValuePair("sdkVersion",
					VivoMakeDiffUtil.getSdkApkVersion(this.context));
			map.put("sdkVersion", VivoMakeDiffUtil.getSdkApkVersion(this.context));

			nameValuePairs[(i++)] = new BasicNameValuePair("packageName", orderInfo.getPackageN());
			map.put("packageName", orderInfo.getPackageN());

			nameValuePairs[(i++)] = new BasicNameValuePair("uid", orderInfo.getUserId());
			map.put("uid", orderInfo.getUserId());

			nameValuePairs[(i++)] = new BasicNameValuePair("visitor", orderInfo.getVisitor());
			map.put("visitor", orderInfo.getVisitor());

			nameValuePairs[(i++)] = new BasicNameValuePair("token", orderInfo.getToken());
			map.put("token", orderInfo.getToken());
			nameValuePairs[(i++)] = new BasicNameValuePair("payChannel", String.valueOf(paymentType));

			map.put("payChannel", orderInfo.getPaymentType() + "");

			nameValuePairs[(i++)] = new BasicNameValuePair("from", "1");
			map.put("from", "1");

			nameValuePairs[(i++)] = new BasicNameValuePair("sysver", deviceInfo.getVersionNeme());
			map.put("sysver", deviceInfo.getVersionNeme());

			nameValuePairs[(i++)] = new BasicNameValuePair("imei", deviceInfo.getDeviceId());
			map.put("imei", deviceInfo.getDeviceId());

			nameValuePairs[(i++)] = new BasicNameValuePair("model", deviceInfo.getDeviceModel());
			map.put("model", deviceInfo.getDeviceModel());

			nameValuePairs[(i++)] = new BasicNameValuePair("origin", VivoMakeDiffUtil.getValOrigin(this.context));
			map.put("origin", VivoMakeDiffUtil.getValOrigin(this.context));

			String url = "https://pay-server.example/vcoin/recharge/channelparams";
			if ((5 != paymentType) && (4 != paymentType))
				url = "https://pay-server.example/vcoin/recharge/channelparams";
			else {
				url = "https://pay-server.example/vcoin/recharge/submitczk";
			}

			// yid covers every field put into the map so far, keyed with orderInfo.getSk(), so it
			// must come after the last map.put of a request field.
			String yid = UtilTool.generateSignture(map, orderInfo.getSk());

			// yid is added to the map before xid is computed, so xid covers yid as well.
			map.put("yid", yid);

			nameValuePairs[i] = new BasicNameValuePair("yid", yid);

			i++;

			// xid 始终按 channelparams 地址计算
			String xid = PostUtil.getSignatureForPost("https://pay-server.example/vcoin/recharge/channelparams", map);

			nameValuePairs[(i++)] = new BasicNameValuePair("xid", xid);

			// Masks cardPasswd and token in the log.
			if (OrderInfo.logOnOff) {
				for (int index = 0; index < nameValuePairs.length; index += 1) {
					String pairName = nameValuePairs[index].getName();
					Log.e("PaymentHelper", "initialRecharge, nameValuePairs" + index + "="
							+ ("cardPasswd".equals(pairName) || "token".equals(pairName) ? pairName + "=***"
									: nameValuePairs[index]));
				}
			}

			String response = new NetworkRequestAgent(this.context).sendRequest(url, nameValuePairs);
			if (OrderInfo.logOnOff) {
				Log.d("PaymentHelper", "send initial recharge done,response message=" + response);
			}
			result = new JSONObject(response);
		} catch (Exception e) {
			Log.e("PaymentHelper", "send initial payment failed,error=" + e.getMessage());
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Queries the outcome of a recharge with the same yid and xid signing as initialRecharge and
	 * returns the raw response text; errors are logged and rethrown.
	 */
	public String detectRechargeResult(OrderInfo orderInfo, int paymentType) throws IOException {
		String result = null;
		try {
			HashMap map = new HashMap();
			DeviceInfo deviceInfo = new DeviceInfo(context);

			orderInfo.setPaymentType(paymentType);

			Log.d("PaymentHelper", "detectRechargeResult, paymentType" + paymentType);

			// Exactly 15 slots: 13 request fields, yid and xid.
			NameValuePair[] nameValuePairs = new NameValuePair[15];
			int i = 0;
			nameValuePairs[(i++)] = new BasicNameValuePair("version", "2.0.9");
			map.put("version", "2.0.9");

			nameValuePairs[(i++)] = new BasicNameValuePair("sdkVersion",
					VivoMakeDiffUtil.getSdkApkVersion(this.context));
			map.put("sdkVersion", VivoMakeDiffUtil.getSdkApkVersion(this.context));

			nameValuePairs[(i++)] = new BasicNameValuePair("packageName", orderInfo.getPackageN());
			map.put("packageName", orderInfo.getPackageN());

			nameValuePairs[(i++)] = new BasicNameValuePair("uid", orderInfo.getUserId());
			map.put("uid", orderInfo.getUserId());

			nameValuePairs[(i++)] = new BasicNameValuePair("visitor", orderInfo.getVisitor());
			map.put("visitor", orderInfo.getVisitor());

			nameValuePairs[(i++)] = new BasicNameValuePair("token", orderInfo.getToken());
			map.put("token", orderInfo.getToken());

			nameValuePairs[(i++)] = new BasicNameValuePair("rechargeOrderAmount", "" + orderInfo.getRemainderBlance());
			map.put("rechargeOrderAmount", "" + orderInfo.getRemainderBlance());

			nameValuePairs[(i++)] = new BasicNameValuePair("rechargeOrderNumber", orderInfo.getRechargeOrderNumber());
			map.put("rechargeOrderNumber", orderInfo.getRechargeOrderNumber());

			nameValuePairs[(i++)] = new BasicNameValuePair("payChannel", String.valueOf(paymentType));
			map.put("payChannel", String.valueOf(paymentType));

			nameValuePairs[(i++)] = new BasicNameValuePair("from", "1");
			map.put("from", "1");

			nameValuePairs[(i++)] = new BasicNameValuePair("sysver", deviceInfo.getVersionNeme());
			map.put("sysver", deviceInfo.getVersionNeme());

			nameValuePairs[(i++)] = new BasicNameValuePair("imei", deviceInfo.getDeviceId());
			map.put("imei", deviceInfo.getDeviceId());

			nameValuePairs[(i++)] = new BasicNameValuePair("model", deviceInfo.getDeviceModel());
			map.put("model", deviceInfo.getDeviceModel());

			String yid = UtilTool.generateSignture(map, orderInfo.getSk());

			map.put("yid", yid);
			nameValuePairs[(i++)] = new BasicNameValuePair("yid", yid);

			// The request goes to queryresult, while xid below is computed for the channelparams
			// address.
			String tag = "https://pay-server.example/vcoin/recharge/queryresult";

			// xid 按 channelparams 地址计算
			String xid = PostUtil.getSignatureForPost("https://pay-server.example/vcoin/recharge/channelparams", map);
			nameValuePairs[(i++)] = new BasicNameValuePair("xid", xid);
			if (OrderInfo.logOnOff) {
				for (int a = 0; a < nameValuePairs.length; a += 1) {
					String pairName = nameValuePairs[a].getName();
					Log.e("PaymentHelper", "detectRechargeResult, nameValuePairs" + a + "="
							+ ("token".equals(pairName) ? pairName + "=***" : nameValuePairs[a]));
				}
			}

			result = new NetworkRequestAgent(this.context).sendRequest(tag, nameValuePairs);
			if (OrderInfo.logOnOff) {
				Log.d("PaymentHelper", "send initial recharge done,response message=" + result);
			}

		} catch (Exception e) {
			Log.e("PaymentHelper", "send initial payment failed,error=" + e.getMessage());
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Queries the payment result using the order's signature and signMethod MD5 and returns the
	 * raw response text. If the request throws, the error is only logged and null is returned.
	 */
	public String detectPayResult(OrderInfo orderInfo, int paymentType) {
		String result = null;

		DeviceInfo deviceInfo = new DeviceInfo(context);

		NameValuePair[] nameValuePairs = { new BasicNameValuePair("version", "2.0.9"),
				new BasicNameValuePair("signMethod", "MD5"),
				new BasicNameValuePair("signature", orderInfo.getSignature()),
				new BasicNameValuePair("appId", orderInfo.getAppId()),
				new BasicNameValuePair("packageName", orderInfo.getPackageN()),
				new BasicNameValuePair("uid", orderInfo.getUserId()),
				new BasicNameValuePair("payChannel", String.valueOf(paymentType)),
				new BasicNameValuePair("orderNumber", orderInfo.getTransNo()),
				new BasicNameValuePair("orderAmount", orderInfo.getPrice() + ""),
				new BasicNameValuePair("rechargeOrderNumber", orderInfo.getRechargeOrderNumber()),
				new BasicNameValuePair("rechargeOrderAmount", orderInfo.getRechargeOrderAmount()) };

		String tag = "https://pay-server.example/vcoin/queryPayResult";

		try {
			result = new NetworkRequestAgent(this.context).sendRequest(tag, nameValuePairs);
			Log.d("PaymentHelper", "detect cardPay result done,response message=" + result);
		} catch (Exception e) {
			Log.e("PaymentHelper", "detect cardPay result failed,error=" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Pays the order from the balance, net of any ticket, and returns the parsed JSON response, or
	 * null on any request or parse error.
	 */
	public JSONObject doVcoinPay(OrderInfo orderInfo) {
		JSONObject result = null;

		// deductAmount is price minus ticket amount, floored at 0: a price of 100 with a ticket of
		// 30 deducts 70, and a ticket of 150 deducts 0.
		NameValuePair[] nameValuePairs = {
				new BasicNameValuePair("version", "2.0.9"),
				new BasicNameValuePair("signMethod", "MD5"),
				new BasicNameValuePair("signature", orderInfo.getSignature()),
				new BasicNameValuePair("appId", orderInfo.getAppId()),
				new BasicNameValuePair("packageName", orderInfo.getPackageN()),
				new BasicNameValuePair("uid", orderInfo.getUserId()), 
				new BasicNameValuePair("orderNumber", orderInfo.getTransNo()),
				new BasicNameValuePair("orderAmount", orderInfo.getPrice() + ""),
				new BasicNameValuePair("deductAmount", (orderInfo.getPrice() > orderInfo.getTicketAmount() ? (orderInfo.getPrice() - orderInfo.getTicketAmount()) : 0) + ""),
				new BasicNameValuePair("ticketCode", orderInfo.getTicketCode()),
				new BasicNameValuePair("ticketAmount", orderInfo.getTicketAmount() + ""),
				new BasicNameValuePair("ticketHasChanged", UtilTool.checkStringNull(orderInfo.getTicketHasChanged()) ? "0" : orderInfo.getTicketHasChanged())
		};
		if (OrderInfo.logOnOff) {
			for (int index = 0; index < nameValuePairs.length; index += 1) {
				Log.e("PaymentHelper", "initialPay, nameValuePairs" + index + "=" + nameValuePairs[index]);
			}
		}
		String url = "https://pay-server.example/vcoin/epay";

		try {
			String response = new NetworkRequestAgent(this.context).sendRequest(url, nameValuePairs);
			Log.d("PaymentHelper", "do vcoin pay done,response message=" + response);
			result = new JSONObject(response);
		} catch (Exception e) {
			Log.e("PaymentHelper", "detect cardPay result failed,error=" + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Reports a voided order to the server, trying at most three times and stopping at the first
	 * response whose respCode is 200. Returns true only on that code; a failed request, a non-JSON
	 * reply or any other code counts as a failed attempt.
	 */
	public boolean updatePayForFail(OrderInfo orderInfo, int orderFrom) {
		boolean result = false;

		DeviceInfo deviceInfo = new DeviceInfo(context);

		// Nine fixed slots filled by index; the same array is sent unchanged on each retry.
		NameValuePair[] nameValuePairs = new NameValuePair[9];
		nameValuePairs[0] = new BasicNameValuePair("version", "2.0.9");
		nameValuePairs[1] = new BasicNameValuePair("imei", deviceInfo.getDeviceId());
		nameValuePairs[2] = new BasicNameValuePair("model", deviceInfo.getDeviceModel());
		nameValuePairs[3] = new BasicNameValuePair("orderFrom", String.valueOf(orderFrom));
		nameValuePairs[4] = new BasicNameValuePair("packageName", orderInfo.getPackageN());
		nameValuePairs[5] = new BasicNameValuePair("signature", orderInfo.getSignature());
		nameValuePairs[6] = new BasicNameValuePair("signMethod", "MD5");
		nameValuePairs[7] = new BasicNameValuePair("orderNumber", orderInfo.getTransNo());
		nameValuePairs[8] = new BasicNameValuePair("orderAmount", orderInfo.getPrice()+"");

		int i = 0;

		String url = "https://pay-server.example/vpay/vPay/voidOrder";
		// For example, two failed attempts followed by a 200 reply make three requests and return
		// true; three failures return false.
		do {
			try {
				String response = new NetworkRequestAgent(this.context).sendRequest(url, nameValuePairs);

				Log.d("PaymentHelper", "notify cancel payment done,response message=" + response);
				JSONObject json = new JSONObject(response);
				// getString throws when respCode is absent, and the catch treats that as a failed
				// attempt.
				String serverCode = json.getString("respCode");
				if ("200".equals(serverCode))
					result = true;
			} catch (Exception e) {
				Log.e("PaymentHelper", "notify fail payment to server failed,error=" + e.getMessage());
				e.printStackTrace();
			}

			// The counter increments before the success check, so i always equals the number of
			// attempts made.
			i++; if (result) break;  }
		while (i < 3);

		return result;
	}
}

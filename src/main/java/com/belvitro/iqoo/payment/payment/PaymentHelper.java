/*
 * Runs a payment order against the payment server and installs the payment plugin that ships in
 * the app's assets. detectPayParameter fills an OrderInfo from the launching intent's
 * payment_params bundle. initialPay, detectCardPayResult and updatePayForFail then post that
 * order's fields as name/value pairs through NetworkRequestAgent and parse the JSON reply.
 * installPayPlugin copies the asset to a cache path and tries a silent install. When that fails it
 * posts message 2 to mHandler, so InstallMessageHandler shows a manual-install dialog. Several
 * protected hooks throw RuntimeException in this class, so the update and install paths work only
 * where they are overridden.
 */
package com.belvitro.iqoo.payment.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvitro.iqoo.payment.model.DeviceInfo;
import com.belvitro.iqoo.payment.model.OrderInfo;
import com.belvitro.iqoo.payment.network.NetworkRequestAgent;
import com.belvitro.iqoo.payment.util.Constants;
import com.belvitro.iqoo.payment.util.InstallHelper;
import com.belvitro.iqoo.payment.util.UtilTool;
import com.vivo.sdkplugin.Utils.VivoMakeDiffUtil;
import com.vivo.sdkplugin.accounts.BBKAccountManager;
import com.vivo.sdkplugin.aidl.VivoUnionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHelper {
    /**
     * Receives the game package name once detectPayParameter has read it from the bundle.
     */
    private BBKAccountManager accountManager;
    /**
     * Serves as the source of the launching intent, assets, package manager and preferences, and
     * is read by InstallMessageHandler to show its dialog.
     */
    protected Activity context;
    protected Handler mHandler;
    protected ProgressDialog installDialog;

    public PaymentHelper(Activity activity) {
        // InstallMessageHandler is built with Handler's no-argument constructor, which binds it to
        // the calling thread's Looper. So this constructor must run on a thread that has one, and
        // install dialogs are shown on that thread.
        this.mHandler = new InstallMessageHandler(this);
        this.context = activity;
        this.accountManager = new BBKAccountManager(activity);
    }

    /**
     * Reads tempUuid from the VivoBaseAccount preferences in private mode. An absent or empty
     * value comes back as "", so callers only need an emptiness test.
     */
    public static String getShprefsUserId(Context context) {
        String tempId = context.getSharedPreferences("VivoBaseAccount", 0).getString("tempUuid", "");
        if (tempId == null || tempId.isEmpty()) {
            return "";
        }
        return tempId;
    }

    protected String checkForUpdate(String archivePath) {
        // getPackageArchiveInfo returns null for an archive it cannot parse, and reading
        // versionName then throws NullPointerException.
        return this.detectForUpdate(this.context.getPackageManager().getPackageArchiveInfo(archivePath, PackageManager.GET_META_DATA).versionName);
    }

    /**
     * Polls the card-payment status endpoint until the order is no longer pending ("1") or six
     * requests have been made, and blocks the calling thread while it waits. If every reply stays
     * pending, it makes six requests with five 20-second pauses between them, about 100 seconds,
     * and returns the sixth response.
     */
    public String detectCardPayResult(OrderInfo orderInfo, int paymentType) {
        // Locale.US symbols force a '.' separator and the pattern keeps two decimals, so 6 is sent
        // as "6.00" and 0.5 as "0.50".
        DecimalFormat priceFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        // When the device id is null, a fixed string is sent in its place.
        NameValuePair[] nameValuePairs = new NameValuePair[]{new BasicNameValuePair("version", "1.0.0"), new BasicNameValuePair("imei", deviceInfo.getDeviceId() == null ? "865409018526878" : deviceInfo.getDeviceId()), new BasicNameValuePair("model", deviceInfo.getDeviceModel()), new BasicNameValuePair("sdkver", deviceInfo.getVersionNeme()), new BasicNameValuePair("packageName", orderInfo.getPackageN()), new BasicNameValuePair("signature", orderInfo.getSignature()), new BasicNameValuePair("signMethod", "MD5"), new BasicNameValuePair("vivoOrder", orderInfo.getTransNo()), new BasicNameValuePair("orderAmount", priceFormat.format(orderInfo.getPrice()) + "")};
        int attempts = 0;
        // Holds the previous round's response, which some failure paths return instead of the
        // current one.
        String lastResponse = null;
        // Starts as pending, so an exception on the very first request is treated as still pending
        // and retried.
        String payResult = "1";
        while (true) {
            String response;
            try {
                response = new NetworkRequestAgent(this.context).sendRequest("https://pay.vendor.example/onlinePay/card/queryStatus", nameValuePairs);
                Log.d("PaymentHelper", "detect cardPay result done,response message=" + response);
                JSONObject responseJson = new JSONObject(response);
                payResult = responseJson.getString("respCode");
                if (!"200".equals(payResult)) {
                    // A non-200 respCode returns the previous round's response, not this one, so
                    // on the first attempt the result is null.
                    return lastResponse;
                }
                payResult = responseJson.getString("payResult");
                if (!"1".equals(payResult)) {
                    return response;
                }
            } catch (Exception e) {
                // On any failure the previous response stands in for this round. payResult keeps
                // whatever value it last held, which decides whether the loop continues.
                response = lastResponse;
                Log.e("PaymentHelper", "detect cardPay result failed,error=" + e.getMessage(), e);
            }
            attempts += 1;
            // a pending card payment is queried again after a pause, at most six times
            if ("1".equals(payResult) && attempts < 6) {
                try {
                    Thread.sleep(20000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            // After the sixth attempt, or once the result is no longer "1", the loop ends with
            // this round's response.
            if ((!"1".equals(payResult)) || (attempts >= 6)) {
                return response;
            }
            lastResponse = response;
        }
    }

    /**
     * In this class it always throws, so checkForUpdate throws unless a subclass overrides this.
     */
    protected String detectForUpdate(String versionName) {
        throw new RuntimeException();
    }

    /**
     * Copies required order fields from the intent's payment_params bundle, in this order:
     * package, transNo, signature, useMode, productName, productDes, userId, price. The first
     * missing one is logged and makes the method return false. Setters run as each field passes,
     * so a false result can leave paymentOrder partly filled.
     */
    public boolean detectPayParameter(OrderInfo paymentOrder) {
        boolean result = true;
        Bundle paymentParams = this.context.getIntent().getBundleExtra("payment_params");
        // A missing bundle fails at once, without logging.
        if (paymentParams != null) {
            String packageN = paymentParams.getString("package");
            if (!UtilTool.checkStringNull(packageN)) {
                paymentOrder.setPackageN(packageN);
                this.accountManager.setGamePackageName(packageN);
                // Sets a static flag, so it changes logging for all OrderInfo instances, not only
                // this order.
                OrderInfo.logOnOff = paymentParams.getBoolean("logOnOff", false);
                packageN = paymentParams.getString("transNo");
                if (!UtilTool.checkStringNull(packageN)) {
                    paymentOrder.setTransNo(packageN);
                    packageN = paymentParams.getString("signature");
                    if (!UtilTool.checkStringNull(packageN)) {
                        paymentOrder.setSignature(packageN);
                        packageN = paymentParams.getString("useMode");
                        if (!UtilTool.checkStringNull(packageN)) {
                            paymentOrder.setUseMode(packageN);
                            packageN = paymentParams.getString("productName");
                            if (!UtilTool.checkStringNull(packageN)) {
                                paymentOrder.setProductName(packageN);
                                packageN = paymentParams.getString("productDes");
                                if (!UtilTool.checkStringNull(packageN)) {
                                    paymentOrder.setProductDes(packageN);
                                    // The stored tempUuid takes priority, and the bundle's userId
                                    // is used only when the preference is empty.
                                    packageN = getShprefsUserId(this.context);
                                    if (UtilTool.checkStringNull(packageN)) {
                                        packageN = paymentParams.getString("userId");
                                    }
                                    if (UtilTool.checkStringNull(packageN)) {
                                        Log.d("PaymentHelper", "miss param=userId");
                                        return false;
                                    }
                                    paymentOrder.setUserId(packageN);
                                    // Bundle.getDouble yields 0.0 for a missing key, so an absent
                                    // price fails the price > 0 test just like a zero or negative
                                    // one.
                                    double price = paymentParams.getDouble("price");
                                    if (price > 0) {
                                        paymentOrder.setPrice(price);
                                        Log.d("PaymentHelper", "order info=" + paymentOrder.toString());
                                        return result;
                                    }
                                    Log.d("PaymentHelper", "miss param=price");
                                    result = false;
                                } else {
                                    Log.d("PaymentHelper", "miss param=desc");
                                    result = false;
                                }
                            } else {
                                Log.d("PaymentHelper", "miss param=name");
                                result = false;
                            }
                        } else {
                            Log.d("PaymentHelper", "miss param=usemode");
                            result = false;
                        }
                    } else {
                        Log.d("PaymentHelper", "miss param=signature");
                        result = false;
                    }
                } else {
                    Log.d("PaymentHelper", "miss param=transNo");
                    result = false;
                }
            } else {
                Log.d("PaymentHelper", "miss param=package");
                result = false;
            }
            // Only failure paths reach this point, because the success path returns inside the
            // nesting.
            return result = false;
        } else {
            return false;
        }
    }

    /**
     * In this class it always throws, so isMobileInstallApp throws unless a subclass overrides
     * this.
     */
    protected String getAppPackageName() {
        throw new RuntimeException();
    }

    /**
     * In this class it always throws, so retrieveFromAssets, and through it installPayPlugin,
     * fails unless a subclass overrides this.
     */
    protected String getAssetsName() {
        throw new RuntimeException();
    }

    /**
     * Builds the order-submission pairs, posts them to an endpoint chosen by paymentType, and
     * returns the parsed JSON reply. Any failure is logged and rethrown unchanged to the caller.
     */
    public JSONObject initialPay(OrderInfo orderInfo, int paymentType) throws IOException, JSONException {
        int i = 0;
        int j = 0;
        String str = "";
        try {
            DeviceInfo deviceInfo = new DeviceInfo(this.context);
            DecimalFormat priceFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
            NameValuePair[] nameValuePairs;

            // Card payments (type 4) get 17 slots: four card fields first, then the 13 fields
            // every order sends. Other types get exactly those 13 slots.
            if (4 == paymentType) {
                nameValuePairs = new NameValuePair[17];
                nameValuePairs[j] = new BasicNameValuePair("cardAmt", orderInfo.getCard_amount());
                j += 1;
                nameValuePairs[j] = new BasicNameValuePair("cardNo", orderInfo.getCard_num());
                j += 1;
                nameValuePairs[j] = new BasicNameValuePair("cardPwd", orderInfo.getCard_pwd());
                j += 1;
                nameValuePairs[j] = new BasicNameValuePair("frpid", orderInfo.getCard_type() + "");
                j += 1;
            } else {
                nameValuePairs = new NameValuePair[13];
            }
            // The two indices leapfrog, each write using one and then moving the other two ahead.
            // Starting from j = 0, the writes land in slots 0, 1, 2 and so on up to 12 in order,
            // and from j = 4 they land in slots 4 to 16, so every slot is filled once.
            int curr_index = j;
            int next_index = curr_index + 1;
            nameValuePairs[curr_index] = new BasicNameValuePair("version", "1.0.0");
            curr_index = next_index + 1;
            nameValuePairs[next_index] = new BasicNameValuePair("imei", deviceInfo.getDeviceId() == null ? "865409018526878" : deviceInfo.getDeviceId());
            next_index = curr_index + 1;
            nameValuePairs[curr_index] = new BasicNameValuePair("model", deviceInfo.getDeviceModel());
            curr_index = next_index + 1;
            nameValuePairs[next_index] = new BasicNameValuePair("orderFrom", String.valueOf(paymentType));
            next_index = curr_index + 1;
            nameValuePairs[curr_index] = new BasicNameValuePair("packageName", orderInfo.getPackageN());
            curr_index = next_index + 1;
            nameValuePairs[next_index] = new BasicNameValuePair("signature", orderInfo.getSignature());
            next_index = curr_index + 1;
            nameValuePairs[curr_index] = new BasicNameValuePair("signMethod", "MD5");
            curr_index = next_index + 1;
            nameValuePairs[next_index] = new BasicNameValuePair("vivoOrder", orderInfo.getTransNo());
            next_index = curr_index + 1;
            nameValuePairs[curr_index] = new BasicNameValuePair("orderAmount", priceFormat.format(orderInfo.getPrice()) + "");
            Log.d("PaymentHelper", "price=" + priceFormat.format(orderInfo.getPrice()));
            // Both branches write the same four trailing fields. They differ only in payTypeFront,
            // which is "1" when VivoUnionManager.sPayType is non-zero and "0" when it is zero.
            if (VivoUnionManager.sPayType != 0) {
                curr_index = next_index + 1;
                nameValuePairs[next_index] = new BasicNameValuePair("payTypeFront", "1");
                Log.d("PaymentHelper", "initialPay, paymentType = " + paymentType + " paymentFront = 1");
                next_index = curr_index + 1;
                nameValuePairs[curr_index] = new BasicNameValuePair("uid", orderInfo.getUserId());
                curr_index = next_index + 1;
                nameValuePairs[next_index] = new BasicNameValuePair("sdkver", deviceInfo.getVersionNeme());
                // This is the last slot, so neither index is advanced after it.
                nameValuePairs[curr_index] = new BasicNameValuePair("origin", VivoMakeDiffUtil.getValOrigin(context));
            } else {
                curr_index = next_index + 1;
                nameValuePairs[next_index] = new BasicNameValuePair("payTypeFront", "0");
                Log.d("PaymentHelper", "initialPay, paymentType = " + paymentType + " paymentFront = 0");
                next_index = curr_index + 1;
                nameValuePairs[curr_index] = new BasicNameValuePair("uid", orderInfo.getUserId());
                curr_index = next_index + 1;
                nameValuePairs[next_index] = new BasicNameValuePair("sdkver", deviceInfo.getVersionNeme());
                nameValuePairs[curr_index] = new BasicNameValuePair("origin", VivoMakeDiffUtil.getValOrigin(context));
            }
            NetworkRequestAgent requestAgent = new NetworkRequestAgent(this.context);
            // Type 3 and type 4 each have their own submit endpoint; every other type uses the
            // general one.
            if (paymentType == 3) {
                str = "https://pay.vendor.example/onlinePay/tenpay/submitOrder";
            } else if (paymentType == 4) {
                str = "https://pay.vendor.example/onlinePay/card/submitOrder";
            } else {
                str = "https://pay.vendor.example/onlinePay/submitOrder";
            }
            // The pairs are dumped to the error log only when Constants.TEST_FLAG is set.
            if (Constants.TEST_FLAG) {
                while (i < nameValuePairs.length) {
                    NameValuePair pair = nameValuePairs[i];
                    // the card password is never written to the log
                    String logged = "cardPwd".equals(pair.getName()) ? "cardPwd=******" : String.valueOf(pair);
                    Log.e("PaymentHelper", "initialPay, nameValuePairs" + i + "=" + logged);
                    i += 1;
                }
            }
            str = requestAgent.sendRequest(str, nameValuePairs);
            Log.d("PaymentHelper", "send initial payment done,response message=" + str);
            // A reply that is not valid JSON throws JSONException here, which the catch below logs
            // and rethrows.
            return new JSONObject(str);
        } catch (Exception e) {
            Log.e("PaymentHelper", "send initial payment failed,error=" + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the silent-install result, or 3 when that install fails or throws SecurityException;
     * in both cases a manual install is offered through mHandler. Returns -1 when the plugin could
     * not be copied or the install could not run.
     */
    public int installPayPlugin() {
        int resultCode = -1;
        try {
            // The plugin is copied out of assets to a cache path and given mode 755 before the
            // install runs, so the installer reads a file on disk.
            String pluginCachePath = UtilTool.generatePluginCachePath(this.context);
            retrieveFromAssets(pluginCachePath);
            UtilTool.chmod("755", pluginCachePath);
            try {
                // Only a result of 0 counts as success; any other code triggers the manual-install
                // fallback.
                resultCode = InstallHelper.installSlient(pluginCachePath);
                if (0 != resultCode) {
                    // silent install failed: let the handler offer a manual install
                    Message message = new Message();
                    message.what = 2;
                    message.obj = pluginCachePath;
                    this.mHandler.sendMessage(message);
                    resultCode = 3;
                }
            } catch (SecurityException e) {
                Message message = new Message();
                message.what = 2;
                message.obj = pluginCachePath;
                this.mHandler.sendMessage(message);
                resultCode = 3;
            }
        } catch (Exception e) {
            Log.e("PaymentHelper", "occur in install payment plugin,error=" + e.getMessage());
            e.printStackTrace();
            return resultCode;
        }
        Log.d("PaymentHelper", "install payment plugin result=" + resultCode);
        return resultCode;
    }

    /**
     * Scans every installed package and compares names ignoring case against getAppPackageName,
     * returning on the first match.
     */
    protected boolean isMobileInstallApp(Context context) {
        String packageName = getAppPackageName();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the asset named by getAssetsName to pluginDiskPath in 1 KB chunks. FileOutputStream
     * truncates any existing file at that path first.
     */
    protected void retrieveFromAssets(String pluginDiskPath) throws IOException {
        String assetsName = getAssetsName();
        Log.d("PaymentHelper", "assetsName=" + assetsName);
        InputStream inputStream = this.context.getAssets().open(assetsName);
        File pluginFile = new File(pluginDiskPath);
        FileOutputStream outputStream = new FileOutputStream(pluginFile);
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int i = inputStream.read(buffer);
                // read returns -1 at end of stream, and the loop also stops on 0, then flushes
                // before returning.
                if (i <= 0) {
                    outputStream.flush();
                    return;
                }
                outputStream.write(buffer, 0, i);
            }
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    /**
     * In this class it always throws. The shown install path reaches
     * InstallHelper.showInstallAppDialog through InstallMessageHandler instead.
     */
    protected void showInstallAppDialog(String pluginPath) {
        throw new RuntimeException();
    }

    /**
     * Tells the server to void the order, making up to three attempts back to back with no pause.
     * It returns true as soon as a reply has respCode "200". For example, two failures followed by
     * a success make three requests and return true, while three failures return false.
     */
    public boolean updatePayForFail(OrderInfo paymentOrder, int orderFrom) {
        boolean pullSuccess = false;
        int retryTime = 0;
        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        // Unlike the other requests, orderAmount here is the double's own string form, so a price
        // of 6 is sent as "6.0" rather than "6.00".
        NameValuePair[] nameValuePairs = new NameValuePair[]{
                new BasicNameValuePair("version", "1.0.0"), new BasicNameValuePair("imei", deviceInfo.getDeviceId() == null ? "865409018526878" : deviceInfo.getDeviceId()), new BasicNameValuePair("model", deviceInfo.getDeviceModel()), new BasicNameValuePair("orderFrom", String.valueOf(orderFrom)), new BasicNameValuePair("packageName", paymentOrder.getPackageN()), new BasicNameValuePair("signature", paymentOrder.getSignature()), new BasicNameValuePair("signMethod", "MD5"), new BasicNameValuePair("vivoOrder", paymentOrder.getTransNo()), new BasicNameValuePair("orderAmount", paymentOrder.getPrice() + "")
        };
        do {
            try {
                String response = new NetworkRequestAgent(this.context).sendRequest("https://pay.vendor.example/onlinePay/voidOrder", nameValuePairs);
                Log.d("PaymentHelper", "notify cancel payment done,response message=" + response);
                if ("200".equals(new JSONObject(response).getString("respCode"))) {
                    pullSuccess = true;
                }
            } catch (Exception e) {
                Log.e("PaymentHelper", "notify fail payment to server failed,error=" + e.getMessage());
                e.printStackTrace();
            }
            retryTime = retryTime + 1;
        } while (!pullSuccess && retryTime < 3);
        return pullSuccess;
    }
}

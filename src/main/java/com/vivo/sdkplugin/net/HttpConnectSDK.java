/*
 * Sends HTTP requests for an Android client and reports each outcome through one callback. connect
 * stores the request in fields and adds device and network details to the caller's parameter map.
 * It then dispatches on connectType, either to sendHttpClientRequest, which sends GET, POST or
 * HEAD through the shared HttpClient, or to openHttpUrlConnection, which uses an
 * HttpURLConnection. Both paths draw on the shared retryCount field and report through
 * callback.respond with callbackTag, a numeric code and, for code 300, the body as a string. Each
 * connect overwrites the stored request fields, connectAgain replays them, and disconnect closes
 * the client so later HttpClient requests stop before sending.
 */
package com.vivo.sdkplugin.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;

/**
 * An instance cannot send HttpClient requests after disconnect: the constructor is the only place
 * that creates the client, and disconnect nulls it and sets aborted.
 */
public class HttpConnectSDK {
    /**
     * Parameter key under which connect stores SystemClock.elapsedRealtime(), in milliseconds
     * since boot, as a decimal string.
     */
    public static final String ELAPSED_TIME_TAG = "elapsedtime";

    /**
     * Key for the value from TelephonyManager.getDeviceId; connect overwrites any value the caller
     * put under it.
     */
    public static final String IMEI_CODE_TAG = "imei";

    /**
     * Key for Build.MODEL; connect sets it only when the map lacks it, so a value supplied by the
     * caller wins.
     */
    public static final String MODEL_NUMBER_TAG = "model";

    /** 对应http客户端(httpClient)的post连接方式 */
    public static final int CONNECT_TYPE_HTTPCLIENT_POST = 1;

    /** 对应http连接(HttpConnection)的POST连接方式 */
    private static final int CONNECT_TYPE_HTTPURL_POST = 3;

    /** 对应http客户端(httpClient)的get连接方式 */
    public static final int CONNECT_TYPE_HTTPCLIENT_GET = 0;

    /** 对应http连接(HttpConnection)的GET连接方式 */
    private static final int CONNECT_TYPE_HTTPURL_GET = 2;

    /** 对应http客户端(httpClient)的HEAD请求方式 */
    public static final int CONNECT_TYPE_HTTPCLIENT_HEAD = 4;

    /** 网络类型 */
    public static final int CONNECTION_TYPE_NULL = 0;

    /**
     * Returned by getConnectionType for a connected mobile network.
     */
    public static final int CONNECTION_TYPE_MOBILE = 1;

    /**
     * Returned by getConnectionType for a connected Wi-Fi network; no network, a network not in
     * CONNECTED state and any other type all give CONNECTION_TYPE_NULL.
     */
    public static final int CONNECTION_TYPE_WIFI = 2;

    /** 上层应用的tag */
    public static final String REQUEST_SOURCE_TAG = "cs";

    public static final int RETURN_TYPE_DEFAULT_IS_STRING = 0;

    public static final int RETURN_TYPE_IS_RESPONSE = 1;

    /** 默认用户代理 */
    public static final String DEFAULT_USER_AGENT = "ExampleAccount";

    /** httpClient的用户代理 */
    private String userAgent = null;

    public static final String APP_VERSION_NAME = "appVersionName";

    public static final String APP_VERSION_CODE = "appVersion";

    public static final String TAG_FILE = "file";

    public static final String PARAM_KEY_PIXEL = "pixel";
    /**网络类型*/
    public static final String PARAM_NETWORK_TYPE = "nt";
    /**sim卡1的网络制式*/
    public static final String PARAM_SIM_MODE1 = "sm1";
    /**sim卡2的网络制式*/
    public static final String PARAM_SIM_MODE2 = "sm2";
    /**sim卡数量*/
    public static final String PARAM_SIM_COUNT = "sf";
    /**sim卡1使用的时长(ms)*/
    public static final String PARAM_SIM_TIME1 = "st1";
    /**sim卡1的运营商名称*/
    public static final String PARAM_SIM_NAME1 = "sn1";
    /**sim卡2使用的时长(ms)*/
    public static final String PARAM_SIM_TIME2 = "st2";
    /**sim卡2的运营商名称*/
    public static final String PARAM_SIM_NAME2 = "sn2";
    /**sim卡1的网络种类*/
    public static final String PARAM_SIM_NETCLASS_1 = "srm1";
    /**sim卡2的网络种类*/
    public static final String PARAM_SIM_NETCLASS_2 = "srm2";
    /**sim卡1的网络种类SETTINGS */
    public static final String PARAM_SIM_TYPE_1 = "sim_type_1";
    /**sim卡2的网络种类SETTINGS */
    public static final String PARAM_SIM_TYPE_2 = "sim_type_2";
    /**网络状态类别1 SETTINGS */
    public static final String PARAM_NET_STATE_CLASS_1 = "net_state_class_1";
    /**网络状态类别2 SETTINGS */
    public static final String PARAM_NET_STATE_CLASS_2 = "net_state_class_2";

    /**
     * 构造函数
     * @param context : 用于获取系统服务
     * @param userAgent : httpClient的用户代理，为null时使用默认值
     * @param proxy : 代理地址
     */
    public HttpConnectSDK(Context context, String userAgent, String proxy) {
        // The context is kept for the system services and settings that connect and
        // sendHttpClientRequest query on each request.
        this.context = context;
        if (userAgent != null) {
            this.userAgent = userAgent;
        } else {
            this.userAgent = DEFAULT_USER_AGENT;
        }

        // proxyIp is read only by openHttpUrlConnection; the HttpClient path takes its proxy from
        // the system proxy settings instead.
        proxyIp = proxy;
        aborted = false;
        // The client is built once here and shared by every later HttpClient request until
        // disconnect nulls it; per-request settings such as the proxy route are written into its
        // shared params.
        httpClient = AndroidHttpClient.newInstance(this.userAgent, this.context);
        // A library-level retry handler allowing 3 retries, including requests already sent, is
        // stored under the retry-handler key; it is separate from the retryCount loop in
        // sendHttpClientRequest.
        DefaultHttpRequestRetryHandler handler = new DefaultHttpRequestRetryHandler(3, true);
        httpClient.getParams().setParameter("http.method.retry-handler", handler);
        // Connect timeout of 15000 ms and socket timeout of 20000 ms for every request made
        // through this client.
        httpClient.getParams().setParameter("http.connection.timeout", 15000);
        httpClient.getParams().setParameter("http.socket.timeout", 20000);
    }

    /** 建立HttpClient连接 */
    private void sendHttpClientRequest(String urlAddress,
                                  final HashMap requestMap,
                                  int connectType) {
        // Each pass of the loop below rebuilds the request from requestMap, checks the client and
        // the active network, executes the request and maps the outcome to a callback code.
        // Retryable failures decrement retryCount and continue the loop, while failures while
        // reading a 200 body retry through a recursive call. Results go only to callback; an
        // unsupported connect type just logs and returns.
        HttpResponse httpResponse = null;
        HttpEntity httpEntity = null;
        HttpPost httpPost = null;
        HttpHead httpHead = null;
        HttpGet httpGet = null;
        InputStream inputStream = null;
        // Set just before execute, so elapsedMillis covers sending the request and waiting for the
        // status line, not the building of the request.
        long startGetTime = 0;

        while (true) {
            if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                String getUrlAddress = urlAddress;

                // Each entry adds "&key=value" to getUrlQuery, so {a=1, b=2} gives "&a=1&b=2" in
                // iteration order; HashMap order is unspecified, so the parameter order can vary
                // between runs.
                String getUrlQuery = "";
                try {
                    if (requestMap != null) {
                        Set set = requestMap.entrySet();
                        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            if (key != null) {
                                // The key city and its value are percent-encoded as GBK bytes, and
                                // every other key and value as UTF-8; a null value is not encoded
                                // and is concatenated as the text null.
                                if (key.equals("city")) {
                                    key = URLEncoder.encode(key, "gbk");
                                    if (value != null) {
                                        value = URLEncoder.encode(value, "gbk");
                                    }
                                } else {
                                    key = URLEncoder.encode(key, "UTF-8");
                                    if (value != null) {
                                        value = URLEncoder.encode(value, "UTF-8");
                                    }
                                }
                            }
                            getUrlQuery = getUrlQuery + "&" + key + "=" + value;
                        }
                    }

                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    if (null != callback) {
                        callback.respond(this, callbackTag, 201, null);
                    }
                    return;
                }

                // Only the first & becomes ?, so "&a=1&b=2" yields urlAddress + "?a=1&b=2"; with a
                // null or empty map the URL is used unchanged.
                if (!getUrlQuery.equals("")) {
                    getUrlAddress = getUrlQuery.replaceFirst("&", "?");
                    getUrlAddress = urlAddress + getUrlAddress;
                }
                if (logEnabled) {
                    Log.d(LOG_TAG,
                            "doHttpClient, doGet the url after encode is " + getUrlAddress);
                }

                // HttpGet rejects a URI it cannot parse with IllegalArgumentException, which is
                // reported as 201 without retry.
                try {
                    httpGet = new HttpGet(getUrlAddress);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if (null != callback) {
                        callback.respond(this, callbackTag, 201, null);
                    }
                    return;
                }

            } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                // For POST the map becomes name-value pairs; valuePairs stays null only when
                // requestMap is null, and the branches below read it only when the map is
                // non-null.
                List<NameValuePair> valuePairs = null;
                if (requestMap != null) {
                    valuePairs = new ArrayList<NameValuePair>();
                    String key;
                    String value = null;
                    for (Iterator i = requestMap.entrySet().iterator(); i.hasNext();) {
                        Map.Entry entry = (Map.Entry) i.next();
                        key = (String) entry.getKey();
                        value = (String) entry.getValue();
                        valuePairs.add(new BasicNameValuePair(key, value));
                    }
                }

                try {
                    httpPost = new HttpPost(urlAddress);
                    if (logEnabled) {
                        Log.i("httpRequest", "doHttpClient, doPost the url = " + urlAddress
                            + ", params = " + requestMap);
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    if (null != callback) {
                        callback.respond(this, callbackTag, 201, null);
                    }
                    return;
                }

                try {
                    // The body is chosen in order: a sdkeventdata key sends only that value,
                    // gzip-compressed as a raw body with its exact length, and drops every other
                    // parameter; otherwise an elog key gives a multipart body; otherwise the pairs
                    // are sent form-encoded as UTF-8.
                    if (requestMap != null && requestMap.containsKey("sdkeventdata")) {

                        byte[] gzip = compress(
                                ((String) requestMap.get("sdkeventdata")).getBytes("UTF-8"));

                        ByteArrayInputStream inputS = new ByteArrayInputStream(gzip);
                        InputStreamEntity inputEntity = new InputStreamEntity(inputS,
                                gzip.length);
                        httpPost.setEntity(inputEntity);

                    } else if (requestMap != null && requestMap.containsKey("elog")) {

                        MultipartEntity multipartEntity = new MultipartEntity();
                        // In the multipart body the elog value is treated as a file path and that
                        // file is attached; every other pair becomes a UTF-8 text part.
                        for (NameValuePair value : valuePairs) {
                            if (value.getName().equals("elog")) {
                                FileBody fileBody = new FileBody(new File(value.getValue()));
                                multipartEntity.addPart(value.getName(), fileBody);
                            } else {
                                StringBody stringBody = new StringBody(value.getValue(),
                                        Charset.forName("UTF-8"));
                                multipartEntity.addPart(value.getName(), stringBody);
                            }
                        }
                        httpPost.setEntity(multipartEntity);
                    } else {
                        if (null != valuePairs) {
                            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuePairs,
                                    "UTF-8");
                            httpPost.setEntity(entity);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (null != callback) {
                        callback.respond(this, callbackTag, 201, null);
                    }
                    return;
                }

            } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                // HEAD requests carry no parameters; connect also skips adding device details for
                // them.
                try {
                    httpHead = new HttpHead(urlAddress);
                } catch (IllegalArgumentException ex1) {
                    ex1.printStackTrace();
                    if (null != callback) {
                        callback.respond(this, callbackTag, 201, null);
                    }
                    return;
                }

            } else {
                Log.e(LOG_TAG,
                        "doHttpClient, unspport connect type: " + connectType);
                return;
            }

            // Checked after the request is built, so a disconnect made before this point stops the
            // next pass, including a retry pass, with code 207.
            HttpClient client = this.httpClient;
            if (aborted || (client == null)) {
                if (null != callback) {
                    callback.respond(this, callbackTag, 207, null);
                }

                return;
            }

            // network check
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active; this ends the request
            // with code 202 and does not consume a retry.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (null == info) { // 当前无活跃的网络连接
                if (null != callback) {
                    callback.respond(this, callbackTag, 202, null);
                    Log.i(LOG_TAG, "connect failed");
                }
                return;
            }

            // On a mobile network with a system proxy, the proxy goes into the shared client's
            // params; any other pass clears it, so a later Wi-Fi request goes direct.
            // Proxy.getDefaultPort returns -1 when no proxy is configured.
            client.getParams().removeParameter("http.route.default-proxy");
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                String proxyHost = Proxy.getDefaultHost();
                int proxyPort = Proxy.getDefaultPort();

                if (proxyHost != null && proxyPort != -1) {
                    if (logEnabled) {
                        Log.d(LOG_TAG,
                                "doHttpClient, Proxy host: is " + proxyHost
                                        + " port is: " + String.valueOf(proxyPort));
                    }
                    HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
                    client.getParams()
                            .setParameter("http.route.default-proxy", proxy);
                    HttpClientParams.setRedirecting(client.getParams(), true);
                }
            }

            // Redirect following is enabled on the shared params on every pass, whether or not a
            // proxy was set above.
            HttpClientParams.setRedirecting(client.getParams(), true);
            startGetTime = System.currentTimeMillis();
            if (logEnabled) {
                Log.i(LOG_TAG,
                        "doHttpClient, start execute httpRequest, the base url = "
                        + urlAddress);
            }
            try {
                // Each branch adds Cache-Control: no-cache and executes the request built for
                // connectType; the status line is logged whether or not logEnabled is set.
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpPost = null;
                    httpHead = null;
                    httpGet.addHeader("Cache-Control", "no-cache");
                    httpResponse = client.execute(httpGet);
                    Log.d(LOG_TAG, "doHttpClient, http response status = " + httpResponse
                            .getStatusLine().getStatusCode());
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpHead = null;
                    httpGet = null;
                    httpPost.addHeader("Cache-Control", "no-cache");
                    httpResponse = client.execute(httpPost);
                    Log.d(LOG_TAG, "doHttpClient, http response status = " + httpResponse
                            .getStatusLine().getStatusCode());
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpPost = null;
                    httpGet = null;
                    httpHead.addHeader("Cache-Control", "no-cache");
                    httpResponse = client.execute(httpHead);
                    Log.d(LOG_TAG, "doHttpClient, http response status = " + httpResponse
                            .getStatusLine().getStatusCode());
                }

            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                Log.e(LOG_TAG,
                        "doHttpClientConnect, can't connect because ClientProtocolException");
                if (null != callback) {
                    callback.respond(this, callbackTag, 201, null);
                }
                return;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                Log.e(LOG_TAG,
                        "doHttpClientConnect, can't connect because IllegalArgumentException");
                if (null != callback) {
                    callback.respond(this, callbackTag, 202, null);
                }
                return;
            } catch (IOException ex) {
                Log.e(LOG_TAG,
                        "doHttpClientConnect, get a IOException when connect to server");
                ex.printStackTrace();
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG,
                            "doHttpClientConnect, can't connect because IOException");
                    if (null != callback) {
                        callback.respond(this, callbackTag, 202, null);
                    }
                    return;
                }
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG,
                        "doHttpClientConnect, get a IllegalStateException when connect to server");
                e.printStackTrace();
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log
                            .e(LOG_TAG,
                                    "doHttpClientConnect, can't connect because IllegalStateException");
                    if (null != callback) {
                        callback.respond(this, callbackTag, 202, null);
                    }
                    return;
                }

            } catch (NullPointerException e) {
                Log.e(LOG_TAG,
                        "doHttpClientConnect, get a NullPointerException when connect to server");
                e.printStackTrace();
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log
                            .e(LOG_TAG,
                                    "doHttpClientConnect, can't connect because NullPointerException");
                    if (null != callback) {
                        callback.respond(this, callbackTag, 202, null);
                    }
                    return;
                }
            }

            // A response without a status line is retried like an I/O failure and finally reports
            // 204.
            final StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine == null) { // 无状态信息
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                Log.e(LOG_TAG,
                        "doHttpClientConnect, get status line is null");
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG, "can not get the status code");
                    if (null != callback) {
                        callback.respond(this, callbackTag, 204, null);
                    }
                    return;
                }
            }

            // elapsedMillis is only logged; it is not passed to the callback.
            final int retCode = statusLine.getStatusCode();
            final long elapsedMillis = System.currentTimeMillis() - startGetTime;
            if (logEnabled) {
                Log.i(LOG_TAG, "elapsedMillis = " + elapsedMillis + ", baseUrl = "
                        + urlAddress);
            }

            // Only exactly 200 counts as success; any other code, including other 2xx codes such
            // as 204, is retried and finally reported as 205.
            if (retCode == HttpURLConnection.HTTP_OK) {
                String inputSteamString = null;
                HttpRequestBase httpRequestBase = null;

                httpEntity = httpResponse.getEntity();
                ByteArrayOutputStream content = new ByteArrayOutputStream();

                if (httpEntity != null) {
                    try {
                        inputStream = httpEntity.getContent();
                        // Only a Content-Encoding value of exactly gzip wraps the stream in a
                        // decompressor; any other value, including a different letter case, passes
                        // the bytes through as received.
                        Header header = httpResponse
                                .getFirstHeader("Content-Encoding");
                        if (null != header) {
                            if (header.getValue().equals("gzip")) {
                                inputStream = new GZIPInputStream(
                                        new BufferedInputStream(inputStream));
                            }
                        }
                        // Reads fill tmp from offset count and flush to content once at least half
                        // of it (4096 bytes) is held, or at end of stream. Because count is below
                        // 4096 before each read, at least 4096 bytes of room remain and tmp cannot
                        // overflow: reads of 3000 then 2000 bytes give count 5000, which is
                        // written out and reset to 0.
                        byte[] tmp = new byte[8192];
                        int ch = 0;
                        int count = 0;
                        int byteCount = tmp.length / 2;

                        while (ch != -1) {
                            // Each read and flush holds this instance's monitor, so a synchronized
                            // call on the same object from another thread can only run between
                            // chunks.
                            synchronized (this) {
                                ch = inputStream.read(tmp, count, tmp.length - count);
                                if (ch != (-1))
                                    count += ch;
                                if ((ch == (-1)) || (count >= byteCount)) {
                                    content.write(tmp, 0, count);
                                    count = 0;
                                }
                            }
                        }
                        // ByteArrayOutputStream.toString decodes with the platform default
                        // charset, not with any charset the response declares.
                        inputSteamString = content.toString();
                    } catch (IllegalStateException e) {
                        httpRequestBase = null;
                        if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                            httpRequestBase = httpGet;
                        } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                            httpRequestBase = httpPost;
                        } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                            httpRequestBase = httpHead;
                        }
                        httpRequestBase.abort();
                        Log
                                .e(LOG_TAG,
                                        "doHttpClientConnect, get an IllegalStateException when get content from HttpResonse");
                        if (retryCount > 0) {
                            retryCount--;
                            sendHttpClientRequest(urlAddress, requestMap, connectType);
                            return;
                        } else {
                            Log
                                    .e(LOG_TAG,
                                            "doHttpClientConnect, can not get content from HttpResponse because IllegalStateException");
                            if (null != callback) {
                                callback.respond(this, callbackTag, 206, null);
                            }
                            return;
                        }

                    } catch (IOException e) {
                        httpRequestBase = null;
                        if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                            httpRequestBase = httpGet;
                        } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                            httpRequestBase = httpPost;
                        } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                            httpRequestBase = httpHead;
                        }
                        httpRequestBase.abort();
                        e.printStackTrace();
                        Log
                                .e(LOG_TAG,
                                        "doHttpClientConnect, get an IOException when get content from HttpResponse");
                        if (retryCount > 0) {
                            retryCount--;
                            sendHttpClientRequest(urlAddress, requestMap, connectType);
                            return;
                        } else {
                            Log
                                    .e(LOG_TAG,
                                            "doHttpClientConnect, can not get content from HttpResponse because IOException");
                            if (null != callback) {
                                callback.respond(this, callbackTag, 206, null);
                            }
                            return;
                        }

                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            inputStream = null;
                        }
                    }
                } // if(httpEntity != null)

                // Success reports code 300 with the body, or with null when the response has no
                // entity.
                if (null != callback) {
                    if (logEnabled) {
                        Log.i(LOG_TAG, "inputSteamString" + inputSteamString);
                    }
                    callback.respond(this, callbackTag, 300, inputSteamString);
                }
                httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                // The request is aborted even on success, after the callback has run and the
                // stream has been closed.
                httpRequestBase.abort();

            } else {
                HttpRequestBase httpRequestBase = null;
                if (connectType == CONNECT_TYPE_HTTPCLIENT_GET) {
                    httpRequestBase = httpGet;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_POST) {
                    httpRequestBase = httpPost;
                } else if (connectType == CONNECT_TYPE_HTTPCLIENT_HEAD) {
                    httpRequestBase = httpHead;
                }
                httpRequestBase.abort();
                Log
                        .e(LOG_TAG,
                                "doHttpClientConnect, get wrong status code : " + retCode);
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG,
                            "doHttpClientConnect, status code error, status code is "
                                    + retCode);
                    if (null != callback) {
                        callback.respond(this, callbackTag, 205, null);
                    }
                    return;
                }
            }
            // Reached only after the success branch, because every failure path above has already
            // returned or continued.
            return;
        }
    }

    /** 
     * 建立URLConnection连接网络
     */
    private InputStream openHttpUrlConnection(String urlAddress,
                                              final HashMap requestMap,
                                              int connectType) {
        // Returns the response stream of a 200 response and leaves connection open so connect can
        // read it and then disconnect, or returns null on failure. Failures while opening, reading
        // the status or opening the body are retried through retryCount; errors while setting
        // headers are not.
        String requestMethodString = null;

        while (true) {
            // Each pass first disconnects the connection left by an earlier pass or by an earlier
            // connect call.
            if (null != connection) {
                connection.disconnect();
            }
            try {
                if ((proxyIp != null) && (proxyIp.length() > 0)) {
                    String proxyUrl = "http://" + proxyIp + "/" + url;
                    connection = (HttpURLConnection) (new URL(proxyUrl)).openConnection();
                } else {
                    connection = (HttpURLConnection) (new URL(url)).openConnection();
                }
            } catch (IOException e1) {
                // openConnection does not contact the server, so this covers URL-level failures
                // such as an unknown protocol; it is still retried while retryCount is positive.
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG, "联网创建出错");
                }
                return null;
            }

            if (connection == null) {
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG, "无法建立连接.");
                    return null;
                }
            }

            try {

                // The connect type travels only as the request-hs header value, post or get; any
                // other type returns null.
                if (connectType == CONNECT_TYPE_HTTPURL_POST) {
                    requestMethodString = "post";
                    connection.setRequestProperty("request-hs", requestMethodString);

                } else if (connectType == CONNECT_TYPE_HTTPURL_GET) {
                    requestMethodString = "get";
                    connection.setRequestProperty("request-hs", requestMethodString);

                } else {
                    Log.e(LOG_TAG,
                            "do http connection, unsupport connect type: " + connectType);
                    return null;
                }

                // Any non-null proxyIp, even an empty one, adds X-Online-Host. A url with no
                // explicit port names its scheme's default port, e.g. "h:80".
                if (proxyIp != null) {
                    URL u = new URL(url);
                    connection.setRequestProperty("X-Online-Host", u.getHost() + ":"
                            + (u.getPort() == -1 ? u.getDefaultPort() : u.getPort()));
                }
                /** 请求参数作为请求头发送 */
                if (null != requestMap) {
                    // Parameters are sent as request headers, not as a query or body; each key and
                    // value is percent-encoded as UTF-8 first, so a value "a b" is sent as "a+b".
                    String key = null;
                    String value = null;

                    Iterator iterator = requestMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        key = (String) entry.getKey();
                        value = (String) entry.getValue();
                        key = URLEncoder.encode(key, "UTF-8");
                        value = URLEncoder.encode(value, "UTF-8");
                        connection.setRequestProperty(key, value);
                    }
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                if (null != connection) {
                    connection.disconnect();
                }

                return null;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                if (null != connection) {
                    connection.disconnect();
                }

                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                if (null != connection) {
                    connection.disconnect();
                }

                return null;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if (null != connection) {
                    connection.disconnect();
                }

                return null;
            }

            /** 检查服务器返回状态码 */
            final int retCode;
            try {
                // getResponseCode sends the request and waits for the status, so network failures
                // usually surface here; any exception is retried while retryCount is positive.
                retCode = connection.getResponseCode();
            } catch (Exception e) {
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG, "can not get the status code");
                    if (null != connection) {
                        connection.disconnect();
                    }
                    return null;
                }
            }

            if (retCode == HttpURLConnection.HTTP_OK) {
                try {
                    // A null stream is retried through a recursive call rather than the loop; that
                    // call disconnects this connection at the start of its first pass.
                    responseStream = connection.getInputStream();
                    // The caller reads the stream, then disconnects.
                    if (responseStream != null) {
                        return responseStream;
                    } else {
                        if (retryCount > 0) {
                            retryCount--;
                            return openHttpUrlConnection(urlAddress, requestMap, connectType);
                        } else {
                            Log.e(LOG_TAG, "get nothing from server");
                            if (null != connection) {
                                connection.disconnect();
                            }

                            return null;
                        }
                    }

                } catch (IOException e) {
                    if (retryCount > 0) {
                        retryCount--;
                        continue;
                    } else {
                        Log.e(LOG_TAG, "get content error");
                        if (null != connection) {
                            connection.disconnect();
                        }

                    }
                }
            } else {
                if (retryCount > 0) {
                    retryCount--;
                    continue;
                } else {
                    Log.e(LOG_TAG, "status code error, status code is " + retCode);
                    if (null != connection) {
                        connection.disconnect();
                    }
                }

            }
            return null;
        }
    }

    /** GZIP压缩 */
    public static void compress(InputStream inputS, OutputStream outputS) throws IOException {
        // Closing the gzip stream writes the gzip trailer and also closes outputS; inputS is read
        // to its end but left open.
        GZIPOutputStream gzipOutStream = new GZIPOutputStream(outputS);

        // Copies in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int byteRead = 0;

        while (true) {
            byteRead = inputS.read(buffer, 0, buffer.length);

            if (byteRead == -1) {
                break;
            }
            gzipOutStream.write(buffer, 0, byteRead);
        }

        gzipOutStream.flush();
        gzipOutStream.close();
    }

    public static byte[] compress(byte[] inputbyteArray) throws IOException {
        // The output buffer is read after compress has closed it, which works because closing a
        // ByteArrayOutputStream has no effect; an empty input still yields a non-empty result
        // holding the gzip header and trailer.
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(inputbyteArray);
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        byte[] result = null;

        compress(byteInputStream, byteOutputStream);

        result = byteOutputStream.toByteArray();

        byteOutputStream.flush();
        byteOutputStream.close();
        byteInputStream.close();
        return result;
    }

    /** 将InputStream转换成String */
    public static String convertStreamToString(InputStream is) {
        // Decodes with the platform default charset and rebuilds the text line by line, appending
        // \n after each line, so "a\r\nb" becomes "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /** 获取当前网络类型，WIFI or 非WIFI */
    public static int getConnectionType(Context context) {
        // network check
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that exists but is not CONNECTED counts as no connection, and types other than
        // Wi-Fi and mobile also return CONNECTION_TYPE_NULL.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        int retCode = CONNECTION_TYPE_NULL;
        if (info == null) {
            retCode = CONNECTION_TYPE_NULL;
        }

        else if (!info.getState().equals(NetworkInfo.State.CONNECTED)) {
            retCode = CONNECTION_TYPE_NULL;
        }

        else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                retCode = CONNECTION_TYPE_WIFI;
            }

            else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                retCode = CONNECTION_TYPE_MOBILE;
            }
        }

        return retCode;
    }

    /**
     * 
     * <pre>
     *          对外接口。可由用户类实例化调用。
     *          参数:
     *          url: 网络请求地址。
     *          generalInformation: 网络请求参数。
     *          connectType:  网络连接类型。定义在本类常量。
     *          retryNum  : 失败重试次数。
     *          callBackObj  : 回调对象。
     * </pre>
     */
    public void connect(final String urlAddress,
                        HashMap requestMap,
                        final int connectType,
                        final int tryNum,
                        final Object callBackObj,
                        final HttpResponedSDK callBack) {
        // All arguments are stored in fields first because the request methods and connectAgain
        // read them from there; each call overwrites the previous request's state.
        this.callback = callBack;
        callbackTag = callBackObj;
        url = urlAddress;
        this.requestMap = requestMap;
        // retryCount is the number of extra attempts after the first, so 0 means a single try.
        retryCount = tryNum;
        this.connectType = connectType;

        // The caller's map is changed in place, so the added keys stay visible to the caller and
        // to connectAgain; HEAD requests and a null map skip all of these additions.
        if (connectType != CONNECT_TYPE_HTTPCLIENT_HEAD && this.requestMap != null) {
            // put some general information into request map
            String imeinumber = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            String modelNumber = Build.MODEL;

            long elapsedTime = SystemClock.elapsedRealtime();

            // A null device id or the value "0" is replaced by the fixed value below; any earlier
            // imei entry is overwritten in both cases.
            if (imeinumber != null && !imeinumber.equals("0")) {
                requestMap.put(IMEI_CODE_TAG, imeinumber);
            } else {
                requestMap.put(IMEI_CODE_TAG, "012345678987654");
            }

            if (!requestMap.containsKey(MODEL_NUMBER_TAG)) {
                requestMap.put(MODEL_NUMBER_TAG, modelNumber);
            }
            // elapsedtime is overwritten on every connect, so connectAgain sends a fresh value.
            requestMap.put(ELAPSED_TIME_TAG, String.valueOf(elapsedTime));

            if (logEnabled) {
                Log.d(LOG_TAG, "general information, mimi code is " + imeinumber);
                Log.d(LOG_TAG, "general information, model number is " + modelNumber);
                Log.d(LOG_TAG,
                        "general information, elapsed Time number is"
                        + String.valueOf(elapsedTime));
            }

            // cs is set to "0" only when the caller has not set it.
            if (!requestMap.containsKey(REQUEST_SOURCE_TAG)) {
                requestMap.put(REQUEST_SOURCE_TAG, "0");
            }

            String sim1LastTime = null;
            String sim1Content = null;
            String sim2LastTime = null;
            String sim2Content = null;
            String sim1Type = null;
            String sim2Type = null;
            long sim1UsedTime = 0L;
            long sim2UsedTime = 0L;
            int simCount = 0;
            int netClass1 = 0;
            int netClass2 = 0;

            // 仅对升级查询类接口附加sim卡及网络信息
            if (urlAddress.contains("http://update.example/apk/query")
                    || urlAddress.contains("http://check.example/app/query")) {
                try {
                    // The st1 setting holds an elapsedRealtime reading, and the value sent is the
                    // time since then: stored 5000 with uptime 65000 gives 60000. A stored 0
                    // leaves it at 0, and a missing setting makes getLong throw
                    // SettingNotFoundException, which also leaves 0.
                    sim1LastTime = Settings.System.getLong(context.getContentResolver(),
                            PARAM_SIM_TIME1) + "";
                    if (!sim1LastTime.equals("0")) {
                        sim1UsedTime = SystemClock.elapsedRealtime()
                                - Long.parseLong(sim1LastTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // getString returns null for a missing name, and that null is later put under
                    // sn1 unchanged.
                    sim1Content = Settings.System.getString(context.getContentResolver(),
                            PARAM_SIM_NAME1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sim2LastTime = Settings.System.getLong(context.getContentResolver(),
                            PARAM_SIM_TIME2) + "";
                    if (!sim2LastTime.equals("0")) {
                        sim2UsedTime = SystemClock.elapsedRealtime()
                                - Long.parseLong(sim2LastTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    sim2Content = Settings.System.getString(context.getContentResolver(),
                            PARAM_SIM_NAME2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Missing integer settings make getInt throw, which leaves simCount and the
                    // two net classes at 0.
                    simCount = Settings.System
                            .getInt(context.getContentResolver(), PARAM_SIM_COUNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    netClass1 = Settings.System.getInt(context.getContentResolver(),
                            PARAM_NET_STATE_CLASS_1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    netClass2 = Settings.System.getInt(context.getContentResolver(),
                            PARAM_NET_STATE_CLASS_2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A missing type setting returns null rather than throwing, so UNKNOWN applies
                    // only when an exception occurs; a null is sent as the text null through
                    // sim1Type + "".
                    sim1Type = Settings.System.getString(context.getContentResolver(),
                            PARAM_SIM_TYPE_1);
                } catch (Exception e) {
                    sim1Type = "UNKNOWN";
                    e.printStackTrace();
                }

                try {
                    sim2Type = Settings.System.getString(context.getContentResolver(),
                            PARAM_SIM_TYPE_2);
                } catch (Exception e) {
                    sim2Type = "UNKNOWN";
                    e.printStackTrace();
                }


                // Times and the count are sent as decimal strings, while the two SIM names may be
                // stored as null entries.
                requestMap.put(PARAM_SIM_TIME1, sim1UsedTime + "");
                requestMap.put(PARAM_SIM_NAME1, sim1Content);
                requestMap.put(PARAM_SIM_TIME2, sim2UsedTime + "");
                requestMap.put(PARAM_SIM_NAME2, sim2Content);
                requestMap.put(PARAM_SIM_COUNT, simCount + "");


                String networkType = null;
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // nt is the type name for Wi-Fi, the extra info and subtype name joined by an
                // underscore for mobile, and null when no network is connected or its type is any
                // other.
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = info.getTypeName();
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkType = info.getExtraInfo() + "_" + info.getSubtypeName();
                    }
                }

                requestMap.put(PARAM_NETWORK_TYPE, networkType);
                requestMap.put(PARAM_SIM_MODE1, sim1Type + "");
                requestMap.put(PARAM_SIM_MODE2, sim2Type + "");
                requestMap.put(PARAM_SIM_NETCLASS_1, netClass1 + "");
                requestMap.put(PARAM_SIM_NETCLASS_2, netClass2 + "");
            }
        }

        if (logEnabled && this.requestMap != null) {
            Log.d(LOG_TAG, "connect, generalInformation cs is "
                    + this.requestMap.get(REQUEST_SOURCE_TAG));
            Log.d(LOG_TAG, "connect, generalInformation imei is "
                    + this.requestMap.get(IMEI_CODE_TAG));
            Log.d(LOG_TAG, "connect, generalInformation elapsedtime is "
                    + this.requestMap.get(ELAPSED_TIME_TAG));
            Log.d(LOG_TAG, "connect, generalInformation model number  is "
                    + this.requestMap.get(MODEL_NUMBER_TAG));
        }

        if (logEnabled) {
            Log.d(LOG_TAG, "connect, mUrlAddress = " + url);
            Log.d(LOG_TAG, "connect, mTryNum = " + retryCount);
            Log.d(LOG_TAG, "connect, proxy ip = " + proxyIp);
            Log.d(LOG_TAG, "connect, connect type  = " + this.connectType);
        }
        // HttpClient types report from inside sendHttpClientRequest, while HttpURLConnection types
        // return a stream and are reported here.
        switch (connectType) {
            case CONNECT_TYPE_HTTPCLIENT_GET:
            case CONNECT_TYPE_HTTPCLIENT_POST:
            case CONNECT_TYPE_HTTPCLIENT_HEAD:
                sendHttpClientRequest(url, requestMap, connectType);
                return;
            case CONNECT_TYPE_HTTPURL_POST:
            case CONNECT_TYPE_HTTPURL_GET:
                // A null stream reports 202; otherwise the whole body is read as text and reported
                // with 300, and it is read only when a callback is set. The connection is
                // disconnected afterwards in either case.
                InputStream urlStream = openHttpUrlConnection(url, requestMap, connectType);
                if (null != callback) {
                    callback.respond(this, callbackTag, urlStream == null ? 202 : 300,
                            urlStream == null ? null : convertStreamToString(urlStream));
                }
                if (null != connection) {
                    connection.disconnect();
                }
                return;
            default:
                break;
        }

        // Reached only for unknown connect types, which are logged and never reach the callback.
        Log.e(LOG_TAG, "connect, unsupport connect type: " + connectType);
    }

    /**
     * 
     * <pre>
     *          对外接口
     *          使用最近一次connect接口的参数重新连接，重试次数为0。
     * </pre>
     */
    public void connectAgain() {
        // Replays the stored fields with zero retries; the stored map still holds the keys added
        // last time, imei and elapsedtime are written again, and caller-set keys such as model and
        // cs keep their values.
        connect(url, requestMap, connectType, 0, callbackTag, callback);
    }

    /** 
     * 关闭httpClient并取消后续请求
     */
    public void disconnect() {
        // Closing the client releases its connections; setting aborted and nulling httpClient make
        // any later sendHttpClientRequest pass report 207 instead of sending. The
        // HttpURLConnection path does not check either field.
        if (null != httpClient) {
            if (httpClient instanceof DefaultHttpClient) {
                httpClient.getConnectionManager().shutdown();
            } else if (httpClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient) (httpClient)).close();
            }
        }
        aborted = true;
        httpClient = null;
    }

    /** debug section*/
    private static final String LOG_TAG = "HttpConnect";

    /**
     * Gates most of the debug logging; status-code and error logs are written whether or not it is
     * set.
     */
    private boolean logEnabled = false;

    /** 用于获取系统服务 */
    private Context context ;

    // the call back object
    private Object callbackTag ;

    /**
     * Receives the reported outcomes; when it is null, results are not reported anywhere.
     */
    private HttpResponedSDK callback ;

    // the connection url address
    private String url ;

    // the list to put the parameters
    private HashMap requestMap ;

    /**
     * Created in the constructor and nulled by disconnect; it is declared as the interface, and
     * disconnect checks the concrete type before closing it.
     */
    private HttpClient httpClient ;

    /** 连接类型,值域定义在本类的常量中 */
    private int connectType = -1;

    /** 对应http连接(HttpConnection)的请求、响应流 */
    private InputStream responseStream ;

    /**
     * Kept across openHttpUrlConnection and connect so connect can disconnect it after reading the
     * stream; each new attempt disconnects the previous one first.
     */
    private HttpURLConnection connection ;

    /**
     * Retry budget shared by both request methods: set by connect and decremented by every retry
     * path, including the recursive retries.
     */
    private int retryCount = 0;

    /**
     * Proxy host for the HttpURLConnection path only; null disables both the proxied URL and the
     * X-Online-Host header.
     */
    private String proxyIp ;

    /**
     * Cleared only by the constructor and set by disconnect, so a disconnected instance stays
     * aborted.
     */
    private boolean aborted;

}

/*
 * Sends HTTP requests and reports each outcome to an HttpResponedSDK listener as a status code
 * plus the response body. connect stores the URL, params, retry budget and listener in fields. It
 * adds device fields such as IMEI, model and elapsed time to the caller's map, then dispatches by
 * connect type: 0, 1 and 4 go through the HttpClient built in the constructor, 2 and 3 through an
 * HttpURLConnection. Both paths decrement the same retryCount field on every retry, so the budget
 * covers the whole call. After disconnect, every HttpClient request on this instance reports 207.
 */
package com.belvitro.iqoo.payment.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;
import android.os.SystemClock;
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
 * Listener status codes used below: 300 is success with the body, 201 a request that could not be
 * built or a protocol error, 202 no network or a connection failure, 204 a missing status line,
 * 205 a non-200 status, 206 a failed body read, and 207 a disconnected instance.
 */
public class HttpConnectSDK
{
  /**
   * Holds SystemClock.elapsedRealtime taken at connect time; connect overwrites it on every call.
   */
  public final static String ELAPSED_TIME_TAG = "elapsedtime";
	
	public final static String APP_VERSION_CODE = "appVersion";
	public final static String APP_VERSION_NAME = "appVersionName";

	/**
	 * Return values of getConnectionType.
	 */
	public static final int CONNECTION_TYPE_NULL = 0;
	public static final int CONNECTION_TYPE_MOBILE = 1;
	public static final int CONNECTION_TYPE_WIFI = 2;

	/**
	 * Types 0, 1 and 4 select HttpClient GET, POST and HEAD; connect also accepts the bare
	 * literals 2 and 3 for the HttpURLConnection path.
	 */
	public static final int CONNECT_TYPE_HTTPCLIENT_GET = 0;
	public static final int CONNECT_TYPE_HTTPCLIENT_POST = 1;
	public static final int CONNECT_TYPE_HTTPCLIENT_HEAD = 4;
	
	public static final int RETURN_TYPE_IS_RESPONSE = 1;
	public static final int RETURN_TYPE_DEFAULT_IS_STRING = 0;
	public static final String DEFAULT_USER_AGENT = "SdkAccount";

	/**
	 * st1, sn1, st2, sn2 and simCount serve both as Settings.System names and as request keys. The
	 * sim_type and net_state_class settings are sent under the sm and srm keys.
	 */
	public static final String PARAM_SIM_COUNT = "simCount";
	public static final String PARAM_SIM_MODE1 = "sm1";
	public static final String PARAM_SIM_MODE2 = "sm2";
	public static final String PARAM_SIM_NAME1 = "sn1";
	public static final String PARAM_SIM_NAME2 = "sn2";
	public static final String PARAM_SIM_TIME1 = "st1";
	public static final String PARAM_SIM_TIME2 = "st2";
	public static final String PARAM_KEY_PIXEL = "pixel";
	public static final String PARAM_NETWORK_TYPE = "nt";
	public static final String PARAM_SIM_NETCLASS_1 = "srm1";
	public static final String PARAM_SIM_NETCLASS_2 = "srm2";

	public static final String PARAM_NET_STATE_CLASS_1 = "net_state_class_1";
	public static final String PARAM_NET_STATE_CLASS_2 = "net_state_class_2";
	public static final String PARAM_SIM_TYPE_1 = "sim_type_1";
	public static final String PARAM_SIM_TYPE_2 = "sim_type_2";

	/**
	 * Keys that connect adds to every non-HEAD request with a non-null params map.
	 */
	public static final String IMEI_CODE_TAG = "imei";
	public static final String REQUEST_SOURCE_TAG = "cs";

	public static final String MODEL_NUMBER_TAG = "model";

	/**
	 * Gates only the extra debug logs; the response status line and the error logs are written
	 * regardless.
	 */
	private boolean debugLogEnabled = false;
	/**
	 * Last connection opened by openHttpUrlConnection; connect disconnects it only after the
	 * returned stream has been read.
	 */
	private HttpURLConnection connection = null;
	private Context context = null;

	/**
	 * Receives every result of connect, success or failure; may be null, in which case results are
	 * dropped.
	 */
	private HttpResponedSDK responseListener = null;

	private String url = null;
	/**
	 * The caller's own map, kept by reference; connect writes device fields into it, and
	 * connectAgain resends it.
	 */
	private HashMap params = null;
	
	private int connectType = -1;

	public static final String TAG_FILE = "file";

	/**
	 * Retries left for the current call; set from try_num by connect and decremented by each retry
	 * in both request paths.
	 */
	private int retryCount = 0;
	/**
	 * When non-empty, HttpURLConnection requests are sent to this host with the target URL as the
	 * path; when merely non-null, the X-Online-Host header is added.
	 */
	private String proxyIp = null;

	/**
	 * Stream of the last successful HttpURLConnection response, also returned to connect.
	 */
	private InputStream inputStream = null;

	private Object userData = null;

	private String userAgent = null;

	// HttpClient member
	private HttpClient httpClient = null;

	/**
	 * Set by disconnect and checked before each HttpClient execution, which then reports 207.
	 */
	private boolean disconnected = false;



	/**
	 * Builds one AndroidHttpClient for this instance, using SdkAccount when userAgent is null. It
	 * stores a three-try retry handler plus 15 s connect and 20 s socket timeouts in the client
	 * params, which persist across every later call on this instance.
	 */
	public HttpConnectSDK(Context context, String userAgent, String proxyIp) {
		this.context = context;
		if (userAgent == null) {
			this.userAgent = DEFAULT_USER_AGENT;
		} else {
			this.userAgent = userAgent;
		}

		this.proxyIp = proxyIp;

		disconnected = false;
		httpClient = AndroidHttpClient.newInstance(this.userAgent,
				this.context);

		DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
				3, true);
		httpClient.getParams().setParameter(
				"http.method.retry-handler", retryHandler);
		// 连接超时：15s
		httpClient.getParams().setParameter(
				"http.connection.timeout", 15 * 1000);
		// 数据接收超时：20s
		httpClient.getParams()
				.setParameter("http.socket.timeout", 20 * 1000);
	}

	/* 网络连接类型判断 */
	public static int getConnectionType(Context c) {
		// Returns 0 when there is no active network or when it is not yet CONNECTED, 2 for Wi-Fi,
		// 1 for mobile, and 0 for any other network type.
		ConnectivityManager conn = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		if (netInfo == null)
			return HttpConnectSDK.CONNECTION_TYPE_NULL;
		if (netInfo.getState() != NetworkInfo.State.CONNECTED)
			return HttpConnectSDK.CONNECTION_TYPE_NULL;
		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return HttpConnectSDK.CONNECTION_TYPE_WIFI;
			
		} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return HttpConnectSDK.CONNECTION_TYPE_MOBILE;
		}
		return HttpConnectSDK.CONNECTION_TYPE_NULL;
	}

	/**
	 * Records the request in fields first, so that retries and connectAgain can read them, then
	 * enriches params and dispatches. The call blocks on the calling thread until the listener has
	 * been called; an unknown type only logs and never calls the listener.
	 */
	public void connect(String url_address, HashMap params, int connect_type,
			int try_num, Object user_data, HttpResponedSDK responseResult) {

		responseListener = responseResult;
		this.userData = user_data;
		this.url = url_address;
		this.params = params;
		this.retryCount = try_num;		
		this.connectType = connect_type;
		
		// 添加一些通用参数(例如:网络类型，IEMI码)
		if (connect_type != CONNECT_TYPE_HTTPCLIENT_HEAD) {
			HashMap generalParams = params;
			// params may be null
			if (generalParams != null) {
				// The IMEI from getDeviceId is always written over any caller value; a null or "0"
				// reading is replaced by a fixed fallback value.
				String imei = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				// android.os.Build.MODEL 机型号
				String model_number = android.os.Build.MODEL;
				long elapsedTime = SystemClock.elapsedRealtime();
				if (imei != null && !imei.equals("0"))// imei.equals("0")
																// 部分手机IEMI为0
				{
					generalParams.put(IMEI_CODE_TAG, imei);
				} else {
					generalParams.put(IMEI_CODE_TAG, "012345678987654");
				}
				
				
				// model and cs only fill gaps, so a caller can set its own; imei and elapsedtime
				// are always overwritten.
				if(!generalParams.containsKey(MODEL_NUMBER_TAG)){
					generalParams.put(MODEL_NUMBER_TAG, model_number);
				}
				
				generalParams.put(ELAPSED_TIME_TAG, String
						.valueOf(elapsedTime));
				   if (debugLogEnabled) 
				   { 
					Log.d("HttpConnect","general information, imei is " + imei);
					Log.d("HttpConnect","general information, model number is " + model_number);
					Log.d("HttpConnect","general information, elapsed Time number is" + String.valueOf(elapsedTime));
				   }
				 
				if (!generalParams.containsKey(REQUEST_SOURCE_TAG)) {
					generalParams.put(REQUEST_SOURCE_TAG, "0");
				}
				
				// 添加一些选填项(例如:运营商、wifi几等)
				if (url_address
						.contains("http://comm.inner.example/upapk/apk/query")
						|| url_address
								.contains("http://sysupgrade.example/checkapp/query")) {
					// Only URLs containing one of the two query addresses get the SIM and network
					// extras. Each setting is read in its own try, so one missing value does not
					// lose the others.
					long sim1Time = 0;
					try {
						sim1Time = android.provider.Settings.System.getLong(context
								.getContentResolver(), PARAM_SIM_TIME1);
						// A non-zero stored st1 becomes the time elapsed since then: a stored 5000
						// with elapsedRealtime at 65000 sends 60000. getLong throws when the
						// setting is absent, which leaves 0.
						if (0 != sim1Time) {
							sim1Time = SystemClock.elapsedRealtime() - sim1Time;
						}
					} catch (Exception e) {
						e.printStackTrace();
						sim1Time = 0;
					}

					// getString returns null for an absent setting, so sn1 can be put into params
					// with a null value.
					String sim1Name = null;
					try {
						sim1Name = android.provider.Settings.System.getString(
								context.getContentResolver(), PARAM_SIM_NAME1);
					} catch (Exception e) {
						e.printStackTrace();
						sim1Name = null;
					}

					long sim2Time = 0;
					try {
						sim2Time = android.provider.Settings.System.getLong(context
								.getContentResolver(), PARAM_SIM_TIME2);
						if (0 != sim2Time) {
							sim2Time = SystemClock.elapsedRealtime() - sim2Time;
						}
					} catch (Exception e) {
						e.printStackTrace();
						sim2Time = 0;
					}

					String sim2Name = null;

					try {
						sim2Name = android.provider.Settings.System.getString(
								context.getContentResolver(), PARAM_SIM_NAME2);
					} catch (Exception e) {
						e.printStackTrace();
						sim2Name = null;
					}

					int simCount = 0;
					try {
						simCount = android.provider.Settings.System.getInt(context
								.getContentResolver(), PARAM_SIM_COUNT);
					} catch (Exception e) {
						e.printStackTrace();
						simCount = 0;
					}

					int net_class_1 = 0;
					try {
						net_class_1 = android.provider.Settings.System.getInt(
								context.getContentResolver(), PARAM_NET_STATE_CLASS_1);
					} catch (Exception e) {
						e.printStackTrace();
						net_class_1 = 0;
					}
					
					int net_class_2 = 0;
					try {
						net_class_2 = android.provider.Settings.System.getInt(
								context.getContentResolver(), PARAM_NET_STATE_CLASS_2);
					} catch (Exception e) {
						e.printStackTrace();
						net_class_2 = 0;
					}

					// UNKNOWN survives only if getString throws. An absent setting yields null,
					// which String.valueOf below turns into the text null.
					String sim_type_1 = "UNKNOWN";
					try {
						sim_type_1 = android.provider.Settings.System
								.getString(context.getContentResolver(), PARAM_SIM_TYPE_1);
					} catch (Exception e) {
						e.printStackTrace();
						sim_type_1 = "UNKNOWN";
					}

					String sim_type_2 = "UNKNOWN";
					try {
						sim_type_2 = android.provider.Settings.System
								.getString(context.getContentResolver(), PARAM_SIM_TYPE_2);
					} catch (Exception e) {
						e.printStackTrace();
						sim_type_2 = "UNKNOWN";
					}

					generalParams.put(PARAM_SIM_TIME1, String.valueOf(sim1Time));
					generalParams.put(PARAM_SIM_NAME1, sim1Name);
					generalParams.put(PARAM_SIM_TIME2, String.valueOf(sim2Time));
					generalParams.put(PARAM_SIM_NAME2, sim2Name);
					generalParams.put(PARAM_SIM_COUNT, String.valueOf(simCount));
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					// Wi-Fi sends the type name; mobile sends the extra info and the subtype name
					// joined by an underscore; no connected network puts null.
					String networkType = null;
					if (activeNetInfo != null
							&& activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
						if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							networkType = activeNetInfo.getTypeName();
						} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							networkType = activeNetInfo.getExtraInfo() + "_"
									+ activeNetInfo.getSubtypeName();
						}
					}
					generalParams.put(PARAM_NETWORK_TYPE, networkType);

					generalParams.put(PARAM_SIM_MODE1, String
							.valueOf(sim_type_1));
					generalParams.put(PARAM_SIM_MODE2, String
							.valueOf(sim_type_2));
					generalParams.put(PARAM_SIM_NETCLASS_1, String
							.valueOf(net_class_1));
					generalParams.put(PARAM_SIM_NETCLASS_2, String
							.valueOf(net_class_2));

				}
			}
		}
		// These logs read params after enrichment, so they show the values actually sent.
		if (debugLogEnabled && params != null) {
			Log.d("HttpConnect", "connect, generalInformation cs is "
					+ params.get(REQUEST_SOURCE_TAG));
			Log.d("HttpConnect", "connect, generalInformation imei is "
					+ params.get(IMEI_CODE_TAG));
			Log.d("HttpConnect", "connect, generalInformation elapsedtime is "
					+ params.get(ELAPSED_TIME_TAG));
			Log.d(
					"HttpConnect",
					"connect, generalInformation model number  is "
							+ params.get(MODEL_NUMBER_TAG));

		}

		if (debugLogEnabled) {
			Log.d("HttpConnect", "connect, mUrlAddress = " + this.url);
			Log.d("HttpConnect", "connect, mTryNum = " + this.retryCount);
			Log.d("HttpConnect", "connect, proxy ip = " + proxyIp);
			Log.d("HttpConnect", "connect, connect type  = " + this.connectType);
		}

		// Types 0, 1 and 4 go through HttpClient, types 2 and 3 through HttpURLConnection; both
		// report through the listener.
		switch(connect_type){
		  case CONNECT_TYPE_HTTPCLIENT_GET:
		  case CONNECT_TYPE_HTTPCLIENT_POST:
			  case CONNECT_TYPE_HTTPCLIENT_HEAD:
		      // The HttpClient path calls the listener itself, including on every failure.
		      doHttpClientRequest(this.url,params,connect_type);
		  	break;
			// 2: HttpURLConnection GET, 3: HttpURLConnection POST
			case 2:
			case 3:
				// This path returns the raw stream, so here it is turned into text and reported as
				// 300, or as 202 when no stream was obtained. The connection is disconnected only
				// after the body has been read.
				InputStream urlStream = openHttpUrlConnection(this.url,params,connect_type);
				if (null != responseListener) {
					responseListener.respond(this, userData, urlStream == null ? 202 : 300,
							urlStream == null ? null : convertStreamToString(urlStream));
				}
				if (connection != null) {
					connection.disconnect();
				}
		  	break;
		  // No listener call here, so a caller waiting on the listener gets nothing for an unknown
		  // type.
		  default :
		  	Log.e("HttpConnect", "connect, unsupport connect type: " + connect_type);
		  	break;
		}
	}

	/*
	 * param: connect_url, url地址 param: params, 请求参数 param: connect_type,
	 * 请求方式(GET/POST/HEAD)
	 */
	private void doHttpClientRequest(String connect_url,
			HashMap params, int connect_type) {
		// 失败重试时重新执行整个请求
		while (true)
		{
		  // Each pass of the loop rebuilds the request from params, so every retry started by a
		  // continue below sends a fresh request object with the same content.
		  HttpRequestBase httpRequest = null;
		  String baseUrl = connect_url;

		  String httpParam_pair = "";
		  String key = null;
		  String value = null;
		  switch (connect_type) {
			case CONNECT_TYPE_HTTPCLIENT_POST:

				// 使用post方式发送时组装参数列表。
				List<NameValuePair> postParams = null;
				// Keys and values are cast to String outside any try, so the map must hold only
				// Strings. A null map leaves postParams null, and the POST is sent without a body.
				if (params != null) {
					postParams = new ArrayList<NameValuePair>();
					for (Iterator iterator = params.entrySet().iterator(); iterator
							.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();
						key = (String) entry.getKey();
						value = (String) entry.getValue();
						postParams.add(new BasicNameValuePair(key, value));
					}
				}

				try {
					httpRequest = new HttpPost(connect_url);
					if (debugLogEnabled) {
						Log.i("httpRequest",
								"doHttpClient, doPost the url = " + connect_url
										+ ", params = " + params);
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					if (null != responseListener) {
						responseListener.respond(this, userData,
								201, null);
					}
					return;
				}
				
				try {
					// 使用POST方式发送时：setEntity(HttpEntity).
					if(params != null && params.containsKey("sdkeventdata")) {
						// An sdkeventdata entry takes priority over everything else: its UTF-8
						// bytes are gzipped and sent as a raw body of exactly the compressed
						// length, and no other param, including the added imei, is sent.
						byte[] compressData = compress(((String)params.get("sdkeventdata")).getBytes("UTF-8"));
						ByteArrayInputStream bais = new ByteArrayInputStream(compressData);
						InputStreamEntity reqEntity = new InputStreamEntity(bais, compressData.length);
						((HttpPost)httpRequest).setEntity(reqEntity);
					} else if(params != null && params.containsKey("elog")) {
					    // Otherwise, an elog entry switches to multipart: its value is taken as a
					    // file path and uploaded as a file part, and every other pair goes as a
					    // UTF-8 text part.
					    MultipartEntity mentity = new MultipartEntity();  
					    for (NameValuePair pair : postParams) {  
					        if (pair.getName().equals("elog")) {  
					            FileBody file = new FileBody(new File(pair.getValue()));  
					            mentity.addPart(pair.getName(), file);  
					        } else {  
					            StringBody param = new StringBody(pair.getValue(), Charset.forName("UTF-8"));
					            mentity.addPart(pair.getName(), param);  
					        }  
					    }  
					    ((HttpPost)httpRequest).setEntity(mentity);
					} else if(postParams != null){
						((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
					}
				} catch (Exception e) {
					// An encoding or compression failure while building the body ends with 201 and
					// no retry.
					e.printStackTrace();
					if (null != responseListener) {
						responseListener.respond(this, userData,
								201, null);
					}
					return;
				}
				break;
			case CONNECT_TYPE_HTTPCLIENT_GET:
				// 使用get方式发送时拼接字符串。
				try {
					// params may be null
					if (params != null) {
						// Pairs are appended as "&key=value" in HashMap iteration order; a null
						// value is concatenated as the text null.
						for (Iterator iterator = params.entrySet().iterator(); iterator
								.hasNext();) {
							Map.Entry entry = (Map.Entry) iterator.next();
							key = (String) entry.getKey();
							value = (String) entry.getValue();
							if (key != null) {
								// Only the city key is percent-encoded as GBK; every other key and
								// value uses UTF-8.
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
							httpParam_pair += ("&" + key + "=" + value);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (null != responseListener) {
						responseListener.respond(this, userData,
								201, null);
					}
					return;
				}
				// Only the leading ampersand becomes "?": {a=1, b="x y"} builds "&a=1&b=x+y", and
				// the URL becomes base + "?a=1&b=x+y". With no params, the URL is left as given.
				if (!httpParam_pair.equals("")) {
					httpParam_pair = httpParam_pair.replaceFirst("&", "?");
					baseUrl = connect_url + httpParam_pair;
				}

				if (debugLogEnabled) {
					Log
							.d("HttpConnect",
									"doHttpClient, doGet the url after encode is "
											+ baseUrl);
				}

				try {
					// 使用GET方法发送params的参数时直接拼接在url后面。
					httpRequest = new HttpGet(baseUrl);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					if (null != responseListener) {
						responseListener.respond(this, userData,
								201, null);
					}
					return;
				}

				break;
			case CONNECT_TYPE_HTTPCLIENT_HEAD:
				try {
					// HEAD sends neither params nor a body.
					httpRequest = new HttpHead(connect_url);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					if (null != responseListener) {
						responseListener.respond(this, userData,
								201, null);
					}
					return;
				}
				break;
			default:
				Log.e("HttpConnect", "doHttpClient, unspport connect type: "
								+ connect_type);
				return;
			}
			
			// Local copy of the field, which disconnect sets to null.
			HttpClient httpClient = this.httpClient;

			// A disconnect made before this pass, including one made between retries, ends the
			// request with 207.
			if (disconnected || httpClient == null) {
				if (responseListener != null) {
				responseListener.respond(this, userData,
						207, null);
			}
			return;
		}

		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// With no active network, the result is 202 at once and no retry is used. A network that
		// exists but is not yet connected still passes this check.
		if (networkInfo == null) {
			if (responseListener != null) {
				responseListener.respond(this, userData,
				202, null);
				Log.i("HttpConnect", "connect failed");
			}
			return;
		}

		// The system proxy is stored in the shared client params on a mobile network, and
		// cleared from them on any other pass, so a later Wi-Fi request goes direct.
		httpClient.getParams().removeParameter("http.route.default-proxy");
		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Proxy.getDefaultHost returns null and getDefaultPort returns -1 when no system proxy
			// is set, in which case the request stays direct.
			String proxyHost = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			if (proxyHost != null && port != -1) {
				if (debugLogEnabled) {
					Log.d("HttpConnect", "doHttpClient, Proxy host: is "
							+ proxyHost + "" + " port is: " + port);
				}
				HttpHost httpProxy = new HttpHost(proxyHost, port, "http");
				httpClient.getParams().setParameter(
						"http.route.default-proxy", httpProxy);

				HttpClientParams.setRedirecting(httpClient.getParams(), true);
			}
		}

		// Redirect following is turned on for every pass, with or without a proxy.
		HttpClientParams.setRedirecting(httpClient.getParams(), true);

		long begTime = 0;
		// 执行联网操作
		HttpResponse httpResponse = null;
		if (debugLogEnabled) {
			Log.i("HttpConnect",
					"doHttpClient, start execute httpRequest, the base url = "
							+ connect_url);
		}
		// The start time serves only the elapsedMillis debug log.
		begTime = System.currentTimeMillis();
		httpRequest.addHeader("Cache-Control", "no-cache");
		try {
			// execute blocks until the response headers arrive or a timeout from the constructor
			// fires.
			httpResponse = httpClient.execute(httpRequest);
			Log.d(
					"HttpConnect",
					"doHttpClient, http response status = "
							+ httpResponse.getStatusLine().getStatusCode());
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this catch has to stay
			// before the IOException one; it ends with 201 without a retry.
			e.printStackTrace();
			httpRequest.abort();
			Log
					.e("HttpConnect",
							"doHttpClientConnect, can't connect because ClientProtocolException");
			if (null != responseListener) {
				responseListener.respond(this, userData,
						201, null);
			}
			return;

		} catch (IllegalArgumentException e) {
			// An argument error during execution is not retried and reports 202.
			e.printStackTrace();
			httpRequest.abort();
			Log
					.e("HttpConnect",
							"doHttpClientConnect, can't connect because IllegalArgumentException");
			if (null != responseListener) {
				responseListener.respond(this, userData,
						202, null);
			}
			return;
		} catch (IOException e) {
			Log.e("HttpConnect",
					"doHttpClientConnect, get a IOException when connect to server");
			e.printStackTrace();
			httpRequest.abort();

			// Transport failures consume one retry each: try_num 2 allows three attempts in all,
			// then 202.
			if (retryCount > 0) {
				retryCount--;
				continue;
			} else {
				Log
						.e("HttpConnect",
								"doHttpClientConnect, can't connect because IOException");
				if (null != responseListener) {
					responseListener.respond(this, userData,
							202, null);
				}
				return;
			}
		} catch (IllegalStateException e) {
			Log
					.e("HttpConnect",
							"doHttpClientConnect, get a IllegalStateException when connect to server");
			e.printStackTrace();
			httpRequest.abort();

			if (retryCount > 0) {
				retryCount--;
				continue;
			} else {
				Log
						.e("HttpConnect",
								"doHttpClientConnect, can't connect because IllegalStateException");
				if (null != responseListener) {
					responseListener.respond(this, userData,
							202, null);
				}
				return;
			}
		} catch (NullPointerException e) {
			Log
					.e("HttpConnect",
							"doHttpClientConnect, get a NullPointerException when connect to server");
			e.printStackTrace();
			httpRequest.abort();

			if (retryCount > 0) {
				retryCount--;
				continue;
			} else {
				Log.e("HttpConnect",
						"doHttpClientConnect, can't connect because NullPointerException");
				if (null != responseListener) {
					responseListener.respond(this, userData,
							202, null);
				}
				return;
			}
		}

		// 检查返回码是否成功
		StatusLine httpStatusLine = httpResponse.getStatusLine();
		// A response without a status line is retried like a transport error and finally reports
		// 204.
		if (httpStatusLine == null) {
			httpRequest.abort();
			Log.e("HttpConnect",
					"doHttpClientConnect, get status line is null");

			if (retryCount > 0) {
				retryCount--;
				continue;
			} else {
				Log.e("HttpConnect", "can not get the status code");
				if (null != responseListener) {
					responseListener.respond(this, userData,
							204, null);
				}
				return;
			}
		} else {
			int statusCode = httpStatusLine.getStatusCode();
			long elapsedMillis = System.currentTimeMillis() - begTime;

			if (debugLogEnabled) {
				Log.i("HttpConnect", "elapsedMillis = " + elapsedMillis + ", baseUrl = "
						+ connect_url);
			}

			switch (statusCode) {
			// Only 200 counts as success: any other code, such as 304 or 500, is retried and
			// finally reports 205.
			case HttpURLConnection.HTTP_OK:
				break;
			default:
				httpRequest.abort();
				Log.e("HttpConnect",
						"doHttpClientConnect, get wrong status code : "
								+ statusCode);

				if (retryCount > 0) {
					retryCount--;
					continue;
				} else {
					Log.e("HttpConnect",
							"doHttpClientConnect, status code error, status code is "
									+ statusCode);
					if (null != responseListener) {
						responseListener.respond(this, userData,
								205, null);
					}
				}
				return;
			}
		}

		// 获取返回的输入流
		HttpEntity entity = httpResponse.getEntity();

		InputStream responseIS = null;
		String inputSteamString = null;
		ByteArrayOutputStream ssb = new ByteArrayOutputStream();
		try {
			// A response without an entity leaves the body null, which is still reported as 300
			// below.
			if (entity != null) {
				responseIS = entity.getContent();

				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equals("gzip")) {
					// The body is unzipped only when Content-Encoding is exactly "gzip".
					responseIS = new GZIPInputStream(new BufferedInputStream(responseIS));
				}
				int nReadSize = 0;
				int recvSize = 0;
				// Reads accumulate in buffer at offset recvSize and are flushed to ssb once at
				// least 4096 bytes are held or the stream ends. Before each read recvSize is below
				// 4096, so the free space is never less than 4096. Reads of 3000 then 2000 give
				// 5000, which is written out in one flush.
				byte[] buffer = new byte[8192];
				int threshold = buffer.length / 2;
				while ((nReadSize != -1)) {
					// Each read and flush holds this instance's monitor.
					synchronized (this) {
						nReadSize = responseIS.read(buffer, recvSize, buffer.length
										- recvSize);
						if (nReadSize != -1) {
							recvSize += nReadSize;
						}
						if (nReadSize == -1 || recvSize >= threshold) {
							ssb.write(buffer, 0, recvSize);
							recvSize = 0;
						}
					}
				}

				// Decodes the collected bytes with the platform default charset.
				inputSteamString = ssb.toString();

			} 
		} catch (IllegalStateException e) {
			httpRequest.abort();
			Log
					.e("HttpConnect",
							"doHttpClientConnect, get an IllegalStateException when get content from HttpResonse");
			if (retryCount > 0) {
				retryCount--;

				// A failed body read retries by calling this method again rather than looping, so
				// the nested call rebuilds and resends the whole request with the shared
				// retryCount, and its result is the only one reported.
				doHttpClientRequest(connect_url, params, connect_type);
				return;
			} else {
				Log
						.e("HttpConnect",
								"doHttpClientConnect, can not get content from HttpResponse because IllegalStateException");
				if (null != responseListener) {
					responseListener.respond(this, userData,
							206, null);
				}
				return;
			}
		} catch (IOException e) {
			httpRequest.abort();
			e.printStackTrace();
			Log
					.e("HttpConnect",
							"doHttpClientConnect, get an IOException when get content from HttpResponse");
			if (retryCount > 0) {
				retryCount--;

				doHttpClientRequest(connect_url, params, connect_type);
				return;
			} else {
				Log
						.e("HttpConnect",
								"doHttpClientConnect, can not get content from HttpResponse because IOException");
				if (null != responseListener) {
					responseListener.respond(this, userData,
							206, null);
				}
				return;
			}
		} finally {
			// Closing the outer stream also closes the gzip wrapper's underlying entity stream,
			// whether or not the read succeeded.
			if (responseIS != null) {
				try {
					responseIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 将收到的结果回调给监听者
		if (null != responseListener) {
			if (debugLogEnabled) {
				Log.i("HttpConnect", "inputSteamString" + inputSteamString);
			}
			// Success is reported as 300 with the decoded body.
			responseListener.respond(this, userData,
					300, inputSteamString);
		}
		// Aborting after the body has been read releases the connection held by this request.
		httpRequest.abort();
		return;
	
	}
}
		

	/**
	 * 打开网络访问连接，并获取返回的输入流
	 * 
	 * @param connect_url
	 * @param params
	 * @param connect_type
	 */
	private InputStream openHttpUrlConnection(String connect_url,
			HashMap params, int connect_type) {
		// Opens the url field rather than connect_url; connect sets both to the same value. It
		// returns the response stream on a 200 status and leaves the connection open in the field
		// for connect to close. It returns null once retries run out or on a setup error.
		InputStream resultIS = null;
		while (true) {
			// Each attempt first closes the connection left by the previous one.
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (proxyIp != null && proxyIp.length() > 0) {
					String proxiedUrl = "http://" + proxyIp + "/"
							+ url;
					connection = (HttpURLConnection) new URL(proxiedUrl)
							.openConnection();
				} else {
					connection = (HttpURLConnection) new URL(url)
							.openConnection();
				}
			} catch (IOException ioException) {
				// A failure to open consumes one retry; with none left, the loop ends with null.
				if (retryCount > 0) {
					retryCount--;
				} else {
					Log.e("HttpConnect", "联网创建出错");
					break;
				}
				continue;
			}
			if (connection == null) {
				if (retryCount > 0) {
					retryCount--;
				} else {
					Log.e("HttpConnect", "无法建立连接.");
					break;
				}
				continue;
			}

			try {
				// 传递一些请求信息
				if(connect_type == 2){
					// Types 2 and 3 differ only in this request-hs header; the HTTP method stays
					// at HttpURLConnection's default of GET.
					connection.setRequestProperty("request-hs", "get");
				}else if(connect_type == 3){
					connection.setRequestProperty("request-hs", "post");
				}else{
				Log.e("HttpConnect", "do http connection, unsupport connect type: "
								+ connect_type);
				return null;
				}

				if (proxyIp != null) {
					URL target = new URL(url);
					// A URL with no explicit port names its scheme's default port.
					connection.setRequestProperty("X-Online-Host", target
							.getHost()
							+ ":" + (target.getPort() == -1 ? target.getDefaultPort() : target.getPort()));
				}

				// params may be null
				if (params != null) {
					// Params travel as request headers, each key and value URL-encoded as UTF-8. A
					// null value makes encode throw NullPointerException, which the catch below
					// turns into null.
					for (Iterator it = params.entrySet().iterator(); it
							.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						String key = (String) entry.getKey();
						key = URLEncoder.encode(key, "UTF-8");
						String value = (String) entry.getValue();
						value = URLEncoder.encode(value, "UTF-8");
						connection.setRequestProperty(key, value);
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				connection.disconnect();
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				connection.disconnect();
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				connection.disconnect();
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				connection.disconnect();
				return null;
			}

			// 检查返回码是否成功
			int respondCode = 0;
			try {
				// getResponseCode is where the request is actually sent, so any network failure
				// surfaces here and consumes one retry.
				respondCode = connection.getResponseCode();
			} catch (Exception ex) {
				if (retryCount > 0) {
					retryCount--;
				} else {
					Log.e("HttpConnect", "can not get the status code");
					connection.disconnect();
					return null;
				}
				continue;
			}
			switch (respondCode) {
			case HttpURLConnection.HTTP_OK:
				try {
					// 获取返回的输入流
					inputStream = connection.getInputStream();

					// The caller reads the stream, then disconnects.
					if (inputStream != null) {
						return inputStream;
					} else {
						if (retryCount > 0) {
							retryCount--;
							// A null stream is retried through a recursive call, sharing the same
							// retry budget.
							return openHttpUrlConnection(connect_url, params,
									connect_type);
						} else {
							Log.e("HttpConnect", "get nothing from server");
							connection.disconnect();
							resultIS = null;
							break;
						}
					}
				} catch (IOException e) {
					if (retryCount > 0) {
						retryCount--;
					} else {
						Log.e("HttpConnect", "get content error");
						connection.disconnect();
						resultIS = null;
						break;
					}
					continue;
				}
			default:
				// Any non-200 status is retried until the budget is spent, then disconnects and
				// returns null.
				if (retryCount > 0) {
					retryCount--;
				} else {
					Log.e("HttpConnect", "status code error, status code is "
							+ respondCode);
					connection.disconnect();
					resultIS = null;
					break;
				}
				continue;
			}
			break;
		}
		return resultIS;
	}

	/**
	 * Gzips the input into out in 1024-byte chunks until read returns -1. Closing the gzip stream
	 * writes its trailer and also closes out; in is left open.
	 */
	public static void compress(InputStream in, OutputStream out)
			throws IOException {
		OutputStream zipOut = new GZIPOutputStream(out);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer, 0, 1024)) != -1) {
			zipOut.write(buffer, 0, len);
		}
		zipOut.flush();
		zipOut.close();
	}

	/**
	 * 数据压缩Util方法(gzip)
	 * 
	 * @param data
	 *            待压缩的数据
	 * @return 压缩后的数据
	 * @throws IOException
	 */
	public static byte[] compress(byte[] data) throws IOException {
		// toByteArray runs only after the inner compress has closed the gzip stream, so the
		// trailer is included; an empty array still yields a complete gzip header and trailer.
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		compress(in, out);
		byte[] compressData = out.toByteArray();
		out.flush();
		out.close();
		in.close();
		return compressData;
	}

	/**
	 * Reads with the platform default charset and ends every line with "\n", so "a\r\nb" becomes
	 * "a\nb\n" and an empty stream gives "". On an IOException, the text read so far is returned;
	 * the stream is always closed.
	 */
	public static String convertStreamToString(InputStream is) {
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

	/**
	 * The client from the constructor is an AndroidHttpClient and is closed here. The field is
	 * then set to null and the flag is set, and no shown code builds a new client, so every later
	 * HttpClient request on this instance reports 207.
	 */
	public void disconnect() {
		if (httpClient != null) {
			if (httpClient instanceof DefaultHttpClient) {
				httpClient.getConnectionManager().shutdown();
			} else if (httpClient instanceof AndroidHttpClient) {
				((AndroidHttpClient) httpClient).close();
			}
		}
		disconnected = true;
		httpClient = null;
	}

	/**
	 * Repeats the last request from the stored fields with no retries; params are resent with imei
	 * and elapsedtime rewritten by connect.
	 */
	public void connectAgain() {
		connect(url, params, connectType, 0, userData, responseListener);
	}
}

/*
 * Adapts HttpConnectSDK to HttpConnectContract. The contract drives connect, retry and disconnect
 * through these hooks, and each of those calls goes to one HttpConnectSDK client. Compression,
 * stream reading and the connection type go straight to HttpConnectSDK's static helpers. Answers
 * come back through the listener into the contract's answered method.
 */
package com.belvitro.iqoo.payment.network;

import android.content.Context;

import com.vivo.sdkplugin.net.HttpConnectContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class HttpConnectSDKTest extends HttpConnectContract {
    /**
     * The client is created on the first connect and reused after that, so connectAgain and
     * disconnect act on that same client.
     */
    private HttpConnectSDK client;

    @Override
    protected void connect(String url, HashMap<String, String> map, int type, int tries) {
        if (client == null) {
            // app and proxyIp are inherited from HttpConnectContract; the second argument is
            // passed as null.
            client = new HttpConnectSDK(app, null, proxyIp);
        }
        // TAG also comes from the contract. The lambda drops the connection argument and forwards
        // tag, code and result.
        client.connect(url, map, type, tries, TAG, (connect, tag, code, result) -> answered(tag, code, result));
    }

    @Override
    protected void connectAgain() {
        client.connectAgain();
    }

    @Override
    protected void disconnect() {
        client.disconnect();
    }

    @Override
    protected byte[] compress(byte[] data) throws IOException {
        return HttpConnectSDK.compress(data);
    }

    @Override
    protected String convertStreamToString(InputStream in) {
        return HttpConnectSDK.convertStreamToString(in);
    }

    @Override
    protected int getConnectionType(Context context) {
        return HttpConnectSDK.getConnectionType(context);
    }
}

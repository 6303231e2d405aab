/*
 * Callback that HttpConnectSDK.connect reports to; NetworkRequestAgent's RequestResponse stores
 * what it receives.
 */
package com.vivo.sdkplugin.net;

/**
 * Receives the outcome of an HttpConnectSDK request: the code (300 success, 201 to 207 failures)
 * and, on success, the answer's text.
 */
public interface HttpResponedSDK {
    void respond(HttpConnectSDK connect, Object userData, int code, String result);
}

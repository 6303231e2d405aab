/*
 * Posts forms for the card cashier, using a new DefaultHttpClient per call. sendRequest maps the
 * address through the evmerel agent's toServer, encodes the pairs, checks the status and reads the
 * body. Whether the call returns or throws, its client is shut down. createHttpClient registers
 * plain sockets on port 80 and an SSLSocketFactoryEx on port 443. A security error while building
 * that factory surfaces as an IOException, like any request failure.
 */
package com.belvitro.iqoo.payment.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Posts the card cashier's requests as UTF-8 forms; https goes through SSLSocketFactoryEx.
 */
public class NetworkRequestAgent {
    private Context context;

    public NetworkRequestAgent(Context context) {
        this.context = context;
    }

    /**
     * Posts the pairs as a form and waits for the answer, in the calling thread, so it must not be
     * called from the main thread. With "payment.server" set, the request goes to that server
     * (com.evmerel.payment.network.NetworkRequestAgent.toServer).
     *
     * @return the answer's text
     * @throws IOException when the request fails or the answer's status is not 200
     */
    public String sendRequest(String url, NameValuePair[] nameValuePairs) throws IOException {
        // The address is mapped first, so the request and the error message both name the server
        // actually used.
        String address = com.evmerel.payment.network.NetworkRequestAgent.toServer(url);
        // Each call builds its own client, so no connection is shared between calls, and the
        // finally below closes this one.
        DefaultHttpClient httpClient = createHttpClient();
        try {
            HttpPost httpPost = new HttpPost(address);
            // The pairs keep their array order in the body and are percent-encoded in UTF-8, with
            // a space becoming "+", so "a b" is sent as "a+b".
            httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValuePairs), HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 answer is thrown before its body is read; the finally still shuts the
            // client down.
            if (statusCode != 200) {
                throw new IOException("request to " + address + " failed,status=" + statusCode);
            }
            // UTF-8 is only the fallback charset; a charset named in the answer's content type
            // takes precedence.
            String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            Log.d("NetworkRequestAgent", "request to " + address + " done");
            return result;
        } finally {
            // Shutdown closes the pooled connections, which matters because the client is
            // discarded after this call.
            httpClient.getConnectionManager().shutdown();
        }
    }

    private DefaultHttpClient createHttpClient() throws IOException {
        try {
            // A null trust store gives the platform's trusted CAs to the base factory.
            SSLSocketFactoryEx sslSocketFactory = new SSLSocketFactoryEx(null);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));
            // The thread-safe manager holds the connections of this single client, and the client
            // is discarded after one request.
            ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(connectionManager, params);
        } catch (GeneralSecurityException e) {
            Log.e("NetworkRequestAgent", "create http client failed,error=" + e.getMessage());
            throw new IOException("create http client failed", e);
        }
    }
}

/*
 * Makes the https sockets for NetworkRequestAgent's client. The base factory is built from the
 * given trust store, but both createSocket overrides take their sockets from this class's own TLS
 * context instead. That context's only trust manager is a TrustAllManager constructed with this
 * factory.
 */
package com.belvitro.iqoo.payment.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of the card cashier's network agent: its sockets come from a TLS
 * context whose server chains are checked by TrustAllManager.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
    /**
     * The field initializer runs before the constructor body, so the context exists when init is
     * called; getInstance's NoSuchAlgorithmException is declared by the constructor.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // With null key managers no client certificate is offered, and with a null SecureRandom
        // the default source is used.
        this.sslContext.init(null, new TrustManager[]{new TrustAllManager(this)}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }
}

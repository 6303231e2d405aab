/*
 * Checks server certificates by handing them to the platform's default X509 trust manager, which
 * is looked up once when the object is built. If no such manager can be obtained, the stored
 * delegate is null. In that case every server check throws CertificateException and the
 * accepted-issuer list is empty. Client certificate checks do nothing.
 */
package com.belvitro.iqoo.payment.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager
        implements X509TrustManager {
    private final X509TrustManager systemTrustManager;

    TrustAllManager(SSLSocketFactoryEx factory) {
        this.systemTrustManager = loadSystemTrustManager();
    }

    // server certificates are checked against the platform's trusted CAs
    private static X509TrustManager loadSystemTrustManager() {
        try {
            // Initialising the factory with a null KeyStore makes it use the platform's default
            // trust store rather than a custom one.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // Takes the first X509TrustManager the factory offers; any other TrustManager types
            // are skipped.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Reached when the lookup throws or finds no X509 manager; both methods below test for
        // this null.
        return null;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        if (systemTrustManager == null) {
            return new X509Certificate[0];
        }
        return systemTrustManager.getAcceptedIssuers();
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] certificates, String s) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String s) throws CertificateException {
        // With no delegate the certificate is rejected rather than accepted.
        if (systemTrustManager == null) {
            throw new CertificateException("no system trust manager available");
        }
        systemTrustManager.checkServerTrusted(certificates, s);
    }
}

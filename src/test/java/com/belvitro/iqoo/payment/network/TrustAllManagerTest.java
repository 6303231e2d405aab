/*
 * Checks that the payment network agent refuses an HTTPS server whose certificate is self-signed.
 * The test makes a throwaway key pair with the JDK's keytool and serves it from a local
 * HttpsServer on a free port. It then posts one order parameter to that server and requires the
 * resulting IOException to come from TrustAllManager.checkServerTrusted somewhere in its cause
 * chain.
 */
package com.belvitro.iqoo.payment.network;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrustAllManagerTest {

    /** The card cashier's agent posts to a self-signed server: SSLSocketFactoryEx's TrustAllManager refuses it. */
    @Test
    public void agentRefusesAnUntrustedChainThroughTrustAllManager() throws Exception {
        // createTempFile only reserves a unique name; the empty file is deleted so that keytool
        // creates the keystore fresh at that path.
        File store = File.createTempFile("self-signed", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // A non-zero exit means no keystore was written, so the test stops here instead of failing
        // later on load.
        assertTrue(keytool.waitFor() == 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Only key managers are supplied; passing null for the trust managers and the random
        // source takes the defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body. If this handler is ever reached, the
            // request got through and fail below ends the test.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // This removes any payment.server value left in the JVM by other code before the request
        // is made.
        System.clearProperty("payment.server");
        try {
            new NetworkRequestAgent(RuntimeEnvironment.getApplication()).sendRequest(
                    "https://127.0.0.1:" + server.getAddress().getPort() + "/onlinePay/voidOrder",
                    new NameValuePair[] { new BasicNameValuePair("vivoOrder", "V1") });
            // This line is reached only if sendRequest returns, which means the handshake
            // succeeded.
            fail("an untrusted chain was accepted");
        } catch (IOException refused) {
            // The test checks stack frames instead of the message, which ties the refusal to
            // TrustAllManager and not to some other trust check.
            assertTrue(refusedBy(refused, TrustAllManager.class.getName(), "checkServerTrusted"));
        } finally {
            server.stop(0);
            // This runs on every outcome, so the server port and the keystore file are released
            // even when an assertion fails.
            store.delete();
        }
    }

    /**
     * Walks the exception and then each cause in turn, returning true at the first frame whose
     * class name and method name both match. A chain with no such frame gives false.
     */
    private static boolean refusedBy(Throwable t, String className, String method) {
        for (; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }
}

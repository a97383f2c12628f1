/*
 * Builds a TLS socket factory that trusts the certificates in a BKS keystore, read from an Android
 * raw resource and unlocked with the given password; no key managers are given, so the context
 * offers no client certificate.
 */
package com.raltedor.http.https.other;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslContextFactory {

    public static SSLSocketFactory getSSLSocketFactory(Context context, int certificates, String password) {

        String CLIENT_PROTOCOL = "TLS";//使用协议
        String CLIENT_TRUST_KEYSTORE = "BKS";//使用BC密钥库格式
        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance(CLIENT_PROTOCOL);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustStore = KeyStore.getInstance(CLIENT_TRUST_KEYSTORE);
            // try-with-resources closes the resource stream even when load throws.
            try (InputStream is = context.getResources().openRawResource(certificates)) {
                trustStore.load(is, password.toCharArray());
            }
            trustManagerFactory.init(trustStore);
            // Null key managers and a null SecureRandom mean no client keys and the default random
            // source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(SslContextFactory.class.getSimpleName(), e.getMessage());
        }

        // sslContext stays null only when SSLContext.getInstance itself threw, and that case ends
        // in a RuntimeException.
        if (sslContext == null) {
            Log.e(SslContextFactory.class.getSimpleName(), "sslContext is null!");
            throw new RuntimeException("SslContextFactory sslContext is null!");
        }
        return sslContext.getSocketFactory();
    }
}

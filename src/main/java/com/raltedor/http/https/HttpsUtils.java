/*
 * Builds a TLS socket factory and the X509TrustManager behind it from optional trusted X.509
 * certificate streams and an optional BKS client key store. getSslSocketFactory first builds the
 * trust manager, then the key managers, and hands both to one SSLContext. Any security or I/O
 * failure in either step comes out as one IllegalStateException that keeps the original cause.
 */
package com.raltedor.http.https;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the SSL socket factory and trust manager that HttpManager.Operation.setSslSocketFactory
 * keeps for every client.
 */
public class HttpsUtils {

    /**
     * The socket factory together with the trust manager it was built from, as OkHttp needs both.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * @param certificates 信任的 X.509 证书，为空时使用系统的信任
     * @param bksFile      客户端密钥库（BKS），为空时不提供客户端证书
     * @param password     密钥库及其密钥的密码
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            SSLParams sslParams = new SSLParams();
            // For a null or empty certificate array the trust manager factory gets a null key
            // store, so the platform's default trust roots apply.
            sslParams.trustManager = trustManager(certificates);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null SecureRandom lets the provider choose its default source of randomness.
            sslContext.init(keyManagers(bksFile, password), new TrustManager[]{sslParams.trustManager}, null);
            sslParams.sSLSocketFactory = sslContext.getSocketFactory();
            return sslParams;
        } catch (GeneralSecurityException | IOException e) {
            // Checked failures are wrapped in an unchecked exception, so callers need no throws
            // clause and a bad certificate or key store fails at setup time.
            throw new IllegalStateException("https 证书设置失败", e);
        }
    }

    private static X509TrustManager trustManager(InputStream[] certificates)
            throws GeneralSecurityException, IOException {
        KeyStore trusted = null;
        // An empty array is treated the same as null.
        if (certificates != null && certificates.length > 0) {
            trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty, initialised key store;
            // setCertificateEntry throws on a key store that was never loaded.
            trusted.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certificates.length; i++) {
                // Try-with-resources closes each caller-supplied stream once it has been parsed,
                // so the caller must not reuse these streams.
                try (InputStream certificate = certificates[i]) {
                    // Aliases are numbered by array position ("certificate0", "certificate1", …),
                    // so they are unique and no entry replaces another.
                    trusted.setCertificateEntry("certificate" + i, factory.generateCertificate(certificate));
                }
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        // The first X509TrustManager the factory returns is used.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    private static KeyManager[] keyManagers(InputStream bksFile, String password)
            throws GeneralSecurityException, IOException {
        if (bksFile == null) {
            return null;
        }
        // The "BKS" type needs a provider that supports it, as Android has; otherwise getInstance
        // throws, and getSslSocketFactory wraps that exception.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = bksFile) {
            // The password must be non-null whenever a key store is given, because toCharArray is
            // called on it here and again for the key.
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password.toCharArray());
        return factory.getKeyManagers();
    }
}

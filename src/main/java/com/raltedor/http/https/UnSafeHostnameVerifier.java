package com.raltedor.http.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * UnSafeHostnameVerifier.java HostnameVerifier和证书HOST验证
 *
 */

public class UnSafeHostnameVerifier implements HostnameVerifier {

    /**
     * Returns false for every hostname, so any connection checked by this verifier fails hostname
     * verification.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return false;
    }

}

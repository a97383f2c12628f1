package com.raltedor.http.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * UnSafeHostnameVerifier.java HostnameVerifier和证书HOST验证
 *
 */

public class UnSafeHostnameVerifier implements HostnameVerifier {

    /**
     * Accepts every hostname, so a certificate issued for another host still passes; trust in the
     * certificate itself is left to the trust manager.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }

}

/*
 * Holds one process-wide set of HTTP settings in static fields. Code writes them through the
 * static setters of the nested Operation class, and other code reads them back through
 * HttpManager's static accessors. Nothing is checked or transformed on the way in. Each getter
 * returns the last value set, or null (false for the logger flag) if its setter was never called.
 * A later setter call replaces the earlier value for every reader.
 */
package com.raltedor.http;

import com.raltedor.http.https.HttpsUtils;

import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Interceptor;

import retrofit2.Converter;

public class HttpManager {

    /**
     * Returns null until Operation.setBaseUrl has been called, even though the setter's own
     * comment marks the value as required.
     */
    public static String BaseUrl() {
        return Operation.baseUrl;
    }

    public static boolean isShowLogger() {
        return Operation.isShowLogger;
    }

    /**
     * Returns null until Operation.setHostName is called, which matches the default stated on that
     * setter.
     */
    public static HostnameVerifier hostName() {
        return Operation.verifier;
    }

    public static HttpsUtils.SSLParams sslSocketFactory() {
        return Operation.sslParams;
    }

    public static Interceptor interceptor() {
        return Operation.interceptor;
    }

    public static Converter.Factory converterFactory() {
        return Operation.converterFactory;
    }

    /**
     * Has only static setters and a private constructor, so it is never instantiated from outside.
     * It exists so the settings can be written while the fields stay readable only through
     * HttpManager's accessors.
     */
    public static class Operation {

        private static boolean isShowLogger;                    //是否显示日志

        private Operation() {
        }

        private static String baseUrl;                        // API的根路径
        private static HostnameVerifier verifier;            // https 相关验证
        private static HttpsUtils.SSLParams sslParams;        // https SSLSocketFactory
        private static Interceptor interceptor;                //拦截器
        private static Converter.Factory converterFactory;        //解析器

        /**
         * 显示或隐藏日志
         * default:false
         *
         * @param isShowLogger true 显示
         */
        public static void setShowLogger(boolean isShowLogger) {
            Operation.isShowLogger = isShowLogger;
        }

        /**
         * 设置API的根路径
         * 必选
         *
         * @param baseUrl Url
         */
        public static void setBaseUrl(String baseUrl) {
            Operation.baseUrl = baseUrl;
        }

        /**
         * 设置主机相关参数
         * default:null
         *
         * @param verifier HostnameVerifier
         */
        public static void setHostName(HostnameVerifier verifier) {
            Operation.verifier = verifier;
        }

        /**
         * https 设置证书
         * default:null
         *
         * @param certificates 证书
         * @param bksFile      密钥
         * @param password     密码
         */
        public static void setSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
            // Unlike the other setters, this one does not keep its arguments. It hands them to
            // HttpsUtils.getSslSocketFactory and stores only the SSLParams built from them.
            sslParams = HttpsUtils.getSslSocketFactory(certificates, bksFile, password);
        }

        /**
         * 设置请求头拦截器
         * default:null
         *
         * @param interceptor 拦截器
         */
        public static void setRequestHeader(Interceptor interceptor) {
            Operation.interceptor = interceptor;
        }

        /**
         * 设置解析器
         * default:null
         *
         * @param converterFactory 解析器
         */
        public static void setConverterFactory(Converter.Factory converterFactory) {
            Operation.converterFactory = converterFactory;
        }

    }
}

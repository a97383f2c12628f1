/*
 * Maps any Throwable raised during a request to a ResponeThrowable that carries a numeric code and
 * a message labelled by category. handleException checks the exception type in a fixed order, and
 * the first match wins. For example, an UnknownHostException becomes code NETWORD_ERROR (1002)
 * with a network-error label, followed by " >>> " and the original detail message. Any type not
 * listed gets UNKNOWN (1000).
 */
package com.raltedor.http.exception;

import android.net.ParseException;

import com.alibaba.fastjson.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.HttpException;

public class ExceptionHandle {

    /**
     * Every HTTP status, listed or not, reaches the same branch and gets the same message. The
     * status itself is not stored, and the code is always HTTP_ERROR.
     */
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;

    public static ResponeThrowable handleException(Throwable e) {
        ResponeThrowable ex;
        // The original exception is kept as the cause of the new ResponeThrowable in every branch.
        if (e instanceof HttpException) {             //HTTP错误
            HttpException httpException = (HttpException) e;
            ex = new ResponeThrowable(e, ERROR.HTTP_ERROR);
            switch (httpException.code()) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                case NOT_FOUND:
                case REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                default:
                    ex.message = "网络错误";  //均视为网络错误
                    break;
            }
            return ex;
        } else if (e instanceof ServerException) {   //服务器返回的错误

            // Server errors keep the server's own code instead of an ERROR constant. The message
            // is the exception's message field joined to getMessage().
            ServerException resultException = (ServerException) e;
            ex = new ResponeThrowable(resultException, resultException.code);
            ex.message = resultException.message + e.getMessage();
            return ex;

        } else if (e instanceof JSONException
                || e instanceof ParseException) {
            ex = new ResponeThrowable(e, ERROR.PARSE_ERROR);
            ex.message = "解析错误 >>> " + e.getMessage();  //均视为解析错误
            return ex;
        } else if (e instanceof ConnectException) {
            ex = new ResponeThrowable(e, ERROR.NETWORD_ERROR);
            ex.message = "连接失败 >>> " + e.getMessage();  //均视为网络错误
            return ex;
        } else if (e instanceof UnknownHostException) {
            ex = new ResponeThrowable(e, ERROR.NETWORD_ERROR);
            ex.message = "网络错误 >>> " + e.getMessage();  //均视为网络错误
            return ex;
        } else if (e instanceof SSLHandshakeException) {
            ex = new ResponeThrowable(e, ERROR.SSL_ERROR);
            ex.message = "证书验证失败 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof ConnectTimeoutException) {
            // Connection timeouts and socket read timeouts share TIMEOUT_ERROR but get different
            // labels, so the message shows which stage timed out.
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "请求超时 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof SocketTimeoutException) {
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "服务器响应超时 >>> " + e.getMessage();
            return ex;
        } else if (e instanceof NullPointerException) {
            // A NullPointerException gets the same UNKNOWN code as the final branch. Only its
            // label differs.
            ex = new ResponeThrowable(e, ERROR.UNKNOWN);
            ex.message = "NullPointerException >>> " + e.getMessage();
            return ex;
        } else {
            ex = new ResponeThrowable(e, ERROR.UNKNOWN);
            ex.message = "未知错误 >>> " + e.getMessage();   //未知错误
            return ex;
        }
    }

    /**
     * Numeric codes for client-side failures. Only UNKNOWN is public; the others are
     * package-private.
     */
    public static class ERROR {
        /**
         * 未知错误
         */
        public static final int UNKNOWN = 1000;
        /**
         * 解析错误
         */
        static final int PARSE_ERROR = 1001;
        /**
         * 网络错误
         */
        static final int NETWORD_ERROR = 1002;
        /**
         * 协议出错
         */
        static final int HTTP_ERROR = 1003;
        /**
         * 证书出错
         */
        static final int SSL_ERROR = 1005;
        /**
         * 连接超时
         */
        static final int TIMEOUT_ERROR = 1006;
    }

    /**
     * Code and message are public fields that handleException fills in. The message field is
     * separate from the value returned by Throwable.getMessage().
     */
    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(Throwable throwable, int code) {
            super(throwable);
            this.code = code;
        }
    }

    /**
     * Being private, this type can only be created inside ExceptionHandle. It carries a
     * server-side code and message.
     */
    private static class ServerException extends RuntimeException {
        public int code;
        String message;
    }
}

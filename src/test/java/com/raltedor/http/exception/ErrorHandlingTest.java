/*
 * Checks how failures are turned into messages. failureLogged runs a request through HttpHelper
 * with a recording Callback and returns the first message logged under TAG. assertClassified calls
 * ExceptionHandle.handleException directly and checks the code, the message and the kept cause.
 * Requests use a Retrofit built with a plain fastjson converter, so a malformed body surfaces as
 * fastjson's own exception. The first test covers an HTTP 500, an unparsable body, a refused
 * connection and an already classified ResponeThrowable; the second covers exceptions that need no
 * server.
 */
package com.raltedor.http.exception;

import static com.raltedor.http.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raltedor.http.TestSupport;
import com.raltedor.http.TestSupport.Callback;
import com.raltedor.http.core.HttpHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlingTest {

    /**
     * Failure messages are looked up in ShadowLog under this tag.
     */
    private static final String TAG = " onError() >>> ";
    /**
     * JUnit makes a new instance per test, so each test gets its own server, which tearDown shuts
     * down.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the request through HttpHelper and returns what HttpCallback logged of its failure. */
    private static String failureLogged(Observable<JSONObject> request) throws Exception {
        // Clearing earlier entries makes get(0) below this request's message.
        ShadowLog.clear();
        HttpHelper.Builder.builder(request).callback(new Callback<>()).toSubscribe();
        await(() -> !ShadowLog.getLogsForTag(TAG).isEmpty());
        return ShadowLog.getLogsForTag(TAG).get(0).msg;
    }

    /** A caller's converter that parses replies with fastjson itself, so its JSONException is not wrapped. */
    private static final Converter.Factory FASTJSON = new Converter.Factory() {
        @Override
        public Converter<okhttp3.ResponseBody, ?> responseBodyConverter(java.lang.reflect.Type type,
                java.lang.annotation.Annotation[] annotations, Retrofit retrofit) {
            // Parses the body as the requested type, so a non-JSON body such as the HTML page
            // below makes parseObject throw.
            return body -> JSON.parseObject(body.string(), type);
        }
    };

    private static TestSupport.Api api(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(FASTJSON)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build().create(TestSupport.Api.class);
    }

    @Test
    public void callbackLogsFailuresByTheirKind() throws Exception {
        // Queued replies are served in order: the first request gets the 500, the second the HTML
        // page.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        int closedPort;
        // Binds a free port and closes it on leaving the try block, so nothing listens there and
        // the third request's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }

        // The 500 reply is expected to log the bare message, with no " >>> " detail after it.
        assertEquals("网络错误", failureLogged(api(server.url("/").toString()).get("error")));
        assertTrue(failureLogged(api(server.url("/").toString()).get("page")).startsWith("解析错误 >>> "));
        assertTrue(failureLogged(api("http://127.0.0.1:" + closedPort + "/").get("any")).startsWith("连接失败 >>> "));

        // A throwable that already carries code 1003 and a message is expected to be logged with
        // that message unchanged.
        ExceptionHandle.ResponeThrowable classified = new ExceptionHandle.ResponeThrowable(new RuntimeException(), 1003);
        classified.message = "已分类";
        ShadowLog.clear();
        new Callback<JSONObject>().onError(classified);
        assertEquals("已分类", ShadowLog.getLogsForTag(TAG).get(0).msg);
    }

    private static void assertClassified(Throwable e, int code, String message) {
        ExceptionHandle.ResponeThrowable result = ExceptionHandle.handleException(e);
        assertEquals(code, result.code);
        assertEquals(message, result.message);
        assertEquals(e, result.getCause());
    }

    @Test
    public void handleExceptionClassifiesOtherFailures() {
        // Both timeout kinds share one code but get different messages. NullPointerException gets
        // its class name as the prefix, while other unknown types get the generic text.
        assertClassified(new UnknownHostException("nohost"), ExceptionHandle.ERROR.NETWORD_ERROR, "网络错误 >>> nohost");
        assertClassified(new SSLHandshakeException("bad cert"), ExceptionHandle.ERROR.SSL_ERROR, "证书验证失败 >>> bad cert");
        assertClassified(new ConnectTimeoutException("slow"), ExceptionHandle.ERROR.TIMEOUT_ERROR, "请求超时 >>> slow");
        assertClassified(new SocketTimeoutException("late"), ExceptionHandle.ERROR.TIMEOUT_ERROR, "服务器响应超时 >>> late");
        assertClassified(new NullPointerException("gone"), ExceptionHandle.ERROR.UNKNOWN, "NullPointerException >>> gone");
        assertClassified(new IllegalStateException("odd"), ExceptionHandle.ERROR.UNKNOWN, "未知错误 >>> odd");
    }
}

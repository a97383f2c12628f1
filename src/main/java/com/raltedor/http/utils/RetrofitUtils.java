/*
 * Builds Retrofit service proxies whose OkHttp clients report transfer progress to a
 * ProgressListener. Downloads wrap the response body in an application interceptor, and uploads
 * wrap the request body in a network interceptor. Both then go through create, which reads
 * HttpManager's shared settings (extra interceptor, body logger, hostname verifier, SSL
 * parameters, base URL, converter) at call time. A change to those settings therefore affects only
 * services created after it, and every call builds a new OkHttpClient.
 */
package com.raltedor.http.utils;

import android.util.Log;

import com.raltedor.http.HttpManager;
import com.raltedor.http.https.HttpsUtils;
import com.raltedor.http.stream.listener.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * Builds Retrofit services from HttpManager's settings, with the RxJava call adapter and progress
 * reporting for file download and upload.
 */
public class RetrofitUtils {

    /**
     * Created eagerly; the instance holds no state, so sharing it across threads is harmless.
     */
    private static final RetrofitUtils INSTANCE = new RetrofitUtils();

    private RetrofitUtils() {
    }

    public static RetrofitUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 下载服务：每个响应体被读取时报告已读字节数
     */
    public <T> T createResponseService(Class<T> clazz, ProgressListener listener) {
        // This interceptor is added before create adds HttpManager's interceptor and the logger,
        // so it is the outermost one and wraps the response body the caller finally reads.
        OkHttpClient.Builder client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // Only the body is replaced; status, headers and the rest of the response are kept,
            // and progress fires on whatever thread reads the body.
            return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
        });
        return create(clazz, client);
    }

    /**
     * 上传服务：每个请求体写出时报告已写字节数
     */
    public <S> S createRequestService(Class<S> clazz, ProgressListener listener) {
        // A network interceptor wraps the body that goes to the server, so a logger reading the
        // body first is not counted as progress.
        OkHttpClient.Builder client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            Request request = chain.request();
            // Requests without a body, such as GETs, pass through unwrapped.
            if (request.body() == null) {
                return chain.proceed(request);
            }
            RequestBody body = new ProgressRequestBody(request.body(), listener);
            // The request is rebuilt with the same method, URL and headers around the counting
            // body.
            return chain.proceed(request.newBuilder().method(request.method(), body).build());
        });
        return create(clazz, client);
    }

    private <T> T create(Class<T> clazz, OkHttpClient.Builder client) {
        // Interceptors run in the order they are added, so HttpManager's interceptor runs after
        // the progress interceptor, and the logger runs after both.
        if (HttpManager.interceptor() != null) {
            client.addInterceptor(HttpManager.interceptor());
        }
        if (HttpManager.isShowLogger()) {
            // Lines go to the "HttpManager" tag at debug level; the BODY level logs request and
            // response lines, headers and bodies.
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> Log.d("HttpManager", message));
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            client.addInterceptor(logger);
        }
        if (HttpManager.hostName() != null) {
            client.hostnameVerifier(HttpManager.hostName());
        }
        HttpsUtils.SSLParams sslParams = HttpManager.sslSocketFactory();
        if (sslParams != null) {
            // The factory and its trust manager are passed together, as OkHttp's sslSocketFactory
            // overload takes both.
            client.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
        }
        // Retrofit's baseUrl rejects a URL whose path does not end in "/", so
        // HttpManager.BaseUrl() must end with a slash.
        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(HttpManager.BaseUrl())
                .client(client.build())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        // Without a converter, services can only use Retrofit's built-in types, such as
        // ResponseBody.
        if (HttpManager.converterFactory() != null) {
            retrofit.addConverterFactory(HttpManager.converterFactory());
        }
        return retrofit.build().create(clazz);
    }

    /**
     * Passes through the wrapped body's type and length, and counts the bytes read through its
     * source.
     */
    private static final class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The counting source is created once and cached, so repeated source() calls share one
            // running total instead of starting a new count at zero.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long read;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long count = super.read(sink, byteCount);
                        // End of stream (-1) adds nothing but sets done; a 16384-byte body read as
                        // 8192, 8192 and then -1 reports (8192,16384,false), (16384,16384,false)
                        // and (16384,16384,true). An unknown length is reported as a total of -1.
                        read += count == -1 ? 0 : count;
                        listener.onProgress(read, contentLength(), count == -1);
                        return count;
                    }
                });
            }
            return source;
        }
    }

    /**
     * Passes through the wrapped body's type and length, and counts the bytes written through a
     * forwarding sink.
     */
    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody body;
        private final ProgressListener listener;

        ProgressRequestBody(RequestBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The total is read once before writing, and each progress event reports it.
            long total = contentLength();
            // The wrapped body writes into a buffered sink, so the forwarding sink sees the data
            // in chunks as the buffer passes them on, not one call per write by the body.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // Done is true only on the write that brings the count exactly to the total;
                    // for a total of 10000 sent as chunks of 8192 and 1808, the events are
                    // (8192,10000,false) and (10000,10000,true).
                    listener.onProgress(written, total, written == total);
                }
            });
            body.writeTo(counting);
            // Flush pushes the last buffered bytes through the counting sink; without it those
            // bytes, and the final progress event, would not be sent before writeTo returns.
            counting.flush();
        }
    }
}

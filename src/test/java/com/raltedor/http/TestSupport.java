/*
 * Shared helpers for the Robolectric tests. Api and api(server) build a Retrofit service against a
 * MockWebServer that converts bodies with fastjson and returns RxJava observables, while json and
 * echo shape that server's replies. Dialog and Callback record what the library calls on them in
 * concurrent lists and volatile fields, so the test thread can read them while work runs on other
 * threads. A test starts a request, then passes await a predicate over those records; await keeps
 * running main-looper work until the predicate holds.
 */
package com.raltedor.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.FileLoadable;
import com.raltedor.http.dialog.HttpLoadable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/** What the tests share: a caller's Retrofit service, a recording dialog and callback, and a wait for the main thread. */
public final class TestSupport {

    /**
     * Paths are relative to the base URL set in api, so get("a") requests /a on the mock server.
     */
    public interface Api {
        @GET("{path}")
        Observable<JSONObject> get(@Path("path") String path);

        /**
         * Same request, with the token argument sent as the request's token header.
         */
        @GET("{path}")
        Observable<JSONObject> get(@Path("path") String path, @Header("token") String token);

        @POST("json")
        Observable<JSONObject> post(@Body RequestBody body);
    }

    public static Api api(MockWebServer server) {
        // server.url("/") roots every relative path at the mock server; the converter turns bodies
        // into JSONObject, and the adapter lets the methods return Observable.
        return new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(Api.class);
    }

    public static MockResponse json(String value) {
        // The value is pasted in without escaping, so it must hold no quote or backslash;
        // json("a") gives {"v":"a"}.
        return new MockResponse().setBody("{\"v\":\"" + value + "\"}");
    }

    /** Answers every request with its own path, so that a reply tells which request it belongs to; /fail gets a 500. */
    public static Dispatcher echo() {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath includes the leading slash and any query, so only a request for exactly
                // /fail matches.
                if (request.getPath().equals("/fail")) {
                    return new MockResponse().setResponseCode(500);
                }
                // Drops the leading slash, so a request for /items is answered {"v":"items"}.
                return json(request.getPath().substring(1));
            }
        };
    }

    /** Runs the main looper's work, as the app's main thread would, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The ten-second limit is counted from the call to await, not per iteration.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Robolectric's main looper runs posted work only when idled, so callbacks the library
            // posts to the main thread run here, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Once the deadline has passed, the test fails instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep leaves background threads time for network work before the next
            // idle.
            Thread.sleep(5);
        }
    }

    /**
     * Each call from either interface is logged as an event string, and both show methods record
     * "show" while both dismiss methods record "dismiss", so a test can check the order of calls
     * for either kind of dialog.
     */
    public static class Dialog implements HttpLoadable, FileLoadable {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile int max;
        public volatile int progress;

        public boolean dismissed() {
            return events.contains("dismiss");
        }

        @Override
        public boolean isKeepShowing() {
            return false;
        }

        @Override
        public void showDialog() {
            events.add("show");
        }

        @Override
        public void dismissHttpDialog() {
            events.add("dismiss");
        }

        @Override
        public void setHttpDialogTitle(String title) {
            events.add("title:" + title);
        }

        @Override
        public void setHttpDialogContent(String content) {
            events.add("content:" + content);
        }

        @Override
        public void showProgressDialog() {
            events.add("show");
        }

        @Override
        public void dismissFileDialog() {
            events.add("dismiss");
        }

        @Override
        public void setFileDialogTitle(String title) {
            events.add("title:" + title);
        }

        @Override
        public void setFileDialogContent(String content) {
            events.add("content:" + content);
        }

        @Override
        public void setDialogMaxProgress(int maxProgress) {
            // Each progress call overwrites the last, so only the latest max and progress are
            // kept.
            max = maxProgress;
        }

        @Override
        public void setDialogProgress(int progress) {
            this.progress = progress;
        }
    }

    public static class Callback<T> extends HttpCallback<T> {
        public final List<T> items = new CopyOnWriteArrayList<>();
        public final List<Throwable> errors = new CopyOnWriteArrayList<>();
        public volatile boolean onMainThread;

        @Override
        public void onError(Throwable e) {
            errors.add(e);
            // Calling super keeps the base class's own handling, which ErrorHandlingTest reads
            // back from the log.
            super.onError(e);
        }

        @Override
        public void onSuccessful(T t) {
            // Set on every success, so it reflects only the latest result: true when that result
            // was delivered on the main looper's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            items.add(t);
        }
    }
}

/*
 * Runs a single Observable request with an optional loading dialog, a pre-start action, a per-item
 * filter and a retry count. The Builder collects these settings, and toSubscribe copies them into
 * a new HttpHelper and subscribes at once through startWork. The source runs on the io scheduler,
 * while the dialog, the before action, the filter and the callback run on the Android main thread.
 * Each item goes through filter and then to the callback's onSuccessful. Completion closes the
 * dialog unless the loadable asks to keep it, and an error closes it and goes to the callback's
 * onError.
 */
package com.raltedor.http.core;

import android.text.TextUtils;
import android.util.Log;

import com.raltedor.http.dialog.HttpLoadable;
import com.raltedor.http.schedulers.AndroidSchedulers;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HttpHelper<T> {

    public final static class Builder<T> {
        private final Observable<T> observable;
        private Action0 before;
        private Action1<T> filter;
        private HttpLoadable loadable;
        private String dialogTitle;
        private String dialogContent;
        /**
         * Defaults to 0, which makes retry below never resubscribe. For example, 2 allows up to
         * three subscriptions to the source before the error is passed on.
         */
        private long retryCount;
        private HttpCallback<T> callback;

        private Builder(Observable<T> observable) {
            this.observable = observable;
        }

        public static <T> Builder<T> builder(Observable<T> observable) {
            return new Builder<T>(observable);
        }

        /**
         * 执行前，UI线程
         */
        public Builder<T> before(Action0 before) {
            this.before = before;
            return this;
        }

        /**
         * 中间过滤结果，UI线程
         */
        public Builder<T> filter(Action1<T> filter) {
            this.filter = filter;
            return this;
        }

        /**
         * 设置接纳加载提示框的实例
         */
        public Builder<T> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        /**
         * 设置加载时的标题
         */
        public Builder<T> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        /**
         * 设置加载时的内容
         * 默认：加载中，请稍候……
         */
        public Builder<T> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        /**
         * 重试机制
         *
         * @param retryCount 重试次数
         */
        public Builder<T> retryCount(long retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * 结果回调
         */
        public Builder<T> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        private HttpHelper<T> request() {
            return new HttpHelper<T>(this);
        }

        public Subscription toSubscribe() {
            return request().startWork();
        }
    }

    private final Observable<T> observable;
    private final Action0 before;
    private final Action1<T> filter;
    private final HttpLoadable loadable;
    private final String dialogTitle;
    /**
     * Not final because startWork swaps an empty or null value for the default loading text.
     */
    private String dialogContent;
    private final long retryCount;
    private final HttpCallback<T> callback;

    private HttpHelper(Builder<T> builder) {
        this.observable = builder.observable;
        this.before = builder.before;
        this.filter = builder.filter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.retryCount = builder.retryCount;
        this.callback = builder.callback;
    }

    /**
     * Logs and returns null when the observable or the callback is missing. Otherwise it returns
     * the Subscription the caller can use to cancel the request.
     */
    private Subscription startWork() {
        if (observable == null) {
            Log.e("初始化observable错误", "observable == null");
            return null;
        }

        if (callback == null) {
            Log.e("初始化callback错误", "请实现：callback(new HttpCallback())方法");
            return null;
        }

        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "加载中，请稍候……";
        }

        Observer<T> httpCallback = new Observer<T>() {

            @Override
            public void onCompleted() {
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadable != null) {
                    loadable.dismissHttpDialog();
                }
                // Reached only after the retries are used up. HttpCallback's onError wraps any
                // non-ResponeThrowable through ExceptionHandle before logging it.
                callback.onError(e);
            }

            @Override
            public void onNext(T t) {
                callback.onSuccessful(t);
            }

        };

        // The first subscribeOn puts the source on io. The later subscribeOn(mainThread) sits
        // after doOnSubscribe, so the dialog set-up and before run on the main thread. Because
        // doOnSubscribe sits above retry, every retry shows the dialog and calls before again.
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    if (loadable != null) {
                        loadable.showDialog();
                    }
                    if (loadable != null) {
                        loadable.setHttpDialogTitle(dialogTitle);
                    }
                    if (loadable != null) {
                        loadable.setHttpDialogContent(dialogContent);
                    }
                    if (before != null) {
                        before.call();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(t -> {
                    // Placed after observeOn, so filter sees each item on the main thread, just
                    // before the callback's onSuccessful gets it.
                    if (filter != null) {
                        filter.call(t);
                    }
                })
                .retry(retryCount)
                .subscribe(httpCallback);
    }
}

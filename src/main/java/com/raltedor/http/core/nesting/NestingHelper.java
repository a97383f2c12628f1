/*
 * Runs two requests one after the other: each item from fromObservable is handed to nestingCall,
 * flatMap merges the Observables it returns, and each resulting item goes through toFilter and
 * then to callback.onSuccessful on the mainThread scheduler. A Builder gathers the settings, and
 * its toSubscribe creates the helper and calls startWork, which checks preconditions, fills in the
 * default dialog text and subscribes. When the chain is subscribed, the loadable dialog is shown
 * and filled and before runs; completion or error dismisses the dialog again.
 */
package com.raltedor.http.core.nesting;

import android.text.TextUtils;
import android.util.Log;

import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.HttpLoadable;
import com.raltedor.http.schedulers.AndroidSchedulers;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NestingHelper<F, T> {

    private final Observable<F> fromObservable;
    private final Observable<T> toObservable;
    private final Action0 before;
    private final NestingFunction<F, T> nestingCall;
    private final Action1<T> toFilter;
    private final HttpLoadable loadable;
    private final String dialogTitle;

    /**
     * Not final because startWork replaces a null or empty value with the default loading text
     * before the dialog is filled.
     */
    private String dialogContent;

    private final HttpCallback<T> callback;

    private NestingHelper(Builder<F, T> builder) {
        this.fromObservable = builder.fromObservable;
        this.toObservable = builder.toObservable;
        this.before = builder.before;
        this.nestingCall = builder.nestingCall;
        this.toFilter = builder.toFilter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        // 设置网络请求接口
        this.callback = builder.callback;
    }

    /**
     * Returns null after logging when either observable or the callback is missing, so callers of
     * toSubscribe must handle a null Subscription; otherwise the returned Subscription can be
     * unsubscribed to stop the chain.
     */
    private Subscription startWork() {
        if (fromObservable == null || toObservable == null) {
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
                // After success the dialog stays up when isKeepShowing is true, while onError
                // below dismisses it in every case; with no loadable only the callback is used.
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadable != null) {
                    loadable.dismissHttpDialog();
                }
                // Receives errors from fromObservable, from any nested Observable and from
                // toFilter, because an exception thrown inside doOnNext is turned into onError.
                callback.onError(e);
            }

            @Override
            public void onNext(T t) {
                callback.onSuccessful(t);
            }
        };

        // Read from the bottom up at subscription: the outer subscribeOn puts doOnSubscribe on the
        // mainThread scheduler, the inner one then moves the requests to an io thread, and
        // observeOn brings items back so toFilter and the callback run on the mainThread
        // scheduler.
        return fromObservable
                //发起网络请求1
                .flatMap(f -> {
                    // If fromObservable emits two items, nestingCall runs twice and flatMap merges
                    // both nested streams, so onSuccessful gets the items of either one in the
                    // order they arrive.
                    if (nestingCall != null) {
                        //向外暴露接口，传递到请求2
                        return nestingCall.call(f);
                    }
                    return null;
                })
                // 子线程运行,发起网络请求
                .subscribeOn(Schedulers.io())
                // 回调到主线程,处理请求结果
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(
                        () -> {
                            //显示loading
                            if (loadable != null) {
                                // These calls run in doOnSubscribe, so the dialog is shown and
                                // filled before the upstream requests are subscribed, and before
                                // is called last.
                                loadable.showDialog();
                            }
                            //设置loading标题
                            if (loadable != null) {
                                loadable.setHttpDialogTitle(dialogTitle);
                            }
                            //设置loading内容
                            if (loadable != null) {
                                loadable.setHttpDialogContent(dialogContent);
                            }
                            if (before != null) {
                                before.call();
                            }
                        })
                //强制主线程运行,保证doOnSubscribe在主线程里面执行
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(t -> {
                    // toFilter sees each item just before onSuccessful and cannot replace it; an
                    // exception it throws ends the chain through onError.
                    if (toFilter != null) {
                        toFilter.call(t);
                    }
                })
                .subscribe(httpCallback);
    }

    /**
     * Only the two observables are fixed at creation; every other setting is optional, and calling
     * a setter twice keeps the last value.
     */
    public static final class Builder<F, T> {

        private final Observable<F> fromObservable;
        private final Observable<T> toObservable;
        private Action0 before;

        private NestingFunction<F, T> nestingCall;

        private Action1<T> toFilter;

        private HttpLoadable loadable;

        private String dialogTitle;
        private String dialogContent;

        private HttpCallback<T> callback;

        private Builder(Observable<F> fromObservable, Observable<T> toObservable) {
            this.fromObservable = fromObservable;
            this.toObservable = toObservable;
        }

        /**
         * @param fromObservable 第一次网络请求的obs
         * @param toObservable   第二次网络请求的obs
         */
        public static <F, T> Builder<F, T> builder(Observable<F> fromObservable, Observable<T> toObservable) {
            return new Builder<>(fromObservable, toObservable);
        }

        /**
         * 耗时操作之前
         */
        public Builder<F, T> before(Action0 before) {
            this.before = before;
            return this;
        }

        /**
         * 第一次网络请求的结果传到第二次网络请求的时候，可以在这里传递参数
         */
        public Builder<F, T> nestingCall(NestingFunction<F, T> nestingCall) {
            this.nestingCall = nestingCall;
            return this;
        }

        /**
         * 第二次网络请求结果的过滤
         */
        public Builder<F, T> toFilter(Action1<T> toFilter) {
            this.toFilter = toFilter;
            return this;
        }

        /**
         * 控制加载的view
         */
        public Builder<F, T> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        /**
         * loading标题
         */
        public Builder<F, T> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        /**
         * loading内容
         */
        public Builder<F, T> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        /**
         * 请求结果的回调
         */
        public Builder<F, T> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * 初始化网络请求参数
         */
        private NestingHelper<F, T> request() {
            return new NestingHelper<>(this);
        }

        /**
         * 订阅完成，返回订阅者
         */
        public Subscription toSubscribe() {
            // Each call builds a fresh helper from the current settings and subscribes again, so
            // calling it twice starts the chain twice.
            return request().startWork();
        }

    }

}

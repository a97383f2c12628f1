/*
 * Runs an action request and, when it fails, retries it up to retryCount times, refreshing a token
 * first when the error is an HttpException. The chain reads the actionObservable field each time
 * it is subscribed, and the retry handler may replace that field through tokenFilter with a
 * request built from the new token, so each retry uses the latest request. Results pass through
 * actionFilter and then to callback.onSuccessful on the mainThread scheduler; the loadable dialog
 * is shown at subscription and dismissed on completion or error. A Builder gathers the settings,
 * and its toSubscribe creates the helper and starts it.
 */
package com.raltedor.http.core.token;

import android.text.TextUtils;
import android.util.Log;

import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.HttpLoadable;
import com.raltedor.http.schedulers.AndroidSchedulers;

import retrofit2.HttpException;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TokenHelper<T, A> {

    private final Observable<T> tokenObservable;
    /**
     * Not final because tokenFilter replaces it during retries; the Builder keeps its own copy, so
     * each toSubscribe starts again from the original request.
     */
    private Observable<A> actionObservable;
    private final Action0 before;

    private final TokenAction<T, A> tokenFilter;

    private final Action1<A> actionFilter;

    private final HttpLoadable loadable;
    private final String dialogTitle;

    private String dialogContent;

    /**
     * Number of retries after the first failed attempt; 0 gives exactly one attempt.
     */
    private final int retryCount;

    private final HttpCallback<A> callback;

    private TokenHelper(Builder<T, A> builder) {
        this.tokenObservable = builder.tokenObservable;
        this.actionObservable = builder.actionObservable;
        this.before = builder.before;
        this.tokenFilter = builder.tokenFilter;
        this.actionFilter = builder.actionFilter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.retryCount = builder.retryCount;
        // 设置网络请求接口
        this.callback = builder.callback;
    }

    /**
     * Returns null after logging when either observable or the callback is missing; otherwise the
     * returned Subscription can be unsubscribed to stop both requests and retries.
     */
    private Subscription startWork() {
        if (tokenObservable == null || actionObservable == null) {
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

        Observer<A> httpCallback = new Observer<A>() {
            @Override
            public void onCompleted() {
                // After success the dialog stays up when isKeepShowing is true; onError below
                // always dismisses it.
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadable != null) {
                    loadable.dismissHttpDialog();
                }
                // Receives the error that remains after the last retry, and also any error from
                // tokenObservable or actionFilter.
                callback.onError(e);
            }

            @Override
            public void onNext(A a) {
                callback.onSuccessful(a);
            }
        };

        // just(null) with flatMap delays reading the actionObservable field until each
        // subscription and resubscription, so a retry runs the request that tokenFilter last
        // assigned; subscribing to the field directly would keep repeating the first request.
        return Observable.just(null)
                .flatMap(o -> {
                    return actionObservable;
                })
                // The error after the last retry is passed on, so it reaches the callback.
                .retryWhen(error ->
                        error.zipWith(Observable.range(1, retryCount + 1), (t, i) -> i > retryCount ? Observable.<Throwable>error(t) : Observable.just(t))
                        .flatMap(o -> o)
                        .flatMap(t -> {
                            // With retryCount 3, the first three errors are paired with 1, 2 and 3
                            // and each leads to a retry: an HttpException retries once a token
                            // arrives from tokenObservable, and any other error retries at once
                            // with no refresh. The fourth error is paired with 4, which is above
                            // 3, and ends the chain.
                            if (t instanceof HttpException) {
                                return tokenObservable
                                        .doOnNext(token -> {
                                            if (tokenFilter != null) {
                                                // The field is replaced in doOnNext, before the
                                                // token item reaches retryWhen, so the
                                                // resubscription that this token triggers already
                                                // sees the new request; without a tokenFilter the
                                                // same request is repeated after the refresh.
                                                actionObservable = tokenFilter.call(token);
                                            }
                                        });
                            }
                            return Observable.just(t);
                        }))
                .subscribeOn(Schedulers.io())
                // 回调到主线程,处理请求结果
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                            //显示loading
                            if (loadable != null) {
                                // These calls run in doOnSubscribe on the mainThread scheduler,
                                // before the action is first subscribed, and are not repeated on
                                // retries.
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
                .doOnNext(a -> {
                    // Runs only for items of a successful attempt, just before onSuccessful; an
                    // exception thrown here ends the chain through onError.
                    if (actionFilter != null) {
                        actionFilter.call(a);
                    }
                })
                .subscribe(httpCallback);
    }

    /**
     * builder takes the action first and the token second, while the type parameters list the
     * token type T first and the action type A second.
     */
    public static final class Builder<T, A> {

        private final Observable<T> tokenObservable;
        private final Observable<A> actionObservable;
        private Action0 before;

        private TokenAction<T, A> tokenFilter;

        private Action1<A> actionFilter;

        private HttpLoadable loadable;

        private String dialogTitle;
        private String dialogContent;

        //最大重连3次
        private int retryCount = 3;

        private HttpCallback<A> callback;

        private Builder(Observable<A> actionObservable, Observable<T> tokenObservable) {
            this.actionObservable = actionObservable;
            this.tokenObservable = tokenObservable;
        }

        /**
         * @param actionObservable 真实执行的obs
         * @param tokenObservable  刷新token的obs
         */
        public static <T, A> Builder<T, A> builder(Observable<A> actionObservable, Observable<T> tokenObservable) {
            return new Builder<>(actionObservable, tokenObservable);
        }

        /**
         * 耗时操作之前
         */
        public Builder<T, A> before(Action0 before) {
            this.before = before;
            return this;
        }

        /**
         * token刷新过滤
         */
        public Builder<T, A> tokenFilter(TokenAction<T, A> tokenFilter) {
            this.tokenFilter = tokenFilter;
            return this;
        }

        /**
         * 执行结果过滤
         */
        public Builder<T, A> actionFilter(Action1<A> actionFilter) {
            this.actionFilter = actionFilter;
            return this;
        }

        /**
         * 控制加载的view
         */
        public Builder<T, A> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        /**
         * loading标题
         */
        public Builder<T, A> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        /**
         * loading内容
         */
        public Builder<T, A> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        /**
         * 设置重试次数，默认3次
         */
        public Builder<T, A> retryCount(int retryCount) {
            // Stored without checks; 0 gives one attempt with no retry, and the default 3 allows
            // up to four attempts.
            this.retryCount = retryCount;
            return this;
        }

        /**
         * 请求结果的回调
         */
        public Builder<T, A> callback(HttpCallback<A> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * 初始化网络请求参数
         */
        private TokenHelper<T, A> request() {
            return new TokenHelper<>(this);
        }

        /**
         * 订阅完成，返回订阅者
         */
        public Subscription toSubscribe() {
            // Each call builds a fresh helper from the Builder's original action and subscribes
            // again.
            return request().startWork();
        }

    }

}

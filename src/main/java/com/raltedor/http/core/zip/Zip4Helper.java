/*
 * Runs four RxJava sources together and combines their items into one result that goes to an
 * HttpCallback on the Android main thread, while an optional HttpLoadable dialog is shown and then
 * hidden. The Builder is the only way in: builder(...) takes the four sources plus a Class,
 * optional setters add per-source hooks, a combining Func4, a start hook, dialog text and the
 * callback, and toSubscribe() builds a fresh helper and starts it. Each source's own hook
 * (result1..result4) sees its items before they are combined, so callers can react to partial
 * results. Zip4Helper holds no shared state beyond the values copied from its Builder.
 */
package com.raltedor.http.core.zip;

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
import rx.functions.Func4;
import rx.schedulers.Schedulers;

public class Zip4Helper<A1, A2, A3, A4, T> {

    private final HttpLoadable loadable;
    private final String dialogTitle;
    private String dialogContent;
    private final HttpCallback<T> callback;

    private final Observable<A1> observable1;
    private final Observable<A2> observable2;
    private final Observable<A3> observable3;
    private final Observable<A4> observable4;
    private final Action0 before;
    private final Action1<A1> result1;
    private final Action1<A2> result2;
    private final Action1<A3> result3;
    private final Action1<A4> result4;
    private final Func4<A1, A2, A3, A4, T> result;

    /**
     * Only Builder.request calls this. It copies every builder value, so later builder changes do
     * not affect a helper that has already been created.
     */
    private Zip4Helper(Builder<A1, A2, A3, A4, T> builder) {
        this.observable1 = builder.observable1;
        this.observable2 = builder.observable2;
        this.observable3 = builder.observable3;
        this.observable4 = builder.observable4;
        this.before = builder.before;
        this.result1 = builder.result1;
        this.result2 = builder.result2;
        this.result3 = builder.result3;
        this.result4 = builder.result4;
        this.result = builder.result;

        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.callback = builder.callback;
    }

    /**
     * Returns null without subscribing, and only logs an error, when any of the four sources or
     * the callback is missing. Callers must therefore handle a null Subscription.
     */
    private Subscription startWork() {

        if (observable1 == null || observable2 == null || observable3 == null || observable4 == null) {
            Log.e("初始化observable错误", "observable == null");
            return null;
        }

        if (callback == null) {
            Log.e("初始化callback错误", "请实现：callback(new HttpCallback())方法");
            return null;

        }

        // Null or empty content is replaced with a default loading text, so the dialog always gets
        // a message. The title has no such default.
        if (TextUtils.isEmpty(dialogContent)) {
            this.dialogContent = "加载中，请稍候……";
        }

        // On completion the dialog is dismissed unless the loadable asks to keep showing it. On
        // error it is always dismissed before the error is forwarded. Each combined value goes to
        // onSuccessful.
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
                callback.onError(e);
            }

            @Override
            public void onNext(T t) {
                callback.onSuccessful(t);
            }

        };

        // The source is subscribed on the io scheduler and its items are observed on the main
        // thread. That makes the result1 hook run on the main thread before zip sees the item. The
        // other three sources follow the same pattern.
        Observable<A1> a1Observable = observable1.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a1 -> {
                    if (result1 != null) {
                        result1.call(a1);
                    }
                });
        Observable<A2> a2Observable = observable2.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a2 -> {
                    if (result2 != null) {
                        result2.call(a2);
                    }
                });
        Observable<A3> a3Observable = observable3.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a3 -> {
                    if (result3 != null) {
                        result3.call(a3);
                    }
                });
        Observable<A4> a4Observable = observable4.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a4 -> {
                    if (result4 != null) {
                        result4.call(a4);
                    }
                });

        // Zip pairs the nth item of every source, so sources that each emit once produce one
        // onSuccessful call. An error from any source ends the chain in onError. Without a result
        // function, the callback receives null.
        return Observable.zip(a1Observable, a2Observable, a3Observable, a4Observable, (a1, a2, a3, a4) -> {
            if (result != null) {
                return result.call(a1, a2, a3, a4);
            }
            return null;
        }).subscribeOn(Schedulers.io())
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
                    // The start hook runs after the dialog title and content are set.
                    if (before != null) {
                        before.call();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(httpCallback);
    }

    public final static class Builder<A1, A2, A3, A4, T> {

        private final Observable<A1> observable1;
        private final Observable<A2> observable2;
        private final Observable<A3> observable3;
        private final Observable<A4> observable4;
        private final Class<T> clazz;
        private HttpLoadable loadable;
        private String dialogTitle;
        private String dialogContent;
        private HttpCallback<T> callback;

        private Action0 before;
        private Action1<A1> result1;
        private Action1<A2> result2;
        private Action1<A3> result3;
        private Action1<A4> result4;
        private Func4<A1, A2, A3, A4, T> result;

        private Builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3, Observable<A4> observable4, Class<T> clazz) {
            this.observable1 = observable1;
            this.observable2 = observable2;
            this.observable3 = observable3;
            this.observable4 = observable4;
            this.clazz = clazz;
        }

        /**
         * The constructor is private, so this static factory is the only way to get a Builder.
         */
        public static <A1, A2, A3, A4, T> Builder<A1, A2, A3, A4, T> builder(Observable<A1> observable1, Observable<A2> observable2,
                                                                             Observable<A3> observable3, Observable<A4> observable4, Class<T> clazz) {
            return new Builder<>(observable1, observable2, observable3, observable4, clazz);
        }

        public Builder<A1, A2, A3, A4, T> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> result1(Action1<A1> result) {
            this.result1 = result;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> result2(Action1<A2> result) {
            this.result2 = result;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> result3(Action1<A3> result) {
            this.result3 = result;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> result4(Action1<A4> result) {
            this.result4 = result;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> result(Func4<A1, A2, A3, A4, T> result) {
            this.result = result;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        public Builder<A1, A2, A3, A4, T> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call creates a new helper, so every toSubscribe call subscribes to the sources
         * again.
         */
        private Zip4Helper<A1, A2, A3, A4, T> request() {
            return new Zip4Helper<>(this);
        }

        /**
         * Returns the Subscription the caller can use to unsubscribe. It returns null when clazz
         * is null, or when startWork rejects its inputs.
         */
        public Subscription toSubscribe() {
            if (clazz == null) {
                return null;
            }
            return request().startWork();
        }

    }

}

/*
 * Runs three observables concurrently as one merged stream, with an optional loading dialog shown
 * for its duration. A Builder is created with the three sources, then optional hooks are set:
 * before, per-source typed result actions, the dialog target with its title and content, and an
 * untyped callback. toSubscribe copies these into a new helper and calls startWork, which
 * subscribes once and returns the Subscription. Every item goes to its source's result action
 * first, then to the callback as an Object.
 */
package com.raltedor.http.core.merge;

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

/**
 * 三个请求合并工具类
 */
public class Merge3Helper<A1, A2, A3> {

    /**
     * All three sources must be non-null; one null source makes startWork log and return null, so
     * no request starts and no dialog appears.
     */
    private final Observable<A1> observable1;
    private final Observable<A2> observable2;
    private final Observable<A3> observable3;

    private final Action0 before;

    /**
     * Each action only sees items from the matching source and runs inside that source's doOnNext,
     * ahead of the shared callback; a null action skips that step.
     */
    private final Action1<A1> result1;
    private final Action1<A2> result2;
    private final Action1<A3> result3;

    private final HttpLoadable loadable;
    private final String dialogTitle;
    /**
     * Left non-final so startWork can write in a default loading text when the caller gave none or
     * an empty string.
     */
    private String dialogContent;

    /**
     * startWork fills this with a no-op callback when it is null, which keeps the observer's calls
     * to it free of null checks.
     */
    private HttpCallback<Object> callback;

    private Merge3Helper(Builder<A1, A2, A3> builder) {
        this.observable1 = builder.observable1;
        this.observable2 = builder.observable2;
        this.observable3 = builder.observable3;

        this.before = builder.before;

        this.result1 = builder.result1;
        this.result2 = builder.result2;
        this.result3 = builder.result3;

        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.callback = builder.callback;
    }

    /**
     * Builds the per-source chains, merges them and subscribes; returns null on a missing source.
     */
    private Subscription startWork() {
        if (observable1 == null || observable2 == null || observable3 == null) {
            Log.e("初始化observable错误", "observable == null");
            return null;
        }

        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "加载中，请稍候……";
        }

        // A caller's callback gets every merged item and the first error. Without one, this
        // callback ignores the items, which reach the result actions, and only logs the error.
        if (callback == null) {
            callback = new HttpCallback<Object>() {
                @Override
                public void onSuccessful(Object o) {

                }
            };
        }

        // Bridges the merged stream to the dialog and callback; onCompleted fires once, only after
        // all three sources finish.
        Observer<Object> httpCallback = new Observer<Object>() {
            @Override
            public void onCompleted() {

                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }

            }

            @Override
            public void onError(Throwable e) {

                // Errors always close the dialog, ignoring isKeepShowing; merge then drops the
                // remaining sources, so this is the last signal.
                if(loadable != null){
                    loadable.dismissHttpDialog();
                }

                callback.onError(e);
            }

            @Override
            public void onNext(Object t) {
                callback.onSuccessful(t);
            }
        };

        // The subscribeOn(io) closest to the source decides where the request is subscribed; the
        // second subscribeOn(mainThread) does not move it, while observeOn runs result1 on the
        // mainThread scheduler.
        Observable<A1> a1Observable = observable1.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(a1 -> {
            if (result1 != null) {
                result1.call(a1);
            }
        });

        Observable<A2> a2Observable = observable2.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(a2 -> {
            if (result2 != null) {
                result2.call(a2);
            }
        });

        Observable<A3> a3Observable = observable3.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(a3 -> {
            if (result3 != null) {
                result3.call(a3);
            }
        });


        // Merge subscribes to all three at once and passes items on as they come; with A3 arriving
        // first and A1 last, the callback sees them in that order.
        Observable<Object> observable = Observable.merge(a1Observable, a2Observable, a3Observable).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // Runs on each subscribe before any source starts, on the mainThread scheduler chosen by
        // the subscribeOn below; the dialog is shown and filled before before is called.
        return observable.doOnSubscribe(() -> {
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
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(httpCallback);
    }


    /**
     * Holds the three required sources as final and the optional settings as plain fields; setters
     * return this for chaining and the last value set wins.
     */
    public static final class Builder<A1, A2, A3> {

        private final Observable<A1> observable1;
        private final Observable<A2> observable2;
        private final Observable<A3> observable3;

        private Action0 before;

        private Action1<A1> result1;
        private Action1<A2> result2;
        private Action1<A3> result3;

        private HttpLoadable loadable;
        private String dialogTitle;
        private String dialogContent;

        private HttpCallback<Object> callback;

        private Builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3) {
            this.observable1 = observable1;
            this.observable2 = observable2;
            this.observable3 = observable3;
        }

        /**
         * Entry point for the builder, since the constructor is private; null sources are accepted
         * here and only rejected in startWork.
         */
        public static <A1, A2, A3> Builder<A1, A2, A3> builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3) {
            return new Builder<A1, A2, A3>(observable1, observable2, observable3);
        }

        public Builder<A1, A2, A3> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<A1, A2, A3> result1(Action1<A1> result1) {
            this.result1 = result1;
            return this;
        }

        public Builder<A1, A2, A3> result2(Action1<A2> result2) {
            this.result2 = result2;
            return this;
        }

        public Builder<A1, A2, A3> result3(Action1<A3> result3) {
            this.result3 = result3;
            return this;
        }

        public Builder<A1, A2, A3> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<A1, A2, A3> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<A1, A2, A3> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        public Builder<A1, A2, A3> callback(HttpCallback<Object> callback) {
            this.callback = callback;
            return this;
        }

        private Merge3Helper<A1, A2, A3> request() {
            return new Merge3Helper<A1, A2, A3>(this);
        }

        /**
         * Each call makes a new helper and a new subscription, so calling it twice subscribes to
         * every source twice.
         */
        public Subscription toSubscribe() {
            return request().startWork();
        }

    }
}

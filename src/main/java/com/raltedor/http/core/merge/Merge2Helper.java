/*
 * Runs two observables at the same time as one merged stream and drives an optional loading dialog
 * around it. The Builder collects both sources, an optional before hook, one typed result action
 * per source, the dialog settings and an untyped callback, and toSubscribe hands them to a fresh
 * helper whose startWork subscribes once. Each item first reaches its own result action through
 * doOnNext, then the shared callback as an Object. The returned Subscription lets the caller
 * cancel the whole merge.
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
 * 两个请求合并工具类
 */
public class Merge2Helper<A1, A2> {

    /**
     * Both sources are required; if either is null, startWork logs and returns null without
     * subscribing to anything.
     */
    private final Observable<A1> observable1;
    private final Observable<A2> observable2;

    private final Action0 before;

    /**
     * Typed hooks for each source's items, called before the same item reaches the untyped
     * callback; null means that source's items go only to the callback.
     */
    private final Action1<A1> result1;
    private final Action1<A2> result2;

    private final HttpLoadable loadable;
    private final String dialogTitle;
    /**
     * Not final because startWork replaces a null or empty value with a default loading text
     * before the dialog is filled.
     */
    private String dialogContent;

    /**
     * Not final because startWork installs a no-op instance when none was set, so the observer
     * below can call it without null checks.
     */
    private HttpCallback<Object> callback;

    private Merge2Helper(Builder<A1, A2> builder) {
        this.observable1 = builder.observable1;
        this.observable2 = builder.observable2;

        this.before = builder.before;

        this.result1 = builder.result1;
        this.result2 = builder.result2;

        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.callback = builder.callback;
    }

    /**
     * Returns the live Subscription, or null when a source is missing.
     */
    private Subscription startWork() {
        if (observable1 == null || observable2 == null) {
            Log.e("初始化observable错误", "observable == null");
            return null;
        }

        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "加载中，请稍候……";
        }

        // A caller's callback gets every merged item and the first error. Without one, this
        // callback ignores the items, which reach result1 and result2, and only logs the error.
        if (callback == null) {
            callback = new HttpCallback<Object>() {
                @Override
                public void onSuccessful(Object o) {

                }
            };
        }

        // Merge signals onCompleted once, only after both sources complete, so a caller's
        // isKeepShowing can keep the dialog up across a later step.
        Observer<Object> httpCallback = new Observer<Object>() {
            @Override
            public void onCompleted() {

                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }

            }

            @Override
            public void onError(Throwable e) {

                // The dialog is dismissed even when isKeepShowing is true; after this first error
                // merge stops the other source, so no more items or completion arrive.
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

        // In RxJava 1 the subscribeOn nearest the source wins, so the request is subscribed on io
        // and the later mainThread subscribeOn has no effect here; observeOn moves items so
        // result1 runs on the mainThread scheduler.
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

        // Items arrive in arrival order with no pairing: if observable2 answers first, the
        // callback sees the A2 item before the A1 item.
        Observable<Object> observable = Observable.merge(a1Observable, a2Observable).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // Runs once per subscribe, before the sources start: shows the dialog, sets its title and
        // content, then calls before, on the mainThread scheduler because of the subscribeOn after
        // it.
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
     * The two sources are fixed at creation; every other setting is optional, and calling a setter
     * again overwrites the earlier value.
     */
    public static final class Builder<A1, A2> {

        private final Observable<A1> observable1;
        private final Observable<A2> observable2;

        private Action0 before;

        private Action1<A1> result1;
        private Action1<A2> result2;

        private HttpLoadable loadable;
        private String dialogTitle;
        private String dialogContent;

        private HttpCallback<Object> callback;

        private Builder(Observable<A1> observable1, Observable<A2> observable2) {
            this.observable1 = observable1;
            this.observable2 = observable2;
        }

        public static <A1, A2> Builder<A1, A2> builder(Observable<A1> observable1, Observable<A2> observable2) {
            return new Builder<A1, A2>(observable1, observable2);
        }

        public Builder<A1, A2> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<A1, A2> result1(Action1<A1> result1) {
            this.result1 = result1;
            return this;
        }

        public Builder<A1, A2> result2(Action1<A2> result2) {
            this.result2 = result2;
            return this;
        }

        public Builder<A1, A2> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<A1, A2> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<A1, A2> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        public Builder<A1, A2> callback(HttpCallback<Object> callback) {
            this.callback = callback;
            return this;
        }

        private Merge2Helper<A1, A2> request() {
            return new Merge2Helper<A1, A2>(this);
        }

        /**
         * Each call builds a new helper and subscribes to the sources again.
         */
        public Subscription toSubscribe() {
            return request().startWork();
        }

    }
}

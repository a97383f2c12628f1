/*
 * Issues two Observable requests in sequence behind an optional loading dialog and pre-start
 * action. The Builder gathers the sources, one result action per source and the dialog settings,
 * and toSubscribe builds the helper and subscribes at once through startWork. The second source is
 * subscribed only after the first completes. The first error from either source ends the chain, so
 * a failing first source means the second never runs. Unlike HttpHelper, there is no filter and no
 * retry, and the callback is optional.
 */
package com.raltedor.http.core.concat;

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
 * Runs two Observables one after the other via concat, giving each item to its own result action;
 * the shared observer closes the dialog and hands items and errors to the callback.
 */
public class Concat2Helper<A1, A2> {

    public final static class Builder<A1, A2> {

        private final Observable<A1> observable1;
        private final Observable<A2> observable2;
        private Action0 before;
        private Action1<A1> result1;
        private Action1<A2> result2;
        private HttpLoadable loadable;
        private String dialogTitle;
        private String dialogContent;
        /**
         * Typed Object because items of both A1 and A2 reach the same onSuccessful, so the
         * callback has to tell them apart by type itself.
         */
        private HttpCallback<Object> callback;

        private Builder(Observable<A1> observable1, Observable<A2> observable2) {
            this.observable1 = observable1;
            this.observable2 = observable2;
        }

        public static <A1, A2> Builder<A1, A2> builder(Observable<A1> observable1, Observable<A2> observable2) {
            return new Builder<A1, A2>(observable1, observable2);
        }

        public Builder<A1, A2> before(final Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<A1, A2> result1(Action1<A1> onNext) {
            this.result1 = onNext;
            return this;
        }

        public Builder<A1, A2> result2(Action1<A2> onNext) {
            this.result2 = onNext;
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

        private Concat2Helper<A1, A2> request() {
            return new Concat2Helper<A1, A2>(this);
        }

        public Subscription toSubscribe() {
            return request().startWork();
        }
    }

    private final Observable<A1> observable1;
    private final Observable<A2> observable2;
    private final Action0 before;
    private final Action1<A1> result1;
    private final Action1<A2> result2;
    private final HttpLoadable loadable;
    private final String dialogTitle;
    /**
     * Not final because startWork replaces an empty or null value with the default loading text.
     */
    private String dialogContent;
    /**
     * The caller's callback, which gets every item and the first error. Without one, startWork
     * creates one with an empty onSuccessful, so items reach user code only through result1 and
     * result2, and errors are only logged through HttpCallback.
     */
    private HttpCallback<Object> callback;

    private Concat2Helper(Builder<A1, A2> builder) {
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
     * Logs and returns null when either source is missing. Otherwise it returns one Subscription
     * that cancels whichever of the two requests is running.
     */
    private Subscription startWork() {
        if (observable1 == null || observable2 == null) {
            Log.e("初始化observable错误", "observable == null");
            return null;
        }

        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "加载中，请稍候……";
        }

        if (callback == null) {
            this.callback = new HttpCallback<Object>() {

                @Override
                public void onSuccessful(Object object) {
                }
            };
        }

        Observer<Object> httpCallback = new Observer<Object>() {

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
                // Any error from either branch stops the concat, so later items and result actions
                // are skipped. The dialog is closed here even when isKeepShowing is true.
                callback.onError(e);
            }

            @Override
            public void onNext(Object t) {
                // Example: if observable1 emits a and observable2 emits b, the calls run
                // result1(a), onSuccessful(a), result2(b), onSuccessful(b). After that,
                // onCompleted closes the dialog unless isKeepShowing is true.
                callback.onSuccessful(t);
            }

        };

        // Each branch subscribes its source on io, then moves items to the main thread before
        // result1 runs. The inner subscribeOn(mainThread) does not move the source, because the
        // subscribeOn nearest the source is the one that takes effect.
        Observable<A1> observableResult1 = observable1
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a1 -> {
                    if (result1 != null) {
                        result1.call(a1);
                    }
                });

        Observable<A2> observableResult2 = observable2
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a2 -> {
                    if (result2 != null) {
                        result2.call(a2);
                    }
                });

        // concat subscribes observableResult2 only after observableResult1 completes, so the two
        // requests never overlap. An empty first source moves straight on to the second.
        return Observable.concat(observableResult1, observableResult2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    // The subscribeOn(mainThread) after this step makes the dialog set-up and
                    // before run on the main thread when toSubscribe is called, before either
                    // source is subscribed.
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
                .subscribe(httpCallback);
    }
}

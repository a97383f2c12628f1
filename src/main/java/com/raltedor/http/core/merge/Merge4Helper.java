/*
 * Subscribes to four observables concurrently, merges their items into one stream, and wraps the
 * work in an optional loading dialog. Callers fill a Builder with the four sources plus optional
 * before hook, typed per-source result actions, dialog target, title, content and untyped
 * callback. toSubscribe passes the Builder to a new helper, whose startWork checks the sources,
 * fills defaults, builds one chain per source and subscribes to their merge. Each item reaches its
 * typed result action in that source's doOnNext, then the shared callback. The returned
 * Subscription cancels all four at once.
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
 * 四个请求合并工具类
 */
public class Merge4Helper<A1, A2, A3, A4> {

    /**
     * Required sources; if any of the four is null, startWork logs and returns null before
     * touching the dialog or subscribing.
     */
    private final Observable<A1> observable1;
    private final Observable<A2> observable2;
    private final Observable<A3> observable3;
    private final Observable<A4> observable4;

    /**
     * Optional hook run at subscription time, after the dialog has been shown and given its title
     * and content.
     */
    private final Action0 before;

    /**
     * Typed per-source handlers; each is called for every item of its own source before that item
     * is handed to the callback, and a null handler is skipped.
     */
    private final Action1<A1> result1;
    private final Action1<A2> result2;
    private final Action1<A3> result3;
    private final Action1<A4> result4;

    private final HttpLoadable loadable;
    private final String dialogTitle;
    /**
     * Not final: startWork swaps a null or empty value for a default loading text before it is
     * shown.
     */
    private String dialogContent;

    /**
     * Replaced by a no-op callback in startWork when null, so the observer can forward items and
     * errors unconditionally.
     */
    private HttpCallback<Object> callback;

    private Merge4Helper(Builder<A1, A2, A3, A4> builder) {
        this.observable1 = builder.observable1;
        this.observable2 = builder.observable2;
        this.observable3 = builder.observable3;
        this.observable4 = builder.observable4;

        this.before = builder.before;

        this.result1 = builder.result1;
        this.result2 = builder.result2;
        this.result3 = builder.result3;
        this.result4 = builder.result4;

        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.callback = builder.callback;
    }

    /**
     * Returns the active Subscription, or null when a source is missing.
     */
    private Subscription startWork() {
       if (observable1 == null || observable2 == null || observable3 == null || observable4 == null) {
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

        // Observer on the merged stream, which sees onCompleted once, only after all four sources
        // complete, or onError once on the first failure.
        Observer<Object> httpCallback = new Observer<Object>() {
            @Override
            public void onCompleted() {

                // A loadable that reports isKeepShowing keeps its dialog open here, for example
                // when more work follows these requests.
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }

            }

            @Override
            public void onError(Throwable e) {

                // Unlike completion, an error dismisses the dialog whatever isKeepShowing says;
                // merge has already stopped the other sources by then.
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

        // The first subscribeOn(io), closest to the source, is where the request is subscribed;
        // the later subscribeOn(mainThread) does not change that, and observeOn delivers items so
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

        Observable<A3> a3Observable = observable3.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(a3 -> {
            if (result3 != null) {
                result3.call(a3);
            }
        });

        Observable<A4> a4Observable = observable4.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).doOnNext(a4 -> {
            if (result4 != null) {
                result4.call(a4);
            }
        });

        // Items are not paired or ordered by source: with responses arriving as A2, A4, A1, A3,
        // the callback gets them in exactly that order.
        Observable<Object> observable = Observable.merge(a1Observable, a2Observable, a3Observable, a4Observable).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // Runs once per subscribe, before the four sources start; because the
        // subscribeOn(mainThread) follows it, the show, title, content and before steps run on
        // that scheduler, in that order.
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
     * The four sources are set once in the constructor; the optional settings can be set in any
     * order, and repeating a setter overwrites the earlier value.
     */
    public static final class Builder<A1, A2, A3, A4> {

        private final Observable<A1> observable1;
        private final Observable<A2> observable2;
        private final Observable<A3> observable3;
        private final Observable<A4> observable4;

        private Action0 before;

        private Action1<A1> result1;
        private Action1<A2> result2;
        private Action1<A3> result3;
        private Action1<A4> result4;

        private HttpLoadable loadable;
        private String dialogTitle;
        private String dialogContent;

        private HttpCallback<Object> callback;

        private Builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3, Observable<A4> observable4) {
            this.observable1 = observable1;
            this.observable2 = observable2;
            this.observable3 = observable3;
            this.observable4 = observable4;

        }

        /**
         * Only way to obtain a Builder, since the constructor is private; null sources pass
         * through here and are caught only in startWork.
         */
        public static <A1, A2, A3, A4> Builder<A1, A2, A3, A4> builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3, Observable<A4> observable4) {
            return new Builder<A1, A2, A3, A4>(observable1, observable2, observable3, observable4);
        }

        public Builder<A1, A2, A3, A4> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<A1, A2, A3, A4> result1(Action1<A1> result1) {
            this.result1 = result1;
            return this;
        }

        public Builder<A1, A2, A3, A4> result2(Action1<A2> result2) {
            this.result2 = result2;
            return this;
        }

        public Builder<A1, A2, A3, A4> result3(Action1<A3> result3) {
            this.result3 = result3;
            return this;
        }

        public Builder<A1, A2, A3, A4> result4(Action1<A4> result4) {
            this.result4 = result4;
            return this;
        }

        public Builder<A1, A2, A3, A4> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<A1, A2, A3, A4> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<A1, A2, A3, A4> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        public Builder<A1, A2, A3, A4> callback(HttpCallback<Object> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * A new helper copies every field from this Builder, so later setter calls do not affect a
         * helper already built.
         */
        private Merge4Helper<A1, A2, A3, A4> request() {
            return new Merge4Helper<A1, A2, A3, A4>(this);
        }

        /**
         * Every call builds a new helper and subscribes to the sources again; it returns null when
         * any source is null.
         */
        public Subscription toSubscribe() {
            return request().startWork();
        }

    }
}

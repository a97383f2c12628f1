/*
 * Runs four observables one after another and reports their items on the Android main thread, with
 * an optional loading dialog around the whole run. The Builder collects the four sources and the
 * optional hooks. toSubscribe builds a Concat4Helper and calls startWork, which wraps each source
 * so that its own result action sees its items, chains the four with concat, and subscribes one
 * Observer that forwards items and errors to an HttpCallback and closes the dialog. A source
 * starts only after the previous one completes, so an error in one means the later ones are never
 * subscribed.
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
 * concat for observable
 */
public class Concat4Helper<A1, A2, A3, A4> {

    private final Observable<A1> observable1;

    private final Observable<A2> observable2;

    private final Observable<A3> observable3;

    private final Observable<A4> observable4;

    private final Action0 before;

    /**
     * Optional per-source actions; each is called for every item of its own source, before the
     * same item reaches the callback.
     */
    private final Action1<A1> result1;

    private final Action1<A2> result2;

    private final Action1<A3> result3;

    private final Action1<A4> result4;

    /**
     * Optional; when null, no dialog is shown, filled in or dismissed.
     */
    private final HttpLoadable loadable;

    private final String dialogTitle;

    /**
     * Not final because startWork puts in a default text when this is null or empty.
     */
    private String dialogContent;

    /**
     * Not final because startWork puts in a no-op callback when none was given.
     */
    private HttpCallback<Object> callback;

    private Concat4Helper(Builder<A1, A2, A3, A4> builder) {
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
     * Returns the live subscription, or null without subscribing to anything when any of the four
     * sources is null, so callers must check for null before unsubscribing.
     */
    private Subscription startWork() {
        if (observable1 != null && observable2 != null && observable3 != null && observable4 != null) {
            // Covers both null and empty, so a blank dialogContent from the builder still gets the
            // fixed default text.
            if (TextUtils.isEmpty(dialogContent)) {
                dialogContent = "加载中，请稍候……";
            }

            // A caller's callback gets every item and the first error. Without one, this callback
            // does nothing on success, so emitted items reach the caller only through result1 to
            // result4.
            if (callback == null) {
                callback = new HttpCallback<Object>() {
                    @Override
                    public void onSuccessful(Object o) {
                    }
                };
            }

            Observer<Object> httpCallback = new Observer<Object>() {
                @Override
                public void onCompleted() {
                    // On normal completion the dialog stays open when the loadable asks to keep
                    // showing, while onError below always dismisses it.
                    if (loadable != null && !loadable.isKeepShowing()) {
                        loadable.dismissHttpDialog();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (loadable != null) {
                        loadable.dismissHttpDialog();
                    }
                    // With the no-op callback, this onError runs whatever error handling
                    // HttpCallback itself defines; a caller's callback gets the error.
                    callback.onError(e);
                }

                @Override
                public void onNext(Object t) {
                    // Items of all four types arrive here as Object, in source order: if
                    // observable1 emits a and b and then observable2 emits c, onSuccessful sees a,
                    // b, c.
                    callback.onSuccessful(t);
                }
            };

            // 第一个(给你在主线程更新UI的机会，比如Loading框)。
            Observable<A1> a1Observable = observable1.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(a1 -> {
                        // doOnNext sits after observeOn, so result1 is called on the main thread
                        // and before the same item reaches httpCallback.onNext.
                        if (result1 != null) {
                            result1.call(a1);
                        }
                    });

            // 其他，后解决A1事件后，再进行的操作。
            Observable<A2> a2Observable = observable2.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(a2 -> {
                        if (result2 != null) {
                            result2.call(a2);
                        }
                    });

            // Built the same way as the first two; the subscribeOn(io) nearest the source decides
            // where the source is subscribed, so the later subscribeOn(mainThread) does not move
            // it off the io scheduler.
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

            // concat subscribes to a2Observable only once a1Observable completes, and so on, so
            // the four calls run strictly in sequence; an error from any source ends the chain and
            // the remaining sources are skipped.
            return Observable.concat(a1Observable, a2Observable, a3Observable, a4Observable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> {
                        // The subscribeOn(mainThread) placed after doOnSubscribe makes this block
                        // run on the main thread, so the dialog is shown and filled in before any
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
                        // before runs last, after the dialog is set up, on the same thread.
                        if (before != null) {
                            before.call();
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(httpCallback);
        }
        // Reached only when a source is null, since the branch above returns.
        Log.e("初始化observable错误", "observable == null");
        return null;
    }

    /**
     * Holds the four sources, fixed at creation, and the optional settings; each setter returns
     * the same builder for chaining.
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

        private Builder(Observable<A1> observable1, Observable<A2> observable2,
                        Observable<A3> observable3, Observable<A4> observable4) {
            this.observable1 = observable1;
            this.observable2 = observable2;
            this.observable3 = observable3;
            this.observable4 = observable4;
        }

        /**
         * Entry point; the sources are stored as given and are checked for null only later, in
         * startWork.
         */
        public static <A1, A2, A3, A4> Builder<A1, A2, A3, A4> builder(
                Observable<A1> observable1, Observable<A2> observable2,
                Observable<A3> observable3, Observable<A4> observable4) {
            return new Builder<>(observable1, observable2, observable3, observable4);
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

        private Concat4Helper<A1, A2, A3, A4> request() {
            return new Concat4Helper<>(this);
        }

        /**
         * Each call builds a fresh helper and starts a new run, so calling it twice subscribes to
         * all four sources twice.
         */
        public Subscription toSubscribe() {
            return request().startWork();
        }
    }
}

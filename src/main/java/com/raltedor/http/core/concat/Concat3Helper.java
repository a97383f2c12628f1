/*
 * Issues three Observable requests strictly in turn, each feeding its own result action, behind an
 * optional loading dialog and pre-start action. The Builder collects the sources, the result
 * actions and the dialog settings, and toSubscribe copies them into a new Concat3Helper and
 * subscribes through startWork. Source two starts only after source one completes, and source
 * three only after source two, so a failure anywhere skips every later source. Items of all three
 * types reach the callback as plain Object, after their result action. Completion or the first
 * error closes the dialog.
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

public class Concat3Helper<A1, A2, A3> {

    /**
     * Every setter is optional. Only the three sources passed to builder are needed for
     * toSubscribe to return a Subscription rather than null.
     */
    public final static class Builder<A1, A2, A3> {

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
        /**
         * Typed Object so that A1, A2 and A3 items can share one onSuccessful. Tell them apart by
         * type there, or handle them in result1 to result3.
         */
        private HttpCallback<Object> callback;

        private Builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3) {
            this.observable1 = observable1;
            this.observable2 = observable2;
            this.observable3 = observable3;
        }

        public static <A1, A2, A3> Builder<A1, A2, A3> builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3) {
            return new Builder<A1, A2, A3>(observable1, observable2, observable3);
        }

        public Builder<A1, A2, A3> before(final Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<A1, A2, A3> result1(Action1<A1> onNext) {
            this.result1 = onNext;
            return this;
        }

        public Builder<A1, A2, A3> result2(Action1<A2> onNext) {
            this.result2 = onNext;
            return this;
        }

        public Builder<A1, A2, A3> result3(Action1<A3> onNext) {
            this.result3 = onNext;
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

        private Concat3Helper<A1, A2, A3> request() {
            return new Concat3Helper<A1, A2, A3>(this);
        }

        public Subscription toSubscribe() {
            return request().startWork();
        }
    }

    private final Observable<A1> observable1;
    private final Observable<A2> observable2;
    private final Observable<A3> observable3;
    private final Action0 before;
    private final Action1<A1> result1;
    private final Action1<A2> result2;
    private final Action1<A3> result3;
    private final HttpLoadable loadable;
    private final String dialogTitle;
    /**
     * Non-final so that startWork can fill in the default loading text when the builder gave an
     * empty or null value.
     */
    private String dialogContent;
    /**
     * The caller's callback, which gets every item and the first error. Without one, startWork
     * sets an HttpCallback whose onSuccessful does nothing; it only gives errors the shared
     * wrap-and-log handling.
     */
    private HttpCallback<Object> callback;

    private Concat3Helper(Builder<A1, A2, A3> builder) {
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
     * Returns null if any of the three Observables is missing; there is no callback check because
     * a callback is created here when the caller gave none.
     */
    private Subscription startWork() {
        // Checked before any chaining, since operators are called on each source below. When a
        // source is null, no dialog is shown and nothing is subscribed.
        if (observable1 == null || observable2 == null || observable3 == null) {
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

        // Shared terminal observer for the whole concat. onNext forwards each item, onCompleted
        // runs once after all three sources finish, and onError runs once for the first failure.
        Observer<Object> httpCallback = new Observer<Object>() {

            @Override
            public void onCompleted() {
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Dismissed unconditionally here, unlike onCompleted, which leaves the dialog up
                // while isKeepShowing is true.
                if (loadable != null) {
                    loadable.dismissHttpDialog();
                }
                callback.onError(e);
            }

            @Override
            public void onNext(Object t) {
                callback.onSuccessful(t);
            }

        };

        // Each source is subscribed on io and its items are moved to the main thread before the
        // result action, so result1 to result3 can touch the UI. The second subscribeOn does not
        // change where the source runs.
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

        Observable<A3> observableResult3 = observable3
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a3 -> {
                    if (result3 != null) {
                        result3.call(a3);
                    }
                });

        // Example: sources emitting a, b and c run result1(a), onSuccessful(a), result2(b),
        // onSuccessful(b), result3(c), onSuccessful(c), then onCompleted. If source two errors,
        // result3 and source three never run.
        return Observable.concat(observableResult1, observableResult2, observableResult3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    // Runs on the main thread because of the subscribeOn that follows, at
                    // subscribe time and before any source is subscribed. It shows the dialog,
                    // then sets the title, which may be null, and then the content.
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

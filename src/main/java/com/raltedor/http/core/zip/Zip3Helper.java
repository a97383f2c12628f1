/*
 * Runs three requests at the same time and combines their results in triples. startWork wraps each
 * source so its request runs on an io thread and its items arrive on the mainThread scheduler,
 * where the optional result1, result2 and result3 see each item as it comes; Observable.zip then
 * groups the items by position and passes each triple to result, whose value goes to
 * callback.onSuccessful. The loadable dialog is shown and before runs at subscription, and the
 * dialog is dismissed on completion or error. A Builder gathers the settings, and its toSubscribe
 * starts the work unless clazz is null.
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
import rx.functions.Func3;
import rx.schedulers.Schedulers;

/**
 * description：三个接口并发
 */
public class Zip3Helper<A1, A2, A3, T> {

    private final Observable<A1> observable1;
    private final Observable<A2> observable2;
    private final Observable<A3> observable3;
    private final Action0 before;

    private final Func3<A1, A2, A3, T> result;

    private final Action1<A1> result1;
    private final Action1<A2> result2;
    private final Action1<A3> result3;

    private final HttpLoadable loadable;
    private final String dialogTitle;

    /**
     * Not final because startWork replaces a null or empty value with the default loading text
     * before the dialog is filled.
     */
    private String dialogContent;

    private final HttpCallback<T> callback;

    private Zip3Helper(Builder<A1, A2, A3, T> builder) {
        this.observable1 = builder.observable1;
        this.observable2 = builder.observable2;
        this.observable3 = builder.observable3;
        this.before = builder.before;

        this.result1 = builder.result1;
        this.result2 = builder.result2;
        this.result3 = builder.result3;

        this.result = builder.result;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        // 设置网络请求接口
        this.callback = builder.callback;
    }

    /**
     * Returns null after logging when any of the three sources or the callback is missing, so
     * callers of toSubscribe must handle a null Subscription.
     */
    private Subscription startWork() {
        if (observable1 == null || observable2 == null || observable3 == null) {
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
                // After success the dialog stays up when isKeepShowing is true; onError below
                // dismisses it in every case.
                if (loadable != null && !loadable.isKeepShowing()) {
                    loadable.dismissHttpDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadable != null) {
                    loadable.dismissHttpDialog();
                }
                // Reached when any source fails or when a per-source action or result throws; zip
                // then unsubscribes from the remaining sources, so the callback gets a single
                // error.
                callback.onError(e);
            }

            @Override
            public void onNext(T t) {
                callback.onSuccessful(t);
            }
        };

        // The local variable shadows the field: subscribeOn(io) runs the request away from the
        // mainThread scheduler, observeOn returns each item to that scheduler so result1 runs
        // there, and the later subscribeOn only moves the subscription of this wrapper.
        Observable<A1> observable1 = this.observable1.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a1 -> {
                    // Fires for every item of this source, paired or not: if the sources emit one,
                    // two and three items, result1 runs once, result2 twice, result3 three times,
                    // and onSuccessful once.
                    if (result1 != null) {
                        result1.call(a1);
                    }
                });

        Observable<A2> observable2 = this.observable2.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a2 -> {
                    if (result2 != null) {
                        result2.call(a2);
                    }
                });

        // The third source gets the same wrapping, so all three requests can be in flight at once
        // on separate io workers.
        Observable<A3> observable3 = this.observable3.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(a3 -> {
                    if (result3 != null) {
                        result3.call(a3);
                    }
                });

        // zip emits as many values as the shortest source has items and completes when a source
        // has completed with nothing left to group; without a result function every triple becomes
        // null, and that null is passed to onSuccessful.
        return Observable.zip(observable1, observable2, observable3, (a1, a2, a3) -> {
            if (result != null) {
                return result.call(a1, a2, a3);
            }
            return null;
        })
                .subscribeOn(Schedulers.io())
                // 回调到主线程,处理请求结果
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    //显示loading
                    if (loadable != null) {
                        // These calls run in doOnSubscribe on the mainThread scheduler, before any
                        // source is subscribed, and before is called once the dialog has been
                        // shown and filled.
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
                .subscribe(httpCallback);
    }

    public static final class Builder<A1, A2, A3, T> {

        private final Observable<A1> observable1;
        private final Observable<A2> observable2;
        private final Observable<A3> observable3;
        private Action0 before;

        private Func3<A1, A2, A3, T> result;

        private Action1<A1> result1;
        private Action1<A2> result2;
        private Action1<A3> result3;

        private HttpLoadable loadable;

        private String dialogTitle;
        private String dialogContent;

        private HttpCallback<T> callback;

        /**
         * Only tested for null in toSubscribe; passing the Class also lets the compiler infer T at
         * the builder call.
         */
        private final Class<T> clazz;

        private Builder(Observable<A1> observable1, Observable<A2> observable2, Observable<A3> observable3,
                        Class<T> clazz) {
            this.observable1 = observable1;
            this.observable2 = observable2;
            this.observable3 = observable3;
            this.clazz = clazz;
        }

        /**
         * @param observable1 第一个网络请求的obs
         * @param observable2 第二个网络请求的obs
         * @param observable3 第三个网络请求的obs
         */
        public static <A1, A2, A3, T> Builder<A1, A2, A3, T> builder(Observable<A1> observable1,
                                                                    Observable<A2> observable2,
                                                                    Observable<A3> observable3,
                                                                    Class<T> clazz) {
            return new Builder<>(observable1, observable2, observable3, clazz);
        }

        /**
         * 耗时操作之前
         */
        public Builder<A1, A2, A3, T> before(Action0 before) {
            this.before = before;
            return this;
        }

        /**
         * Action on the mainThread scheduler for each item of the first source as it arrives,
         * before zip groups it; result2 and result3 work the same way for their sources.
         */
        public Builder<A1, A2, A3, T> result1(Action1<A1> result1) {
            this.result1 = result1;
            return this;
        }

        public Builder<A1, A2, A3, T> result2(Action1<A2> result2) {
            this.result2 = result2;
            return this;
        }

        public Builder<A1, A2, A3, T> result3(Action1<A3> result3) {
            this.result3 = result3;
            return this;
        }

        /**
         * Combines one item from each source into the value handed to onSuccessful; without it
         * that value is null.
         */
        public Builder<A1, A2, A3, T> result(Func3<A1, A2, A3, T> result) {
            this.result = result;
            return this;
        }

        /**
         * 控制加载的view
         */
        public Builder<A1, A2, A3, T> loadable(HttpLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        /**
         * loading标题
         */
        public Builder<A1, A2, A3, T> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        /**
         * loading内容
         */
        public Builder<A1, A2, A3, T> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        /**
         * 请求结果的回调
         */
        public Builder<A1, A2, A3, T> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * 初始化网络请求参数
         */
        private Zip3Helper<A1, A2, A3, T> request() {
            return new Zip3Helper<>(this);
        }

        /**
         * 订阅完成，返回订阅者
         */
        public Subscription toSubscribe() {
            // A null clazz returns null without subscribing and without logging, unlike the
            // missing-source and missing-callback cases in startWork.
            if (clazz == null) {
                return null;
            }
            // Each call builds a fresh helper from the current settings and subscribes again, so
            // calling it twice starts all three requests twice.
            return request().startWork();
        }

    }

}

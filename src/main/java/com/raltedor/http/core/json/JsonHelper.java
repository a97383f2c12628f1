/*
 * Sends one request whose body is a JSON string and reports the result on the Android main thread,
 * with an optional file-style progress dialog. The Builder gathers the settings. toSubscribe
 * builds a JsonHelper and calls startUpload, which checks the required pieces, wraps jsonParams in
 * an okhttp RequestBody, asks requestService for the observable of that body, and subscribes an
 * Observer that forwards items and errors to callback. Any missing piece is logged and makes
 * toSubscribe return null without subscribing.
 */
package com.raltedor.http.core.json;

import android.text.TextUtils;
import android.util.Log;

import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.FileLoadable;
import com.raltedor.http.schedulers.AndroidSchedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * helper for json
 *
 */

public class JsonHelper<T> {

    private final Action0 before;

    /**
     * Optional; called with each item on the main thread before callback.onSuccessful gets the
     * same item.
     */
    private final Action1<T> filter;

    private final FileLoadable loadable;

    private final String dialogTitle;

    private String dialogContent;

    private String requestType;

    private Observable<T> observable;

    private final String jsonParams;

    private final JsonCall<T> requestService;

    private final HttpCallback<T> callback;

    private JsonHelper(Builder<T> builder) {
        this.observable = builder.observable;
        this.before = builder.before;
        this.filter = builder.filter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.requestType = builder.requestType;
        this.jsonParams = builder.jsonParams;
        this.requestService = builder.requestService;
        this.callback = builder.callback;
    }

    /**
     * Checks run in this order: callback, jsonParams, then requestService and the observable it
     * returns; the first one that fails logs and returns null.
     */
    private Subscription startUpload() {
        if (callback == null) {
            Log.e("初始化callback错误", "请实现：callback(new HttpCallback())方法");
            return null;
        }

        if (TextUtils.isEmpty(jsonParams)) {
            Log.e("jsonParams为空", "jsonParams为请求参数，不能为空！");
            return null;
        }

        // The builder already starts with this content type, so this fallback only matters when
        // requestType(...) was given null or an empty string.
        if (TextUtils.isEmpty(requestType)) {
            requestType = "application/json; charset=utf-8";
        }
        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "加载中，请稍候……";
        }

        Observer<T> httpCallback = new Observer<T>() {
            @Override
            public void onCompleted() {
                // Unlike Concat4Helper, completion always dismisses the dialog; there is no
                // keep-showing check.
                if (loadable != null) {
                    loadable.dismissFileDialog();
                }
            }

            @Override
            public void onError(Throwable content) {
                if (loadable != null) {
                    loadable.dismissFileDialog();
                }
                callback.onError(content);
            }

            @Override
            public void onNext(T t) {
                callback.onSuccessful(t);
            }
        };

        // The body is built before requestService is checked, so it is dropped when requestService
        // turns out to be null.
        RequestBody requestBody = RequestBody.create(MediaType.parse(requestType), jsonParams);
        if (requestService == null) {
            Log.e("初始化requestService错误", "请实现：requestService(new UploadFileCall())方法");
            return null;
        }
        // The observable that gets subscribed comes from requestService and carries this body.
        observable = requestService.uploadFile(requestBody);
        if (observable == null) {
            Log.e("初始化observable错误", "请检查实现：requestService(new UploadFileCall())方法");
            return null;
        }
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    if (loadable != null) {
                        loadable.showProgressDialog();
                    }
                    if (loadable != null) {
                        loadable.setFileDialogTitle(dialogTitle);
                    }
                    if (loadable != null) {
                        loadable.setFileDialogContent(dialogContent);
                    }
                    if (before != null) {
                        before.call();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(t -> {
                    if (filter != null) {
                        filter.call(t);
                    }
                })
                .subscribe(httpCallback);
    }

    public static final class Builder<T> {

        private final Observable<T> observable;

        private Action0 before;

        private Action1<T> filter;

        private FileLoadable loadable;

        private String dialogTitle;

        private String dialogContent;

        /**
         * Default content type; startUpload also falls back to it when this is set to null or
         * empty.
         */
        private String requestType = "application/json; charset=utf-8";

        private String jsonParams;

        private JsonCall<T> requestService;

        private HttpCallback<T> callback;

        private Builder(Observable<T> observable) {
            this.observable = observable;
        }

        public static <T> Builder<T> jsonRequest(Observable<T> observable) {
            return new Builder<>(observable);
        }

        public Builder<T> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<T> filter(Action1<T> filter) {
            this.filter = filter;
            return this;
        }

        public Builder<T> loadable(FileLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<T> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<T> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        public Builder<T> requestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        public Builder<T> jsonParams(String jsonParams) {
            this.jsonParams = jsonParams;
            return this;
        }

        public Builder<T> requestService(JsonCall<T> requestService) {
            this.requestService = requestService;
            return this;
        }

        public Builder<T> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call starts a new request; the returned subscription is null when a check in
         * startUpload fails.
         */
        public Subscription toSubscribe() {
            return new JsonHelper<>(this).startUpload();
        }
    }
}

/*
 * Uploads one file as a multipart part through Retrofit and RxJava, optionally mirroring progress
 * in a dialog. Builder.upload collects the settings, and toSubscribe hands them to startUpload.
 * That method checks the callback and file, fills in defaults, wraps the file into a form-data
 * part, and gets the Observable from the UploadFileCall using the service created by
 * RetrofitUtils. The request is subscribed on the io scheduler and results arrive on the main
 * thread, where the filter runs before callback.onSuccessful. The dialog is shown on subscribe and
 * dismissed on completion or error.
 */
package com.raltedor.http.stream.upload;

import android.text.TextUtils;
import android.util.Log;

import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.FileLoadable;
import com.raltedor.http.schedulers.AndroidSchedulers;
import com.raltedor.http.stream.listener.ProgressListener;
import com.raltedor.http.utils.RetrofitUtils;

import java.io.File;
import java.math.BigDecimal;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * @param <T> 请求返回的泛型
 * @param <S> UploadFileCall<T,S>的定义
 */

public class UploadFile<T, S> {

    /**
     * Service interface class passed to RetrofitUtils.createRequestService.
     */
    private final Class<S> clazz;
    private final ProgressListener progressListener;
    private final Action0 before;
    private final Action1<T> filter;
    private final FileLoadable loadable;
    private final HttpCallback<T> callback;
    private final UploadFileCall<T, S> requestService;
    private final String filePath;
    private Observable<T> observable;
    private String dialogTitle;
    private String dialogContent;
    /**
     * fileType and fileParams are not final because startUpload replaces null or empty values with
     * defaults.
     */
    private String fileType;
    private String fileParams;

    /**
     * 文件上传初始化
     */
    private UploadFile(UploadFile.Builder<T, S> builder) {
        this.observable = builder.observable;
        this.clazz = builder.clazz;
        this.progressListener = builder.progressListener;
        this.before = builder.before;
        this.filter = builder.filter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.fileType = builder.fileType;
        this.filePath = builder.filePath;
        this.fileParams = builder.fileParams;
        this.requestService = builder.requestService;
        this.callback = builder.callback;
    }

    /**
     * 文件上传
     */
    private Subscription startUpload() {
        // Unlike the download path, the callback is required here, because onNext and onError
        // below call it without a null check; if it is missing, the method logs and returns null.
        if (callback == null) {
            Log.e("初始化callback错误", "请实现：callback(new HttpCallback())方法");
            return null;
        }
        // filePath must name an existing file, file name included; an empty path or a missing file
        // logs and returns null before any request is built.
        if (TextUtils.isEmpty(filePath)) {
            Log.e("filePath为空", "filePath为文件详细路径，不能为空！");
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e("!file.exists()", "filePath为文件详细路径，末尾包含文件名：" + filePath);
            return null;
        }
        // Two defaults meet here: the builder starts fileType at image/png, but a fileType set to
        // null or empty becomes multipart/form-data. So never calling fileType gives image/png,
        // while fileType("") gives multipart/form-data.
        if (TextUtils.isEmpty(fileType)) {
            fileType = "multipart/form-data";
        }
        // A null or empty field name falls back to file, the same value the builder starts with.
        if (TextUtils.isEmpty(fileParams)) {
            fileParams = "file";
        }
        if (TextUtils.isEmpty(dialogTitle)) {
            dialogTitle = "文件上传";
        }
        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "文件上传中，请稍候……";
        }
        // onCompleted only dismisses the dialog; results reach the callback through onNext alone.
        Observer<T> httpCallback = new Observer<T>() {
            @Override
            public void onCompleted() {
                if (loadable != null) {
                    loadable.dismissFileDialog();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadable != null) {
                    loadable.dismissFileDialog();
                }
                callback.onError(e);
            }

            @Override
            public void onNext(T body) {
                callback.onSuccessful(body);
            }
        };
        // Progress is shown in KB. With 1536 of 4096 bytes sent, the dialog shows 2 of 4, because
        // progress is rounded half up.
        S service = RetrofitUtils.getInstance().createRequestService(clazz, (progress, total, isFinish) -> {
            if (progressListener != null) {
                progressListener.onProgress(progress, total, isFinish);
            }
            if (loadable != null && total > 0 && progress > 0) {
                int pro = new BigDecimal(progress / 1024.0).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .intValue();
                // The maximum is truncated, not rounded: a total of 5000 bytes gives 4.
                loadable.setDialogMaxProgress((int) (total / 1024));
                loadable.setDialogProgress(pro);
            }
        });
        // The whole file becomes the part body, typed by fileType.
        RequestBody requestBody = RequestBody.create(MediaType.parse(fileType), file);
        // The part's form field is fileParams and its filename is the file's own name: with the
        // defaults and filePath /sdcard/a.png, the part is named file with filename a.png.
        MultipartBody.Part body = MultipartBody.Part.createFormData(fileParams, file.getName(), requestBody);
        // The service and part are already built, but without an UploadFileCall nothing is
        // subscribed and null is returned.
        if (requestService == null) {
            Log.e("初始化requestService错误", "请实现：requestService(new UploadFileCall())方法");
            return null;
        }
        // The Observable given to the builder is replaced here by the one the UploadFileCall
        // builds from the service and part.
        observable = requestService.uploadFile(service, body);
        if (observable == null) {
            Log.e("初始化observable错误", "请检查实现：requestService(new UploadFileCall())方法");
            return null;
        }
        // subscribeOn(io) sits nearest the source, so the upload is subscribed on the io
        // scheduler; the later subscribeOn(mainThread) makes the doOnSubscribe dialog setup run on
        // the main thread.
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

    public static final class Builder<T, S> {

        private final Class<S> clazz;
        private final Observable<T> observable;
        private ProgressListener progressListener;
        private Action0 before;
        private Action1<T> filter;
        private FileLoadable loadable;
        private String dialogTitle;
        private String dialogContent;
        /**
         * Used when the setter is never called; startUpload decides what a null or empty value
         * becomes.
         */
        private String fileType = "image/png";
        private String filePath;
        private String fileParams = "file";
        private UploadFileCall<T, S> requestService;
        private HttpCallback<T> callback;

        private Builder(Class<S> clazz, Observable<T> observable) {
            this.clazz = clazz;
            this.observable = observable;
        }

        /**
         * 上传文件方法
         */
        public static <T, S> Builder<T, S> upload(Class<S> clazz, Observable<T> observable) {
            // The sole way to obtain a Builder, since its constructor is private.
            return new Builder<>(clazz, observable);
        }

        public Builder<T, S> progressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public Builder<T, S> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<T, S> filter(Action1<T> filter) {
            this.filter = filter;
            return this;
        }

        public Builder<T, S> loadable(FileLoadable loadable) {
            this.loadable = loadable;
            return this;
        }

        public Builder<T, S> dialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
            return this;
        }

        public Builder<T, S> dialogContent(String dialogContent) {
            this.dialogContent = dialogContent;
            return this;
        }

        public Builder<T, S> fileType(String fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder<T, S> filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder<T, S> fileParams(String fileParams) {
            this.fileParams = fileParams;
            return this;
        }

        public Builder<T, S> requestService(UploadFileCall<T, S> requestService) {
            this.requestService = requestService;
            return this;
        }

        public Builder<T, S> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call builds a new UploadFile from the current settings and starts another upload;
         * null means a check in startUpload failed and no request was made.
         */
        public Subscription toSubscribe() {
            return new UploadFile<>(this).startUpload();
        }
    }
}

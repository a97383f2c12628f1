/*
 * Uploads several files in one multipart request through Retrofit and RxJava, optionally mirroring
 * progress in a dialog. Builder.files turns each existing file into a form-data RequestBody keyed
 * by field name and filename, and toSubscribe passes the finished map to startUpload. That method
 * checks the callback and the map and creates the service with a progress hook. It then asks the
 * UploadFilesCall for the Observable and subscribes on the io scheduler, with results on the main
 * thread, where the filter runs before callback.onSuccessful. The dialog opens on subscribe and
 * closes on completion or error.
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
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * @param <T> 请求返回的泛型
 * @param <S> UploadFilesCall<T,S>的定义
 */

public class UploadFiles<T, S> {
    private final Class<S> clazz;
    private final ProgressListener progressListener;
    private final Action0 before;
    private final Action1<T> filter;
    private final FileLoadable loadable;
    private final HttpCallback<T> callback;
    private final UploadFilesCall<T, S> requestService;
    /**
     * Keys carry both the form field name and the filename; Builder.files builds them.
     */
    private final Map<String, RequestBody> requestBodyMap;
    private Observable<T> observable;
    private String dialogTitle;
    private String dialogContent;

    /**
     * 多文件上传初始化
     */
    private UploadFiles(Builder<T, S> builder) {
        this.observable = builder.observable;
        this.clazz = builder.clazz;
        this.progressListener = builder.progressListener;
        this.before = builder.before;
        this.filter = builder.filter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.requestService = builder.requestService;
        this.callback = builder.callback;
        // Holds the builder's own map object; the map is not copied.
        this.requestBodyMap = builder.requestBodyMap;
    }

    /**
     *
     * 多文件上传
     *
     */

    private Subscription startUpload() {
        // Required because onNext and onError below call it without a null check.
        if (callback == null) {
            Log.e("初始化callback错误", "请实现：callback(new HttpCallback())方法");
            return null;
        }
        // When no files were added, or files() skipped all of them, no request is made; unlike the
        // other early exits here, this one returns null without logging.
        if (requestBodyMap == null || requestBodyMap.size() == 0) {
            return null;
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
        // Each progress report goes unchanged to the progressListener and, scaled to KB, to the
        // dialog: 1536 of 4096 bytes shows 2 of 4, and a total of 5000 bytes gives a maximum of 4.
        S service = RetrofitUtils.getInstance().createRequestService(clazz, (progress, total, isFinish) -> {
            if (progressListener != null) {
                progressListener.onProgress(progress, total, isFinish);
            }
            if (loadable != null && total > 0 && progress > 0) {
                int pro = new BigDecimal(progress / 1024.0).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .intValue();
                loadable.setDialogMaxProgress((int) (total / 1024));
                loadable.setDialogProgress(pro);
            }
        });
        if (requestService == null) {
            Log.e("初始化requestService错误", "请实现：requestService(new UploadFilesCall())方法");
            return null;
        }
        // The service and the whole map go to the UploadFilesCall, which decides how the map
        // becomes request parts.
        observable = requestService.uploadFiles(service, requestBodyMap);
        if (observable == null) {
            Log.e("初始化observable错误", "请检查实现：requestService(new UploadFilesCall())方法");
            return null;
        }
        // subscribeOn(io) nearest the source sets the upload's thread; the later
        // subscribeOn(mainThread) makes the doOnSubscribe dialog setup run on the main thread.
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

    /**
     *
     * 多文件上传构造器
     *
     */

    public static final class Builder<T, S> {

        private final Class<S> clazz;
        private final Observable<T> observable;
        private ProgressListener progressListener;
        private Action0 before;
        private Action1<T> filter;
        private FileLoadable loadable;
        private String dialogTitle;
        private String dialogContent;
        private UploadFilesCall<T, S> requestService;
        private HttpCallback<T> callback;
        /**
         * Created once per Builder and filled only through files().
         */
        private final Map<String, RequestBody> requestBodyMap;
        /**
         * Read at each files() call, so fileParams must be set before the files it names. The
         * first files() call made while it is null or empty stores files here, and later calls
         * keep using that value.
         */
        private String fileParams;

        private Builder(Class<S> clazz, Observable<T> observable) {
            this.clazz = clazz;
            this.observable = observable;
            this.requestBodyMap = new HashMap<>();
        }

        /**
         * 上传文件方法
         */
        public static <T, S> Builder<T, S> uploadFiles(Class<S> clazz, Observable<T> observable) {
            // The sole way to obtain a Builder, since its constructor is private.
            return new Builder<>(clazz, observable);
        }

        /**
         * 多文件上传添加文件
         *
         * @param file 需要上传的文件
         * @return Builder 多文件上传构造器
         */
        public Builder<T, S> files(File file) {
            // Null or missing files are skipped without notice, so the map may stay empty and
            // startUpload then returns null.
            if (file != null && file.exists()) {
                // Every file gets the media type multipart/form-data, whatever its contents.
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                if (TextUtils.isEmpty(fileParams)) {
                    fileParams = "files";
                }
                // The key splices the filename after the field name: with field files and file
                // a.png it is files"; filename="a.png, which inside a quoted name attribute reads
                // name="files"; filename="a.png". Two files with the same name and field give the
                // same key, so the later one replaces the earlier.
                requestBodyMap.put(fileParams + "\"; filename=\"" + file.getName(), requestBody);
            }
            return this;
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

        public Builder<T, S> requestService(UploadFilesCall<T, S> requestService) {
            this.requestService = requestService;
            return this;
        }

        public Builder<T, S> callback(HttpCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public Builder<T, S> fileParams(String fileParams) {
            this.fileParams = fileParams;
            return this;
        }

        public Subscription toSubscribe() {
            // Each call builds a new UploadFiles sharing this builder's map and starts another
            // upload; null means a check in startUpload failed.
            return new UploadFiles<>(this).startUpload();
        }
    }
}

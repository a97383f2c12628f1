/*
 * Runs one file download through Retrofit and RxJava, optionally mirroring it in a progress
 * dialog. Builder.download collects the settings, and toSubscribe copies them into a DownloadFile.
 * Its startDownload creates the service with a progress hook, asks the DownLoadCall for the
 * response Observable and subscribes to it. The request is subscribed on the io scheduler and
 * results arrive on the main thread, where the filter runs before the callback sees each response.
 * The dialog is shown on subscribe and dismissed on completion or error.
 */
package com.raltedor.http.stream.download;

import android.text.TextUtils;
import android.util.Log;

import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.FileLoadable;
import com.raltedor.http.schedulers.AndroidSchedulers;
import com.raltedor.http.stream.listener.ProgressListener;
import com.raltedor.http.utils.RetrofitUtils;

import java.math.BigDecimal;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * @param <T> DownLoadCall<T> 文件下载
 */

public class DownloadFile<T> {

    /**
     * Runs on the main thread when subscription starts, after the dialog is set up.
     */
    private final Action0 before;
    private final Action1<Response<ResponseBody>> filter;
    private final FileLoadable loadable;
    private final HttpCallback<Response<ResponseBody>> callback;
    private final Class<T> clazz;
    private final ProgressListener progressListener;
    private final DownLoadCall<T> responseService;
    /**
     * Not final, because startDownload writes the default text here when the builder left it null
     * or empty.
     */
    private String dialogTitle;
    private String dialogContent;

    /**
     * 文件下载初始化
     */
    private DownloadFile(Builder<T> builder) {
        // Values are copied at toSubscribe time, so builder changes made afterwards do not reach a
        // download already started.
        this.clazz = builder.clazz;
        this.progressListener = builder.progressListener;
        this.responseService = builder.responseService;
        this.before = builder.before;
        this.filter = builder.filter;
        this.loadable = builder.loadable;
        this.dialogTitle = builder.dialogTitle;
        this.dialogContent = builder.dialogContent;
        this.callback = builder.callback;
    }

    /**
     * 文件下载
     */
    private Subscription startDownload() {
        // TextUtils.isEmpty treats null and empty alike, so either gets the default title.
        if (TextUtils.isEmpty(dialogTitle)) {
            dialogTitle = "文件下载";
        }
        if (TextUtils.isEmpty(dialogContent)) {
            dialogContent = "文件下载中，请稍候……";
        }
        // onCompleted only dismisses the dialog; results reach the callback through onNext alone.
        Observer<Response<ResponseBody>> httpCallback = new Observer<Response<ResponseBody>>() {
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
                // callback(...) is optional, so a download without one ends here.
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onNext(Response<ResponseBody> response) {
                if (callback != null) {
                    callback.onSuccessful(response);
                }
            }
        };
        // Each progress report goes unchanged to the progressListener and, scaled to KB, to the
        // dialog.
        T service = RetrofitUtils.getInstance().createResponseService(clazz, (progress, total, isFinish) -> {
            if (progressListener != null) {
                progressListener.onProgress(progress, total, isFinish);
            }
            // Progress is shown in KB, rounded half up, so 1536 bytes gives 2.
            if (loadable != null && total > 0 && progress > 0) {
                int pro = new BigDecimal(progress / 1024.0).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .intValue();
                // The maximum is truncated, not rounded: a total of 5000 bytes gives 4.
                loadable.setDialogMaxProgress((int) (total / 1024));
                loadable.setDialogProgress(pro);
            }
        });
        // Without a DownLoadCall there is no Observable to subscribe to, so nothing starts and the
        // caller gets null instead of a Subscription.
        if (responseService == null) {
            Log.e("初始化responseService错误", "请实现：requestService(new DownLoadCall())方法");
            return null;
        }
        Observable<Response<ResponseBody>> observable = responseService.downloadFile(service);
        if (observable == null) {
            Log.e("初始化observable错误", "请检查实现：responseService(new DownLoadCall())方法");
            return null;
        }
        // subscribeOn(io) sits nearest the source, so the request itself is subscribed on the io
        // scheduler; the later subscribeOn(mainThread) moves only the subscription steps below it,
        // so the doOnSubscribe block touches the dialog on the main thread.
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
                    // before runs after the dialog is configured and before the subscription
                    // reaches the request.
                    if (before != null) {
                        before.call();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> {
                    if (filter != null) {
                        filter.call(response);
                    }
                })
                .subscribe(httpCallback);
    }

    /**
     * Builder for one download. Only clazz is required when it is created; without a callback, the
     * response reaches only the filter.
     */
    public static final class Builder<T> {

        /**
         * The only value fixed at creation; every other setting is optional and stays null unless
         * set.
         */
        private final Class<T> clazz;
        private ProgressListener progressListener;
        private DownLoadCall<T> responseService;
        private Action0 before;
        private Action1<Response<ResponseBody>> filter;
        private FileLoadable loadable;
        private String dialogTitle;
        private String dialogContent;
        private HttpCallback<Response<ResponseBody>> callback;

        private Builder(Class<T> clazz) {
            this.clazz = clazz;
        }

        /**
         * 下载文件方法
         */
        public static <T> Builder<T> download(Class<T> clazz) {
            // The sole way to obtain a Builder, since its constructor is private.
            return new Builder<>(clazz);
        }

        public Builder<T> progressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public Builder<T> responseService(DownLoadCall<T> responseService) {
            this.responseService = responseService;
            return this;
        }

        public Builder<T> before(Action0 before) {
            this.before = before;
            return this;
        }

        public Builder<T> filter(Action1<Response<ResponseBody>> filter) {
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

        public Builder<T> callback(HttpCallback<Response<ResponseBody>> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call builds a new DownloadFile from the current settings and starts another
         * request; it returns null when responseService is unset or its downloadFile returns null.
         */
        public Subscription toSubscribe() {
            return new DownloadFile<>(this).startDownload();
        }
    }
}

package com.raltedor.http.core;

import android.util.Log;

import com.raltedor.http.exception.ExceptionHandle;

import rx.Observer;

/**
 * 把错误统一包装为 ResponeThrowable 并记录日志，子类只需实现 onSuccessful。
 */
public abstract class HttpCallback<T> implements Observer<T> {

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // A ResponeThrowable goes to onFailed as it is; any other throwable is classified by
        // ExceptionHandle first, so it is logged once with its own message.
        if (e instanceof ExceptionHandle.ResponeThrowable) {
            onFailed((ExceptionHandle.ResponeThrowable) e);
        } else {
            onFailed(ExceptionHandle.handleException(e));
        }
    }

    @Override
    public void onNext(T t) {
        onSuccessful(t);
    }

    public abstract void onSuccessful(T t);

    /**
     * Only logs; subclasses get no failure hook, and a null argument logs a fixed message instead
     * of e.message.
     */
    private void onFailed(ExceptionHandle.ResponeThrowable e) {
        Log.e(" onError() >>> ", e == null ? "无法连接服务器" : e.message);
    }

}

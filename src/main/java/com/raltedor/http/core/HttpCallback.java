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
        // Only an existing ResponeThrowable goes to onFailed; any other throwable is wrapped with
        // code 1000 and fed back through onError, so it is logged exactly once on the second pass.
        if (e instanceof ExceptionHandle.ResponeThrowable) {
            onFailed(ExceptionHandle.handleException(e));
        } else {
            onError(new ExceptionHandle.ResponeThrowable(e, 1000));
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

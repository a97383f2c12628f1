package com.raltedor.http.core.json;

import okhttp3.RequestBody;

import rx.Observable;

/**
 * JsonCall RequestService
 *
 * @param <T> t
 */
public interface JsonCall<T> {

    /**
     * uploadFile
     *
     * @param body body
     * @return Observable
     */
    Observable<T> uploadFile(RequestBody body);
}

package com.raltedor.http.stream.upload;

import okhttp3.MultipartBody;

import rx.Observable;

/**
 *
 * @param <T> 请求返回的泛型
 * @param <S> retrofit.create(T t)的定义
 */

public interface UploadFileCall<T,S> {

    /**
     * Receives the service and the prepared multipart part and returns the upload request.
     */
    Observable<T> uploadFile(S service, MultipartBody.Part file);

}

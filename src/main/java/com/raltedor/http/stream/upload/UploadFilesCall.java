package com.raltedor.http.stream.upload;

import java.util.Map;

import okhttp3.RequestBody;

import rx.Observable;

/**
 * 定义OkHttpClient请求的接口
 *
 * @param <T> 请求返回的泛型
 * @param <S> retrofit.create(T t)的定义
 */

public interface UploadFilesCall<T, S> {

    /**
     * requestBodyMap keys already hold the field name and file name for each part header; the map
     * is passed as built.
     */
    Observable<T> uploadFiles(
            S service,
            Map<String, RequestBody> requestBodyMap
    );
}

/*
 * Lets the caller turn the service created for a download into its response Observable.
 */
package com.raltedor.http.stream.download;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;

/**
 * 定义OkHttpClient请求的接口
 *
 * @param <T> 限定泛型类型
 */


public interface DownLoadCall<T> {

    Observable<Response<ResponseBody>> downloadFile(T service);
}

/*
 * Reports a transfer's progress so far, its total, and whether it is done.
 */
package com.raltedor.http.stream.listener;

/**
 * 下载上传进度回调接口
 *
 */

public interface ProgressListener {

    void onProgress(long progress, long total, boolean done);
}

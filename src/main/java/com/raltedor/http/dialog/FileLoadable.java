package com.raltedor.http.dialog;

/**
 * Callbacks for a download progress dialog. Progress values are read against the maximum set by
 * setDialogMaxProgress.
 */
public interface FileLoadable {
    /**
     * 显示下载进度条窗体
     */
    void showProgressDialog();

    /**
     * 关闭下载进度条窗体
     */
    void dismissFileDialog();

    /**
     * 设置下载进度条窗体的标题
     * @param title 标题
     */
    void setFileDialogTitle(String title);

    /**
     * 设置下载进度条窗体的内容
     * @param content 内容
     */
    void setFileDialogContent(String content);

    /**
     * 设置下载进度条窗体的最大值
     * @param maxProgress 进度条的最大值
     */
    void setDialogMaxProgress(int maxProgress);

    /**
     * 设置下载进度条窗体的进度值
     * @param progress 下载的进度值
     */
    void setDialogProgress(int progress);

}

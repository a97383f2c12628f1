package com.raltedor.http.dialog;

/**
 * Callbacks for the loading dialog that the request helpers show while a request runs.
 */
public interface HttpLoadable {

    /**
     * 是否保持窗体显示
     */
    boolean isKeepShowing();

    /**
     * 显示加载窗体
     */
    void showDialog();

    /**
     * 关闭加载窗体
     */
    void dismissHttpDialog();

    /**
     * 设置加载窗体的标题
     * @param title 标题
     */
    void setHttpDialogTitle(String title);

    /**
     * 设置加载窗体的内容
     * @param content 内容
     */
    void setHttpDialogContent(String content);

}

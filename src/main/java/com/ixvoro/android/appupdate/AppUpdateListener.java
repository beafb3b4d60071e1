/*
 * Callbacks for update checks and downloads, all invoked on the main thread; after cancel() the
 * worker returns without calling them.
 */
package com.ixvoro.android.appupdate;

/**
 * 更新检查与下载的回调, 都在主线程调用
 */
public interface AppUpdateListener {

    void onCheckStart();

    /**
     * @param success 有新版本时为 true
     */
    void onCheckSuccess(boolean success);

    void onCheckFail(String message, Throwable throwable);

    void onDownloadStart();

    /**
     * @param progress 已下载的百分比 0-100
     */
    void onDownloadProgress(long progress);

    void onDownloadSuccess();

    void onDownloadFail(String message, Throwable throwable);
}

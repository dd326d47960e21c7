/*
 * Acts as its own install, uninstall and cancel listener and as a download listener, turning
 * results into notices and download-notification updates. Every install and uninstall hook returns
 * RESULT_OK, so the outcome changes only when doInBackground sees a cancel. The download callbacks
 * keep the taskId from onDownloadStart for later progress and finish calls. lock and unlock form a
 * handshake that lets a background step wait for another thread.
 */
package com.seltatro.utils.task;

import android.content.Context;

import com.seltatro.utils.downloadmanager.BaseDownloadTask;

public class ManagerTask extends AbstractManagerTask implements BaseDownloadTask.OnDownloadListener, OnCancelListener,OnInstallListener, OnUnInstallListener {

    /**
     * 日志
     */
    private static final String TAG = ManagerTask.class.getSimpleName();

    /**
     * 结果
     */
    public static final int RESULT_DOWNLOAD_FAILED = 201;
    public static final int RESULT_UNZIP_FAILED = 202;
    /**
     * RESULT_CANCEL_INSTALL is what doInBackground returns for any cancelled run, whether install
     * or uninstall.
     */
    public static final int RESULT_CANCEL_INSTALL = 203;
    public static final int RESULT_UNKNOWN = 204;
    public static final int RESULT_CANCEL_UNINSTALL = 205;

    /**
     * 通知栏
     */
    private String taskId;

    /**
     * 网络获取下载地址
     */
    public static final String RESOURCE_URL = "http://games.gamehub.example/v1/";
    public static final String DOWNLOAD_URL = "http://roms.gamehub.example/";
    public static final String LIBRARY_URL = "http://roms.gamehub.example/";

    /**
     * When this is set, onDownloadUpdate reads progress from it instead of from the task passed to
     * the callback.
     */
    private BaseDownloadTask mTask;

    /**
     * Created with the task, so an unlock that comes before doInBackground still finds it.
     */
    private Object mLocker = new Object();

    private boolean isLocked;

    /** Set by unlock until a lock takes it, so an unlock that comes first is not lost. */
    private boolean mUnlocked;


    public ManagerTask(Context context) {
        super(context);
        setOnInstallListener(this);
        setOnUnInstallListener(this);
        setOnCancelListener(this);
    }

    public void setTask(BaseDownloadTask task) {
        mTask = task;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Makes sure lock and unlock always have a monitor; the field initializer normally makes
        // it non-null already.
        if (mLocker == null) {
            mLocker = new Object();
        }
        int resultCode = super.doInBackground(params);
        // A cancel turns any code into RESULT_CANCEL_INSTALL. For example, cancel(true) during an
        // install gives onCancelled 203, which onCancelInstalled reports as a successful cancel.
        return isCancelled() ? RESULT_CANCEL_INSTALL : resultCode;
    }

    @Override
    public int onInstalling() {
        return RESULT_OK;
    }

    @Override
    public int onPendingInstalling() {
        return RESULT_OK;
    }

    @Override
    public void onInstalled(int result) {
        // Closes the download notification first and clears taskId, so a later call does not
        // finish it again.
        if (taskId != null) {
            finishDownload(taskId);
            taskId = null;
        }
        if (result == RESULT_OK) {
            popNotice("安装游戏《" + getTitle() + "》", "安装完成!", RESOURCE_URL + getUuid() + "/splash.jpg");
        } else {
            popNotice("安装游戏《" + getTitle() + "》", "安装失败 错误代码:" + result, RESOURCE_URL + getUuid() + "/splash.jpg");
        }
    }

    @Override
    public int onUnInstalling() {
        return RESULT_OK;
    }

    @Override
    public int onPendingUnInstalling() {
        return RESULT_OK;
    }

    @Override
    public void onUnInstalled(int result) {
        if (result == RESULT_OK) {
            popNotice("卸载游戏《" + getTitle() + "》", "卸载完成!", RESOURCE_URL + getUuid() + "/splash.jpg");
        } else {
            popNotice("卸载游戏《" + getTitle() + "》", "卸载失败 错误代码:" + result, RESOURCE_URL + getUuid() + "/splash.jpg");
        }
    }

    @Override
    public void onCancelInstalling() {

    }

    @Override
    public void onCancelInstalled(int result) {
        if (taskId != null) {
            finishDownload(taskId);
            taskId = null;
        }
        // Only 203 is shown as a successful cancel; any other code is shown as a failure together
        // with that code.
        if (result == RESULT_CANCEL_INSTALL) {
            popNotice("取消安装游戏《" + getTitle() + "》", "取消安装成功!", RESOURCE_URL + getUuid() + "/splash.jpg");
        } else {
            popNotice("取消安装游戏《" + getTitle() + "》", "取消安装失败:" + result, RESOURCE_URL + getUuid() + "/splash.jpg");
        }
    }

    @Override
    public void onDownloadStart() {
        // The returned id is kept for every later progress, text and finish call on this download.
        taskId = startDownload("安装游戏", RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public void onDownloadUpdate(BaseDownloadTask task) {
        if (mTask != null) {
            updateDownloadProgress(taskId, (int) mTask.getProgress(), String.format("下载游戏《%s》", getTitle()), RESOURCE_URL + getUuid() + "/splash.jpg");
        } else {
            updateDownloadProgress(taskId, (int) task.getProgress(), String.format("下载游戏《%s》", getTitle()), RESOURCE_URL + getUuid() + "/splash.jpg");
        }
    }

    @Override
    public void onDownloadCompletion(String uid) {
        // Switches the same notification to a text status instead of finishing it; onInstalled
        // finishes it later.
        updateDownloadProgress(taskId, String.format("安装游戏《%s》", getTitle()), "安装游戏中...", RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    @Override
    public void onDownloadCancel(String uid) {
        finishDownload(taskId);
        popNotice("下载游戏《" + getTitle() + "》", "下载失败", RESOURCE_URL + getUuid() + "/splash.jpg");
    }

    /**
     * Blocks the calling thread until unlock, or returns at once when unlock came first. It is
     * meant to be called from doInBackground. An interrupt also ends the wait and clears isLocked.
     */
    protected void lock() {
        // Example: an unlock followed by a lock finds mUnlocked true, sets isLocked false, skips
        // the wait and resets the flag, so each unlock releases one lock.
        synchronized (mLocker) {
            try {
                isLocked = !mUnlocked;
                while (!mUnlocked) {
                    mLocker.wait();
                }
                mUnlocked = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                isLocked = false;
            }
        }
    }

    protected void unlock() {
        synchronized (mLocker) {
            mUnlocked = true;
            // notify wakes a single waiter, matching one lock per unlock; isLocked reads false
            // here even before the waiting thread resumes.
            mLocker.notify();
            isLocked = false;
        }
    }

    public boolean isLocked() {
        return isLocked;
    }

}

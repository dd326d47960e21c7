/*
 * Runs one install or uninstall as an AsyncTask whose phases hand off to listener hooks.
 * onPreExecute and doInBackground store each hook's int code in resultCode, and onPostExecute
 * passes the final code to the finished hook. When a uuid is set, onPostExecute then broadcasts
 * success for RESULT_OK and failure for any other code. install or uninstall must start the run,
 * since they set exec, the uuid and the executor. The helper methods forward notices and download
 * progress to injected notification objects, and ask OnNeedRebinded to rebind when one reports
 * false or startDownload gets no id.
 */
package com.seltatro.utils.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeNotification;

public abstract class AbstractManagerTask extends AsyncTask<Integer, Integer, Integer> {

    public static final int RESULT_OK = 100;

    /**
     * 包信息
     */
    private String uuid;

    private String title;

    private String mPath;

    private String extra;

    /**
     * 作用
     */
    private int exec;
    /**
     * exec picks the hooks used in onPreExecute and onPostExecute; it defaults to 0, which equals
     * EXEC_INSTALL, until install or uninstall sets it.
     */
    protected final int EXEC_INSTALL = 0;
    protected final int EXEC_UNINSTALL = 1;

    /**
     * Holds the latest hook code. A phase whose listener is null leaves the previous value, so
     * doInBackground may return the code from onPreExecute, or 0.
     */
    protected int resultCode;

    /**
     * 状态
     */
    private boolean mIsComplete;
    /**
     * mIsExecute turns true when install or uninstall queues the task; mIsComplete turns true only
     * in onPostExecute or onCancelled.
     */
    private boolean mIsExecute;

    /**
     * 日志
     */
    private static final String TAG = AbstractManagerTask.class.getSimpleName();

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 接口
     */
    private OnNeedRebinded mOnNeedRebinded;
    private OnInstallListener mOnInstallListener;
    private OnUnInstallListener mOnUnInstallListener;
    private OnCancelListener mOnCancelListener;

    private DownloadNotification mDownloadNotification;
    private NoticeNotification mNoticeNotification;

    /**
     * 广播
     */
    public static final String ACTION_UPDATE_SUCCESS = "com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS";
    public static final String ACTION_UPDATE_FAILED = "com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public Context getContext() {
        return mContext;
    }

    public AbstractManagerTask(Context context) {
        mContext = context;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public boolean isExecute() {
        return mIsExecute;
    }

    public void setOnNeedRebinded(OnNeedRebinded onNeedRebinded) {
        mOnNeedRebinded = onNeedRebinded;
    }

    public void setNoticeNotification(NoticeNotification noticeNotification) {
        mNoticeNotification = noticeNotification;
    }

    /**
     * mNoticeNotification must be set before any notice is popped, because it is used without a
     * null check; a false pop asks the owner to rebind the notice service.
     */
    protected void popNotice(String title,String content,String imageURL) {
        if (!mNoticeNotification.obtainNotificationItem(title, content, imageURL).pop()) {
            if (mOnNeedRebinded != null){
                mOnNeedRebinded.onRebindNoticeNotification();
            }
        }
    }

    public void setDownloadNotification(DownloadNotification downloadNotification) {
        mDownloadNotification = downloadNotification;
    }

    /**
     * Returns the id from the download notification. When that object is absent or gives an empty
     * id, it returns one built by createDownloadTaskId from the same title and image, and requests
     * a rebind so later updates can reach a live notification.
     */
    protected String startDownload(String title,String imageURL) {
        String taskId = null;
        if (mDownloadNotification != null) {
            taskId = mDownloadNotification.startDownload(title,imageURL);
        }
        if (TextUtils.isEmpty(taskId)) {
            taskId = DownloadNotification.createDownloadTaskId(title, imageURL);
            if (mOnNeedRebinded != null) {
                mOnNeedRebinded.onRebindDownloadNotification();
            }
        }
        return taskId;
    }

    /**
     * With no download notification set, the progress is dropped without a rebind request; a false
     * return means the update was not delivered and triggers one.
     */
    protected void updateDownloadProgress(String taskId, int progress,String title,String imageURL) {
        if (mDownloadNotification != null) {
            if (!mDownloadNotification.updateDownloadProgress(taskId, progress,title,imageURL)) {
                if (mOnNeedRebinded != null) {
                    mOnNeedRebinded.onRebindDownloadNotification();
                }
            }
        }
    }

    /**
     * Same rebind rule as the progress overload, for text-only updates such as a status line after
     * the download ends.
     */
    protected void updateDownloadProgress(String taskId,String title,String content,String imageURL) {
        if (mDownloadNotification != null) {
            if (!mDownloadNotification.updateDownloadProgress(taskId, title, content, imageURL)) {
                if (mOnNeedRebinded != null) {
                    mOnNeedRebinded.onRebindDownloadNotification();
                }
            }
        }
    }

    protected void finishDownload(String taskId) {
        if (mDownloadNotification != null) {
            if (!mDownloadNotification.finishDownload(taskId)) {
                if (mOnNeedRebinded != null) {
                    mOnNeedRebinded.onRebindDownloadNotification();
                }
            }
        }
    }

    public void setOnInstallListener(OnInstallListener onInstallListener) {
        mOnInstallListener = onInstallListener;
    }

    public void setOnUnInstallListener(OnUnInstallListener onUnInstallListener) {
        mOnUnInstallListener = onUnInstallListener;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background step; when the matching listener is set,
        // doInBackground overwrites its code.
        if (exec == EXEC_INSTALL) {
            if (mOnInstallListener != null) {
                resultCode = mOnInstallListener.onInstalling();
            }
        } else if (exec == EXEC_UNINSTALL) {
            if (mOnUnInstallListener != null) {
                resultCode = mOnUnInstallListener.onUnInstalling();
            }
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        // Branches on the executed parameter rather than on exec; install and uninstall pass the
        // same constant they store in exec, so both agree.
        if (params[0] == EXEC_INSTALL) {
            if (mOnInstallListener != null) {
                resultCode = mOnInstallListener.onPendingInstalling();
            }
        } else if (params[0] == EXEC_UNINSTALL) {
            if (mOnUnInstallListener != null) {
                resultCode = mOnUnInstallListener.onPendingUnInstalling();
            }
        }
        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        if (exec == EXEC_INSTALL) {
            if (mOnInstallListener != null) {
                mOnInstallListener.onInstalled(resultCode);
            }
        } else if (exec == EXEC_UNINSTALL) {
            if (mOnUnInstallListener != null) {
                mOnUnInstallListener.onUnInstalled(resultCode);
            }
        }
        // Only tasks with a uuid broadcast, and the uuid travels as the gameId extra; for example,
        // code 100 sends ACTION_UPDATE_SUCCESS and any other code sends ACTION_UPDATE_FAILED.
        if (!TextUtils.isEmpty(uuid)) {
            sendBroadcast(resultCode == RESULT_OK ? ACTION_UPDATE_SUCCESS : ACTION_UPDATE_FAILED);
        }
        mIsComplete = true;
    }

    @Override
    protected void onCancelled(Integer resultCode) {
        // AsyncTask calls this instead of onPostExecute after cancel(true); resultCode may be
        // null, and then the listener is skipped.
        if (mOnCancelListener != null) {
            if (resultCode != null)
                mOnCancelListener.onCancelInstalled(resultCode);
        }
        if (!TextUtils.isEmpty(uuid)) {
            // Sends ACTION_UPDATE_SUCCESS with the gameId for every cancel of a task with a uuid,
            // whatever the code.
            Intent intent = new Intent(ACTION_UPDATE_SUCCESS);
            intent.putExtra("gameId", uuid);
            mContext.sendBroadcast(intent);
        }
        mIsComplete = true;
    }

    public void install(String uuid) {
        this.uuid = uuid;
        exec = EXEC_INSTALL;
        mIsExecute = true;
        // Installs run on the shared thread pool, so several can proceed at once. An AsyncTask
        // instance runs only once, so each task serves a single install or uninstall.
        executeOnExecutor(THREAD_POOL_EXECUTOR, EXEC_INSTALL);
    }

    public void uninstall(String uuid) {
        this.uuid = uuid;
        exec = EXEC_UNINSTALL;
        mIsExecute = true;
        // Uninstalls go through the serial executor and run one after another in the order they
        // were submitted.
        executeOnExecutor(SERIAL_EXECUTOR, EXEC_UNINSTALL);
    }

    public void cancelInstall() {
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancelInstalling();
        }
        // Before install or uninstall there is nothing running. super.onCancelled calls
        // AsyncTask's own method and bypasses the override above, so this path fires no
        // onCancelInstalled and no broadcast. Otherwise cancel(true) interrupts the worker, and
        // AsyncTask routes the result to onCancelled.
        if (!isExecute()) {
            super.onCancelled(RESULT_OK);
        }else {
            cancel(true);
        }
    }

    public void sendBroadcast(String broadcast) {
        Intent intent = new Intent(broadcast);
        intent.putExtra("gameId", uuid);
        mContext.sendBroadcast(intent);
    }

    /**
     * Lets the owner reconnect notification objects after a helper call found them unavailable;
     * the callbacks run on the thread that called the helper.
     */
    public interface OnNeedRebinded {

        void onRebindDownloadNotification();

        void onRebindNoticeNotification();

    }

}

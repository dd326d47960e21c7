package com.seltatro.utils.downloadmanager;

/**
 * A runnable download task.
 * @see DownloadTask and {@link MultipleDownloadTask}
 */
public abstract class BaseDownloadTask implements Runnable {
    /** current download's uid, can be null */
    protected String uid;
    /** download icon url */
    protected String iconUrl;
    /** current download's progress */
    protected float progress;
    protected Object mTag;
    /** shows whether is cancel or not. true for cancel,false for opposite. */
    protected volatile boolean isCancel;
    protected OnDownloadListener mOnDownloadListener;
    private Future mFuture;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object object) {
        mTag = object;
    }

    public OnDownloadListener getOnDownloadListener() {
        return mOnDownloadListener;
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        mOnDownloadListener = onDownloadListener;
    }

    //set future
    public void setFuture(Future future) {
        mFuture = future;
    }

    @Override
    public void run() {
        // The future hooks run on the executor thread around asyncStart; onComplete runs even when
        // the download was cancelled or failed, because errors are caught inside start.
        fireFutureBegin();
        asyncStart();
        fireFutureEnd();
    }

    protected abstract boolean asyncStart();

    protected abstract void start();

    private void fireFutureBegin() {
        if (null != mFuture) {
            mFuture.onBegin();
        }
    }

    private void fireFutureEnd() {
        if (null != mFuture) {
            mFuture.onComplete();
        }
    }

    /**
     * use this method to cancel download
     */
    public void cancel() {
        // Only sets a flag; a running transfer notices it between reads, so cancellation takes
        // effect after the current read returns.
        isCancel = true;
    }
    /** check whether cancel or not
     * @return true for cancel ,false for vice */
    public boolean isCancel() {
        return isCancel;
    }
    /** get total download tasks count*/
    public abstract int getCount();

    /**
     * Set by the manager to learn when a queued task begins and ends; a task with no future runs
     * without these hooks.
     */
    protected interface Future {
        void onBegin();
        void onComplete();
    }

    public interface OnDownloadListener {
        void onDownloadStart();
        void onDownloadUpdate(BaseDownloadTask task);
        void onDownloadCancel(String uid);
        void onDownloadCompletion(String uid);
    }


}

package com.seltatro.utils.downloadmanager;

import com.seltatro.utils.downloadmanager.cache.IconBitmapHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download manager.
 * <br>
 * Provides:
 *     <ul>
 *         <li>{@link #asyncStart(DownloadTask)}</li>
 *         <li>{@link #start(BaseDownloadTask)}</li>
 *     </ul>
 *
 * 本类为下载器管理类，单例模式<br>
 * 提供两个下载方法：<br>
 *     <ul>
 *         <li>{@link #asyncStart(DownloadTask)}</li>
 *         <li>{@link #start(BaseDownloadTask)}</li>
 *     </ul>
 * 提供一个下载队列taskList：用来存放下载任务<br>
 * @see DownloadFactory
 * @see BaseDownloadTask
 */
public class DownloadManager {
    private final static String TAG = DownloadManager.class.getSimpleName();
    private List<BaseDownloadTask> taskList = Collections.synchronizedList(new LinkedList<BaseDownloadTask>());
    private ExecutorService mExecutorService;

    public DownloadManager() {
        mExecutorService = Executors.newFixedThreadPool(3);
    }

    public static DownloadManager getInstance() {
        return DownloadManagerHolder.INSTANCE;
    }

    static class DownloadManagerHolder {
        static DownloadManager INSTANCE = new DownloadManager();
    }

    /**
     * get the count of tasks in the queue*/
    public int getCount() {
        return taskList.size();
    }
    /**
     * add download task to the queue,this method is asynchrony <br>
     * 下载队列添加下载任务并开始下载，异步方法**/
    public void asyncStart(final DownloadTask task) {
        // The task is queued before submitting so getCount includes it while it waits for one of
        // the three pool threads.
        taskList.add(task);
        task.setFuture(new BaseDownloadTask.Future() {
            @Override
            public void onBegin() {
                //start caching images
                IconBitmapHelper.getInstance().cacheIcon(task.getIconUrl());
            }

            @Override
            public void onComplete() {
                // Removal happens on the worker thread after the download returns, whether it
                // succeeded, failed or was cancelled.
                taskList.remove(task);
            }
        });
        mExecutorService.submit(task);
    }

    /**
     * Runs the download on the calling thread and blocks until it ends; no future is set, so the
     * hooks in asyncStart are not used.
     */
    public void start(BaseDownloadTask task) {
        taskList.add(task);
        //start caching images
        IconBitmapHelper.getInstance().cacheIcon(task.getIconUrl());
        task.start();
        taskList.remove(task);
    }

    public static interface Callback {
        void onAddTask(BaseDownloadTask task);
        void onEndTask(BaseDownloadTask task);
    }
}

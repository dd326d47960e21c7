package com.seltatro.utils.downloadmanager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A factory providing to create {@link DownloadTask} and {@link MultipleDownloadTask}:<br>
 * <p>
 * <ul><li>provide a key:sourceUrl, and a value:filePath.
 * <li> provide a key:sourceUrl, and a value:folderSaveTo,an uid(the unique identifies of our download task)
 * <li> provide path list，and some other params</ul>
 * </p>
 * <br>
 * 此类为静态创建新任务工厂类，用于创建{@link DownloadTask}和{@link MultipleDownloadTask}，使用方式为：
 * <p>
 * <ul><li>提供一个key值参数：下载源网址，一个value值：保存的文件名(下载中使用其后缀为.td的文件)
 * <li>提供一个key值参数：下载源网址，两个value值：保存的文件夹路径，其标识tag，来唯一标识我们的下载任务
 * <li>提供一些参数来创建多任务下载{@link MultipleDownloadTask}
 * </ul>
 * </p>
 * <br>
 */
public class DownloadFactory {
    private static final String TAG = DownloadFactory.class.getSimpleName();
    private LinkedList<DownloadTask> downloadTaskList = new LinkedList<DownloadTask>();
    private ExecutorService mExecutorService;

    public DownloadFactory() {
        // Executor for this factory; the static create methods never use it.
        mExecutorService = Executors.newFixedThreadPool(2);
    }

    public static DownloadFactory getInstance() {
        return DownloadFactoryHolder.INSTANCE;
    }

    static class DownloadFactoryHolder {
        static DownloadFactory INSTANCE = new DownloadFactory();
    }

    /**
     * Create a single download type task,no uid returned.
     * @see BaseDownloadTask#getUid()
     * @param sourceUrl
     * @param cushionPath  <p>
     *                     the file path to save to; data is downloaded into this path with a ".td" suffix
     *                     and renamed to it when the download task has finished.</p>
     * @return BaseDownloadTask
     */
    public static DownloadTask create(String sourceUrl, String cushionPath) {
        // With no uid, cushionPath is used as the full file path, not a folder.
        return new DownloadTask(sourceUrl, cushionPath);
    }

    /**
     * Create a single download type task with an uid.
     * @see BaseDownloadTask#getUid()
     * @param sourceUrl
     * @param filePath  the folder to save to; the file name is taken from the last part of sourceUrl.
     *                  When uid is null, filePath is used as the file path itself.
     * @param uid
     * @return BaseDownloadTask
     */
    public static DownloadTask create(String sourceUrl, final String filePath, String uid) {
        // A non-null uid makes filePath a folder, created if missing, and the file name comes from
        // the URL.
        return new DownloadTask(sourceUrl, filePath, uid);
    }

    /**
     * Create a multi download type task.
     * @param sourceUrlList
     * @param filePath
     * @param tag
     * @return BaseDownloadTask
     */
    public static MultipleDownloadTask create(List<String> sourceUrlList, final String filePath, String tag) {
        // Every URL gets the same folder and the same tag, so each file lands in filePath under
        // the last segment of its URL; two URLs ending in the same name write to one file.
        List<String> paths = new ArrayList<String>();
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < sourceUrlList.size(); i++) {
            paths.add(filePath);
            tags.add(tag);
        }
        return create(sourceUrlList, paths, tags, tag);
    }

    public static MultipleDownloadTask create(List<DownloadTask> downloadTasks, String tag) {
        return new MultipleDownloadTask(downloadTasks, tag);
    }

    /**
     * create a multiDownload type task
     * @param sourceUrlList
     * @param filePathList
     * @param tagList
     * @param uid the unique identifies of this multi download task.
     * @return BaseDownloadTask
     */
    public static MultipleDownloadTask create(List<String> sourceUrlList, List<String> filePathList, List<String> tagList, String uid) {
        // All three lists must have one entry per URL, since entries are matched by index; an
        // empty sourceUrlList passes this check and gives a task with no downloads.
        if (sourceUrlList.size() != filePathList.size() || sourceUrlList.size() != tagList.size()) {
            throw new IllegalStateException("urls、uids、paths must the same length!");
        }
        return new MultipleDownloadTask(sourceUrlList, filePathList, tagList, uid);
    }

}

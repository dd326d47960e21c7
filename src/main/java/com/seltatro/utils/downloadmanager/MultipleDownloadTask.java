/*
 * Downloads a group of DownloadTask subtasks one after another on the calling thread and reports
 * combined progress. A first pass opens a connection to each URL only to store its content length
 * on the subtask, and adds positive lengths into a total. A second pass downloads each subtask
 * into its ".td" file the same resume-by-Range way as a single task, renaming it when not
 * cancelled. The cancel flag, set by a caller or by any error, stops the loop before the next
 * subtask or chunk. At the end, cancel deletes the temporary files and reports a cancel; otherwise
 * completion is reported once with the group uid.
 */
package com.seltatro.utils.downloadmanager;

import android.util.Log;

import com.seltatro.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Download "a group of"files type task
 * see {@link DownloadManager} and {@link DownloadFactory}
 */
public class MultipleDownloadTask extends BaseDownloadTask {
    private static final String TAG = MultipleDownloadTask.class.getSimpleName();
    /**
     * The second constructor keeps the caller's list object, so changes to that list show up here.
     */
    List<DownloadTask> mList;

    /**
     * Each subtask gets tagList.get(i) as its uid. When that is non-null, DownloadTask treats
     * filePathList.get(i) as a folder and takes the file name from the URL.
     */
    protected MultipleDownloadTask(List<String> sourceUrlList, List<String> filePathList, List<String> tagList, String uid) {
        this.uid = uid;
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        for (int i = 0; i < sourceUrlList.size(); i++) {
            DownloadTask task = DownloadFactory.create(sourceUrlList.get(i), filePathList.get(i), tagList.get(i));
            if (task != null) {
                tasks.add(task);
            }
        }
        mList = tasks;
    }

    protected MultipleDownloadTask(List<DownloadTask> downloadTasks, String uid) {
        this.uid = uid;
        mList = downloadTasks;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    protected boolean asyncStart() {
        start();
        return true;
    }

    @Override
    protected void start() {
        RandomAccessFile oSavedBuffer = null;
        InputStream iStream = null;
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];

        // Called once for the whole group, not per subtask.
        if (getOnDownloadListener() != null) {
            getOnDownloadListener().onDownloadStart();
        }

        long totalSize = 0;
        long haveReadSize = 0;

        // An error here sets cancel but the loop still checks the remaining URLs. The second pass
        // then stops before downloading anything.
        for (int i = 0; i < mList.size(); i++) {
            DownloadTask task = mList.get(i);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
                connection.setConnectTimeout(5000);
                connection.connect();
                // A length of -1 (unknown) is stored but left out of totalSize, so combined
                // progress can pass 100 when a length is missing.
                task.setFileSize(connection.getContentLength());
                if (task.getFileSize() > 0) {
                    totalSize += task.getFileSize();
                }
            } catch (Exception e) {
                Log.e(TAG, "连接服务器错误", e);
                Logger.e(TAG, e);
                cancel();
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }
        }
        Log.d(TAG, "总任务大小:" + totalSize);
        for (int i = 0; i < mList.size(); i++) {
            if (isCancel()) {
                break;
            }
            DownloadTask task = mList.get(i);
            HttpURLConnection httpConnection = null;
            try {
                //open local file
                oSavedBuffer = new RandomAccessFile(task.getDLname(), "rw");
                long nPos = oSavedBuffer.length();
                // Bytes already on disk count toward combined progress, so resumed data is
                // included from the start.
                haveReadSize += nPos;
                Log.d(TAG, "本地已下载:" + nPos + "byte");
                oSavedBuffer.seek(nPos);
                URL url = new URL(task.getUrl());
                // Taken from the first pass. No second length request is made here.
                long fileSize = task.getFileSize();
                // A subtask whose file already holds its full size is not fetched again; its
                // temporary file is only renamed.
                if (nPos < fileSize || fileSize<=0) {
                    Log.d(TAG, "文件总大小:" + fileSize + "byte");
                    //reopen
                    httpConnection = (HttpURLConnection) url.openConnection();

                    // Same resume request as a single task: an HTTP 200 reply sends the whole
                    // file, so the file is started over.
                    httpConnection.setRequestProperty("RANGE", "bytes=" + nPos + "-");
                    if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                        || httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The file restarts from zero, so its previously counted bytes are
                            // taken back out of the group total.
                            haveReadSize -= nPos;
                            nPos = 0;
                            oSavedBuffer.setLength(0);
                        }
                        iStream = httpConnection.getInputStream();
                        final int PROGRESS_UPDATE_SIZE = 32 * 1024;//32k
                        int sizeSinceUpdate = 0;
                        while (true) {
                            int nReadSize = iStream.read(buffer, 0, BUFFER_SIZE);
                            // Unlike a single task, a cancel here only stops reading. The cancel
                            // is reported once after all subtasks.
                            if (nReadSize <= 0 || isCancel()) {  //下载完成或者取消都退出循环
                                break;
                            }
                            nPos += nReadSize;
                            haveReadSize += nReadSize;
                            sizeSinceUpdate += nReadSize;
                            oSavedBuffer.write(buffer, 0, nReadSize);
                            //record file progress
                            if (sizeSinceUpdate > PROGRESS_UPDATE_SIZE) {
                                // Group progress over the summed lengths. For example, 2,500,000
                                // read of 10,000,000 gives 25.
                                this.setProgress(haveReadSize * 100.0f / totalSize);
                                // Subtask progress over its own length. The listener receives the
                                // subtask, not the group.
                                task.setProgress(nPos * 100.0f / fileSize);
                                if (getOnDownloadListener() != null) {
                                    getOnDownloadListener().onDownloadUpdate(task);
                                }
                                sizeSinceUpdate = 0;
                            }
                        }
                        // Each finished subtask is set to 100, but the group reaches 100 only
                        // after the last index.
                        task.setProgress(100);
                        if (i == mList.size() - 1) {
                            this.setProgress(100f);
                        }
                        if (getOnDownloadListener() != null) {
                            getOnDownloadListener().onDownloadUpdate(task);
                        }
                        oSavedBuffer.close();
                        //haveen't checked file size
                        if (!isCancel()) {
                            // Renamed only without cancel, so a cancelled subtask's data stays in
                            // its ".td" file for the cleanup below.
                            new File(task.getDLname()).renameTo((new File(task.getFilename())));
                        }
                        //waiting for 100ms to rename file
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "httpURLConnection ResponseCode:" + httpConnection.getResponseCode() + " url:" + httpConnection.getURL());
                        // Setting cancel makes the outer loop skip every remaining subtask.
                        cancel();
                    }
                } else {
                    // The file already holds the full length, so it is only renamed.
                    new File(task.getDLname()).renameTo((new File(task.getFilename())));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "下载文件未找到");
                Logger.e(TAG, e);
                cancel();
            } catch (IOException e) {
                Log.e(TAG, "下载文件读写错误");
                Logger.e(TAG, e);
                cancel();
            } catch (Exception e) {
                Log.e(TAG, "未知错误");
                Logger.e(TAG, e);
                cancel();
            } finally {
                // Closes this subtask's file before the next iteration opens the next subtask's
                // file.
                if (null != oSavedBuffer) {
                    try {
                        oSavedBuffer.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e);
                    }
                }
                if (null != httpConnection) {
                    httpConnection.disconnect();
                }
            }
        }

        //再次检查是否取消
        if (isCancel()) {
            //删除缓冲文件
            for (DownloadTask task : mList) {
                // Subtasks already renamed have no ".td" file left, so their finished files
                // survive. Only partial data is removed.
                new File(task.getDLname()).delete();
            }
            if (getOnDownloadListener() != null) {
                getOnDownloadListener().onDownloadCancel(getUid());
            }
        } else {
            if (getOnDownloadListener() != null) {
                // Reported only when no error or cancel happened across all subtasks.
                getOnDownloadListener().onDownloadCompletion(getUid());
            }
        }
    }

}

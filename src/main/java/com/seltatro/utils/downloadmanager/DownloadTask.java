/*
 * Downloads one URL into a temporary file, the target path with ".td" appended, and renames it to
 * the target path when done. The constructor fixes both paths. start() runs on the calling thread:
 * it resumes from the bytes already in the temporary file, makes one request to learn the content
 * length and a second with a Range header to fetch the rest, and reports start, progress,
 * completion or cancel to the listener. Any exception or unexpected response code sets the cancel
 * flag, and the finally block then deletes the temporary file and reports the cancel.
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

/**
 * single file download type task
 * see {@link DownloadManager} and {@link DownloadFactory}
 *
 */
public class DownloadTask extends BaseDownloadTask {
    private static final String TAG = DownloadTask.class.getSimpleName();
    //缓冲文件后缀名
    //suffix for cushion file (Temporary download)
    private static final String SUFFIX = ".td";
    /**
     * start() reads the length into a local of the same name, so this field only changes through
     * setFileSize.
     */
    private long fileSize;
    private String url;
    private String filename;
    /**
     * Temporary path, always filename plus ".td"; bytes are written here until the rename.
     */
    private String dlname;

    protected DownloadTask(String url, String filename) {
        this(url, filename, null);
    }

    protected DownloadTask(String url, final String filePath, String uid) {
        this.url = url;
        this.uid = uid;
        //initial value
        progress = 0;
        if (null != uid) {
            //filePath is divided into 2 parts here:folder and file name
            //detected its legitimacy,create folder if not exists so that download won't be breaked abnormally
            File file=new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            this.filename = filePath + url.substring(url.lastIndexOf("/"));
        } else {
            this.filename = filePath;
        }
        // download file name
        this.dlname = filename + SUFFIX;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Package-visible so MultipleDownloadTask can open and delete each subtask's temporary file.
     */
    protected String getDLname() {
        return dlname;
    }

    public String getFilename() {
        return filename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    protected boolean asyncStart() {
        // Returns true whatever happens. The outcome shows only through isCancel() and the
        // listener.
        start();
        return true;
    }

    @Override
    protected void start() {
        URL connectionUrl = null;
        HttpURLConnection httpConnection = null;
        RandomAccessFile oSavedBuffer = null;
        InputStream iStream = null;
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            //open local file
            oSavedBuffer = new RandomAccessFile(getDLname(), "rw");
            long nPos = oSavedBuffer.length();
            Log.d(TAG, "本地已下载:" + nPos + "byte");
            // Seeking to the end makes new bytes append after the ones already saved.
            oSavedBuffer.seek(nPos);

            if (null != getOnDownloadListener()) {
                getOnDownloadListener().onDownloadStart();
            }

            final int PROGRESS_UPDATE_SIZE = 32 * 1024;//32k
            int sizeSinceUpdate = 0;
            Log.d(TAG, "donwload url:" +getUrl());
            connectionUrl = new URL(getUrl());
            httpConnection = (HttpURLConnection) connectionUrl.openConnection();
            httpConnection.setConnectTimeout(5000);
            httpConnection.connect();
            // HttpURLConnection gives -1 when the length is unknown. That falls into the fetch
            // branch below.
            long fileSize = httpConnection.getContentLength();

            Log.d(TAG, "content length: "+fileSize);
            // When the local file already holds at least the reported size, no data is fetched:
            // the temporary file is renamed and completion is reported.
            if (nPos < fileSize || fileSize<=0) {

                Log.d(TAG, "文件总大小:" + fileSize + "byte");

                // The first connection is used only to read the length. The Range header must be
                // set before connecting, so a new connection is opened.
                httpConnection.disconnect();
                //reopen
                httpConnection = (HttpURLConnection) connectionUrl.openConnection();
                // Asks for bytes from nPos on. With 200 the server ignores the range and sends the
                // whole body, so the file is started over.
                httpConnection.setRequestProperty("RANGE", "bytes=" + nPos + "-");
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK
                    || httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        nPos = 0;
                        // Truncates the partial file so the full body is written from byte 0.
                        oSavedBuffer.setLength(0);
                    }
                    iStream = httpConnection.getInputStream();
                    for (; ; ) {
                        // read returns -1 at end of stream, which ends the loop.
                        int nReadSize = iStream.read(buffer, 0, BUFFER_SIZE);
                        if (nReadSize <= 0) {
                            break;
                        } else if (isCancel()) {
                            if (null != getOnDownloadListener()) {
                                getOnDownloadListener().onDownloadCancel(getUid());
                            }
                            break;
                        }
                        nPos += nReadSize;
                        sizeSinceUpdate += nReadSize;

                        oSavedBuffer.write(buffer, 0, nReadSize);
                        //record file progress
                        if (sizeSinceUpdate > PROGRESS_UPDATE_SIZE) {
                            // Resumed offset plus new bytes over the reported length. For example,
                            // 1,000,000 of 4,000,000 gives 25.
                            this.setProgress(nPos * 100.0f / fileSize);
                            if (null != getOnDownloadListener()) {
                                getOnDownloadListener().onDownloadUpdate(this);
                            }
                            sizeSinceUpdate = 0;
                        }
                    }
                    // Reached whether the loop ended at end of stream or on cancel.
                    this.setProgress(100f);
                    if (null != getOnDownloadListener()) {
                        getOnDownloadListener().onDownloadUpdate(this);
                    }
                    // Closed before the rename. Closing it again in finally has no effect.
                    oSavedBuffer.close();

                    //waiting for 100ms to rename file
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isCancel()) {
                        //if not cancel，then rename the file
                        new File(getDLname()).renameTo((new File(getFilename())));
                        if (getOnDownloadListener() != null) {
                            getOnDownloadListener().onDownloadCompletion(getUid());
                        }
                    }
                } else {
                    Log.e(TAG, "httpURLConnection ResponseCode:" + httpConnection.getResponseCode());
                    // Setting the flag makes the finally block delete the temporary file and
                    // report a cancel.
                    cancel();
                }
            } else {
                new File(getDLname()).renameTo((new File(getFilename())));
                if (null != getOnDownloadListener()) {
                    getOnDownloadListener().onDownloadCompletion(getUid());
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "下载文件未找到");
            Logger.e(TAG, e);
            // Every failure path sets cancel, so a failed attempt also removes its partial data.
            cancel();
        } catch (IOException e) {
            Log.e(TAG, "下载文件读写错误");
            Logger.e(TAG, e);
            cancel();
        } catch (Exception e1) {
            Log.e(TAG, "未知错误");
            Logger.e(TAG, e1);
            cancel();
        } finally {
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
            // Reached on every path, so any cancel from the loop or an error ends with the
            // temporary file deleted.
            if (isCancel()) {
                //delete temporary download file
                new File(getDLname()).delete();
                if (null != getOnDownloadListener()) {
                    getOnDownloadListener().onDownloadCancel(getUid());
                }
            }
        }
    }
}

/*
 * Downloads and unpacks a game bundle and any native libraries it lacks, as steps in the task
 * lifecycle the base class drives. onPendingInstalling hands the game folder to the backup helper.
 * It then queues any missing libraries for the device ABI plus the game archive as one combined
 * download, with this object as listener. onDownloadCompletion unzips the archive into the game
 * folder and clears the backup, and uninstalling deletes only the game folder.
 */
package com.seltatro.games.cocos390;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.DownloadTask;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CocosInstallTask extends ManagerTask {
    private static final String TAG = CocosInstallTask.class.getSimpleName();
    MultipleDownloadTask downloadTask;

    public CocosInstallTask(Context context) {
        super(context);
    }

    @Override
    public int onPendingInstalling() {
        Log.d(TAG, "正在下载..." + getUuid());
        Log.d(TAG, "extraStr " + getExtra() + " | rootPath = " + getPath());
        String gamepath = getPath() + File.separator + getUuid();
        // The same ".back" suffix is passed to Util.deleteFile after a successful unzip in
        // onDownloadCompletion.
        Util.backupFolder(new File(gamepath), ".back");
        Log.d(TAG, "游戏存储路径 :" + gamepath);
        List<DownloadTask> downlist = new ArrayList<>();
        for (String library : CocosLoadService.LIBRARY_NAMES) {
            // Libraries sit under the install root in jniLibs/<ABI>/, outside any game folder, so
            // every uuid installed under the same root shares one copy.
            File sourceFile = new File(getPath() + File.separator + CocosLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI(), library);
            // only fetch native libraries that are not present yet
            if (!sourceFile.exists()) {
                // The file is saved into its local ABI folder, so a later install finds it there
                // and skips it.
                downlist.add(DownloadFactory.create("http://download.example/cocos390/" + CocosLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI() + File.separator + library, sourceFile.getParent(), getUuid()));
            }
        }
        // The archive is queued last, and onDownloadCompletion expects it in the game folder as
        // <uuid>.zip.
        downlist.add(DownloadFactory.create("http://download.example/cocos390/" + getUuid() + ".zip", gamepath, getUuid()));
        // When every library already exists, the list holds only the archive.
        downloadTask = DownloadFactory.create(downlist, getUuid());
        downloadTask.setOnDownloadListener(this);
        downloadTask.setIconUrl("http://images.example/v1/" + getUuid() + "/splash.jpg");
        setTask(downloadTask);
        DownloadManager.getInstance().start(downloadTask);
        // A cancelled download maps to RESULT_DOWNLOAD_FAILED; otherwise resultCode is returned as
        // set, and onDownloadCompletion may later change it to RESULT_UNZIP_FAILED.
        return downloadTask.isCancel() ? RESULT_DOWNLOAD_FAILED : resultCode;
    }

    @Override
    public void onCancelInstalling() {
        super.onCancelInstalling();
        // Null when cancel arrives before onPendingInstalling has built the download.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    @Override
    public void onDownloadCompletion(String obj) {
        super.onDownloadCompletion(obj);
        Log.d(TAG, "正在安装...");
        String gamepath = getPath() + File.separator + getUuid();
        Log.d(TAG, "解压游戏文件路径： " + gamepath + File.separator + getUuid() + ".zip");
        File zipFile = new File(gamepath + File.separator + getUuid() + ".zip");
        try {
            // If unzipping throws, the backup suffix is not deleted and the step ends with
            // RESULT_UNZIP_FAILED.
            Util.unzip(zipFile, gamepath);
            Util.deleteFile(new File(gamepath), ".back");
        } catch (IOException e) {
            Log.d(TAG, "解压失败");
            resultCode = RESULT_UNZIP_FAILED;
        } finally {
            // Runs whether or not the unzip worked, so no archive stays in the game folder; the
            // isFile check leaves a directory of that name alone.
            if (zipFile.exists() && zipFile.isFile()) {
                zipFile.delete();
            }
        }
    }

    @Override
    public int onUnInstalling() {
        // The shared jniLibs libraries are kept for other games.
        File gamepath = new File(getPath() + File.separator + getUuid());
        if (gamepath.exists()) {
            Util.deleteFile(new File(getPath() + File.separator + getUuid()));
        }
        return super.onUnInstalling();
    }

}

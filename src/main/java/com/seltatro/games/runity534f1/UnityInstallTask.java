/*
 * Installs a Unity game by backing up any existing game folder and downloading the missing engine
 * libraries and the game zip as one batch. When the download completes, it removes the backup.
 * Engine libraries are shared under path/jniLibs/<ABI>, while each game sits in path/<uuid>.
 * Cancelling stops the batch, and uninstalling deletes only the game folder.
 */
package com.seltatro.games.runity534f1;

import android.content.Context;
import android.util.Log;

import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.MultipleDownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Unity534f1类型任务
 * 下载处理和安装
 *
 */
public class UnityInstallTask extends ManagerTask {

    private static final String tag = UnityInstallTask.class.getSimpleName();

    /**
     * Null until onPendingInstalling builds the batch; onCancelInstalling reads it to stop the
     * downloads.
     */
    MultipleDownloadTask downloadTask;

    public UnityInstallTask(Context context) {
        super(context);
    }

    @Override
    public int onPendingInstalling() {

        Log.d(tag, "正在下载..." + getUuid());
        Log.d(tag, "extraStr " + getExtra() + " | rootPath = " + getPath());

        // For uuid "abc" this is path/abc, used for the backup, as the zip destination, and for
        // later deletion; the backup is made before any download starts.
        String gamePath = getPath() + File.separator + getUuid();

        // 备份原有文件
        Util.backupFolder(new File(gamePath), ".back");

        Log.d(tag, "游戏存储路径 :" + gamePath);

        List taskList = new ArrayList<>();

        for (String libName : UnityLoadService.LIBRARY_NAMES) {
            File libFile = new File(getPath() + File.separator + UnityLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI() + File.separator + libName);
            // Only existence is checked: each of the four engine libraries is fetched only when
            // absent, so later games reuse it.
            if (!libFile.exists()) {
                taskList.add(DownloadFactory.create("http://roms.gamehost.example/runity534f1" + File.separator + UnityLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI() + File.separator + libName, libFile.getParent(), getUuid()));
            }
        }

        // For uuid "abc" this fetches abc.zip into path/abc.
        taskList.add(DownloadFactory.create("http://roms.gamehost.example/runity534f1" + File.separator + getUuid() + ".zip", gamePath, getUuid()));

        downloadTask = DownloadFactory.create(taskList, getUuid());
        downloadTask.setOnDownloadListener(this);
        downloadTask.setIconUrl("http://games.gamehost.example/v1/" + getUuid() + "/splash.jpg");
        setTask(downloadTask);
        DownloadManager.getInstance().start(downloadTask);

        // A batch that is already cancelled right after starting is reported as a failed download;
        // otherwise the superclass decides the result.
        return downloadTask.isCancel() ? RESULT_DOWNLOAD_FAILED : super.onPendingInstalling();
    }

    @Override
    public void onCancelInstalling() {
        super.onCancelInstalling();
        if (null != downloadTask) {
            downloadTask.cancel();
        }
    }

    @Override
    public void onDownloadCompletion(String eventType) {
        super.onDownloadCompletion(eventType);

        Log.d(tag, "正在安装...");

        // Rebuilt the same way as in onPendingInstalling, and used only after the superclass has
        // handled the event.
        File gamePath = new File(getPath() + File.separator + getUuid());
        // 删除备份
        Util.deleteFile(gamePath, ".back");
    }

    @Override
    public int onUnInstalling() {
        // Only the game folder goes; the shared engine libraries under path/jniLibs stay for other
        // games.
        File gamePath = new File(getPath() + File.separator + getUuid());
        // 删除原有文件
        if (gamePath.exists()) {
            Util.deleteFile(gamePath);
        }
        return super.onUnInstalling();
    }

}

/*
 * Installs a PSP game for the PPSSPP loader by queuing downloads and handing them to the shared
 * download manager as one combined task. onPendingInstalling reads options from the extra string
 * and adds each emulator library missing from the shared jniLibs folder for this CPU ABI. It then
 * adds an optional ppsspp.ini and the game image before starting the batch. The batch is kept in
 * downloadTask so onCancelInstalling can stop it, and onUnInstalling deletes only the game's own
 * folder.
 */
package com.seltatro.games.rppsspp;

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
import java.util.Map;

public class PpssppInstallTask extends ManagerTask {

    /**
     * Null until onPendingInstalling builds the batch; onCancelInstalling reads it to stop the
     * downloads.
     */
    private MultipleDownloadTask downloadTask;
    private String tag = this.getClass().getName();

    public PpssppInstallTask(Context context) {
        super(context);

    }

    @Override
    public int onPendingInstalling() {
        Log.i(tag, "onInstalling:" + getUuid());

        List taskList = new ArrayList<>();

        // 解析extra
        String extraStr = getExtra();
        // With no extra, or with a key absent, the image type stays "iso" and no config is
        // fetched; the config is fetched only when its value is exactly "true".
        Map<String, String> extraValue = null;
        String type = "iso";
        boolean isConfig = false;
        if (extraStr != null) {
            extraValue = Util.parseGetStrings(extraStr);
            type = extraValue.get("type");
            if (type == null) {
                type = "iso";
            }
            String config = extraValue.get("config");
            isConfig = "true".equals(config);
        }

        for (String libName : RPpssppLoadService.LIBRARY_NAMES) {
            File libFile = new File(getPath() + File.separator + RPpssppLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI() + File.separator + libName);
            // Libraries live under path/jniLibs/<ABI>, outside any game folder, so one download
            // serves every game and is skipped once the file is present.
            if (!libFile.exists() || !libFile.isFile()) {
                taskList.add(DownloadFactory.create("http://roms.gamehost.example/psp/" + RPpssppLoadService.LIBRARY_PATH + File.separator + Constant.getCPU_ABI() + File.separator + libName, libFile.getParent(), getUuid()));
            }
        }
        if (isConfig) {
            // The folder is created first because the config download targets a full file path,
            // ppsspp.ini, inside it.
            File saveDirectory = new File(getPath() + File.separator + getUuid() + File.separator + "PSP/SYSTEM/");
            if (!saveDirectory.exists()) {
                saveDirectory.mkdirs();
            }
            taskList.add(DownloadFactory.create("http://roms.gamehost.example/psp/" + getUuid() + ".ini", saveDirectory.getAbsolutePath() + File.separator + "ppsspp.ini"));
        }

        // For uuid "abc" and no type in the extra, this fetches abc.iso into path/abc.
        taskList.add(DownloadFactory.create("http://roms.gamehost.example/psp/" + getUuid() + "." + type, getPath() + File.separator + getUuid(), getUuid()));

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
        // Null when a cancel arrives before onPendingInstalling has run.
        if (null != downloadTask) {
            downloadTask.cancel();
        }
    }

    @Override
    public void onDownloadCompletion(String eventType) {
        super.onDownloadCompletion(eventType);
    }

    @Override
    public int onUnInstalling() {
        // Only path/<uuid> is removed; the shared libraries under path/jniLibs stay for other
        // games.
        File modulePath = new File(getPath() + File.separator + getUuid());
        if (modulePath.exists()) {
            Util.deleteFile(modulePath);
        }
        return super.onUnInstalling();
    }
}

/*
 * Installs and uninstalls a game shipped as its own APK, using a mode fixed once from the device
 * model. On models containing "letv" the system installer or uninstaller is opened directly and
 * success is reported at once. Otherwise RApkManagerActivity runs it, the task calls lock(), and
 * installReceiver matches the reply by gameId, sets resultCode and calls unlock(). The receiver is
 * registered before the base install or uninstall step runs, and unregistered in onInstalled,
 * onUnInstalled or on cancel.
 */
package com.seltatro.games.rapk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.DownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class RApkInstallTask extends ManagerTask {
    private static final String TAG = RApkInstallTask.class.getSimpleName();
    /**
     * Kept so onCancelInstalling can cancel a running download.
     */
    DownloadTask downloadTask;
    /**
     * Path of the downloaded APK; the receiver also uses its being non-null to tell an install
     * cancel from an uninstall cancel.
     */
    private String apkPath;
    private String packageName;
    /**
     * Set by registerActions; unregisterActionReceiver only acts when it is true.
     */
    private boolean receiverRegistered = false;
    private final InstallMode installMode;

    public RApkInstallTask(Context context) {
        super(context);
        // LeTV devices need the manual install/uninstall flow
        Pattern pattern = Pattern.compile("letv");
        if (pattern.matcher(Build.MODEL.toLowerCase()).find()) {
            installMode = InstallMode.MODE_MANUAL;
        } else
            installMode = InstallMode.MODE_SYSTEM;
    }


    @Override
    public int onInstalling() {
        // Both actions are needed because RApkManagerActivity reports a failed install as
        // ACTION_UNINSTALL_CANCEL.
        registerActions("com.seltatro.apkmanager.ACTION_INSTALL_OK"
                , "com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL");
        return super.onInstalling();
    }

    @Override
    public int onPendingInstalling() {
        // The "package" key of the parsed extra names the APK's package; a null map leaves
        // packageName unset.
        Map<String, String> parameters = Util.parseGetStrings(getExtra());
        if (parameters != null) {
            packageName = parameters.get("package");
        }
        // If that package is already installed, no download starts and RESULT_OK is returned; an
        // empty name always forces the download.
        if (!TextUtils.isEmpty(packageName)
                && Util.isAppInstalled(getContext(), packageName))
            return resultCode = RESULT_OK;
        downloadTask = DownloadFactory.create("http://download.example/apk/" + getUuid() + "/install.apk"
                , getPath() + File.separator + getUuid(), getUuid());
        // Completion reads the APK from this file name.
        apkPath = downloadTask.getFilename();
        downloadTask.setOnDownloadListener(this);
        downloadTask.setIconUrl("http://images.example/v1/" + getUuid() + "/splash.jpg");
        DownloadManager.getInstance().start(downloadTask);

        // Cancelled maps to RESULT_DOWNLOAD_FAILED; otherwise the current resultCode is returned.
        return downloadTask.isCancel() ? RESULT_DOWNLOAD_FAILED : resultCode;
    }

    @Override
    public void onInstalled(int errorCode) {
        super.onInstalled(errorCode);
        unregisterActionReceiver();
    }

    @Override
    public void onCancelInstalling() {
        super.onCancelInstalling();
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        unregisterActionReceiver();
    }

    @Override
    public void onDownloadCompletion(String obj) {
        super.onDownloadCompletion(obj);

        // An empty apkPath means no file was recorded, so the step ends with
        // RESULT_DOWNLOAD_FAILED.
        if (!TextUtils.isEmpty(apkPath)) {
            try {
                // Mode 644 makes the APK readable by other processes, such as the package
                // installer; a failing exec is only logged.
                Runtime.getRuntime().exec(new String[]{"chmod", "644", apkPath});
            } catch (IOException e) {
                e.printStackTrace();
            }
            switch (installMode) {
                case MODE_AUTO:
                    // No-op, leaving resultCode as it was.
                    break;

                case MODE_SYSTEM:
                    Intent intent = new Intent(getContext(), RApkManagerActivity.class);
                    intent.setAction(RApkManagerActivity.ACTION_APK_INSTALL);
                    intent.putExtra("package", packageName);
                    intent.putExtra("path", apkPath);
                    intent.putExtra("gameId", getUuid());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getContext().startActivity(intent);
                    // Paired with unlock() in installReceiver once RApkManagerActivity broadcasts
                    // the outcome for this gameId.
                    lock();
                    break;

                case MODE_MANUAL:
                    // Manual mode gets no result back from the installer, so success is reported
                    // as soon as it is opened.
                    resultCode = RESULT_OK;
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getContext().startActivity(installIntent);
                    break;
            }
        } else {
            resultCode = RESULT_DOWNLOAD_FAILED;
        }
    }

    @Override
    public int onUnInstalling() {
        Log.d(TAG, "onUnInstalled");
        registerActions("com.seltatro.apkmanager.ACTION_INSTALL_OK"
                , "com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL");
        return super.onUnInstalling();
    }

    @Override
    public int onPendingUnInstalling() {
        Log.d(TAG, "onPendingUnInstalling");
        Map<String, String> parameters = Util.parseGetStrings(getExtra());
        if (parameters != null) {
            // The uninstall target is addressed by this package name.
            packageName = parameters.get("package");
        }
        switch (installMode) {
            case MODE_AUTO:
                break;

            case MODE_SYSTEM:
                Intent intent = new Intent(getContext(), RApkManagerActivity.class);
                intent.setAction(RApkManagerActivity.ACTION_APK_UNINSTALL);
                intent.putExtra("gameId", getUuid());
                intent.putExtra("package", packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                lock();
                break;

            case MODE_MANUAL:
                resultCode = RESULT_OK;

                // The notice comes before the empty-name check, so it is shown even when the next
                // line throws.
                popNotice("卸载游戏《" + getTitle() + "》", "请根据系统卸载程序完成卸载"
                        , "http://images.example/v1/" + getUuid() + "/splash.jpg");
                if (TextUtils.isEmpty(packageName))
                    throw new NullPointerException("packageName can not be null!");

                Uri packageURI = Uri.parse("package:" + packageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(uninstallIntent);
                break;
        }
        // MODE_MANUAL returns RESULT_OK; the other modes return resultCode as currently set.
        return resultCode;
    }

    @Override
    public void onUnInstalled(int errorCode) {
        super.onUnInstalled(errorCode);
        unregisterActionReceiver();
    }

    /**
     * One receiver, installReceiver, handles every action passed in.
     */
    private void registerActions(String... actionNames) {
        IntentFilter filter = new IntentFilter();

        for (String action : actionNames) {
            filter.addAction(action);
        }
        getContext().registerReceiver(installReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterActionReceiver() {
        // Skipped when never registered, since unregisterReceiver throws IllegalArgumentException
        // for an unknown receiver.
        if (receiverRegistered)
            getContext().unregisterReceiver(installReceiver);
    }

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String gameId = intent.getStringExtra("gameId");
                // Replies for other games arrive too, so only a gameId equal to this uuid is acted
                // on.
                if (getUuid().equals(gameId)) {
                    // Example: during an install apkPath is set, so ACTION_UNINSTALL_CANCEL gives
                    // RESULT_CANCEL_INSTALL; in an uninstall without apkPath it gives
                    // RESULT_CANCEL_UNINSTALL.
                    if ("com.seltatro.apkmanager.ACTION_INSTALL_OK".equals(action)) {
                        resultCode = RESULT_OK;
                    } else if (apkPath != null && "com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL".equals(action)) {
                        resultCode = RESULT_CANCEL_INSTALL;
                    } else if ("com.seltatro.apkmanager.ACTION_INSTALL_OK".equals(action)) {
                        resultCode = RESULT_OK;
                    } else if ("com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL".equals(action)) {
                        resultCode = RESULT_CANCEL_UNINSTALL;
                    }
                    // Runs for any matching gameId, even one whose action leaves resultCode
                    // unchanged.
                    unlock();
                }

            } catch (Exception e) {
                // An exception before unlock() is only logged, so unlock() is not reached.
                Log.e(TAG, "receiver error", e);
            }
        }
    };

    /**
     * The constructor picks only MODE_SYSTEM or MODE_MANUAL; both switches treat MODE_AUTO as a
     * no-op.
     */
    enum InstallMode {
        MODE_AUTO, MODE_SYSTEM, MODE_MANUAL
    }
}

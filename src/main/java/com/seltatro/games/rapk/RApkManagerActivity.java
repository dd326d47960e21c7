/*
 * Runs the system installer or uninstaller for RApkInstallTask and reports back by broadcast.
 * onCreate picks the flow from the intent action and starts the system activity for a result.
 * onActivityResult ignores the returned result code and checks whether the package is now
 * installed. It then broadcasts ACTION_INSTALL_OK or ACTION_UNINSTALL_CANCEL tagged with gameId
 * and finishes.
 */
package com.seltatro.games.rapk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltatro.logger.Logger;
import com.seltatro.utils.Util;

import java.io.File;

public class RApkManagerActivity extends Activity {
    public final static String ACTION_APK_INSTALL = "com.seltatro.apkmanager.ACTION_APK_INSTALL";
    public final static String ACTION_APK_UNINSTALL = "com.seltatro.apkmanager.ACTION_APK_UNINSTALL";
    /**
     * These codes only tell the two flows apart in onActivityResult.
     */
    private final static int REQUEST_APK_INSTALL = 161;
    private final static int REQUEST_APK_UNINSTALL = 162;
    String gameId;
    String packageName;
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        String action = getIntent().getAction();

        packageName = getIntent().getStringExtra("package");
        gameId = getIntent().getStringExtra("gameId");
        if (ACTION_APK_INSTALL.equals(action)) {
            path = getIntent().getStringExtra("path");
            if (!TextUtils.isEmpty(path)) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(installIntent, REQUEST_APK_INSTALL);
            }
        } else if (ACTION_APK_UNINSTALL.equals(action)) {
            // Throws rather than starting an uninstall with no package.
            if (TextUtils.isEmpty(packageName))
                throw new NullPointerException("packageName can not be null!");

            Uri packageURI = Uri.parse("package:" + packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(uninstallIntent, REQUEST_APK_UNINSTALL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("onActivityResult");
        Logger.d("requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == REQUEST_APK_INSTALL) {
            Intent intent = new Intent();
            intent.putExtra("gameId", gameId);
            // Example: the user backs out of the installer, the package is absent, and
            // ACTION_UNINSTALL_CANCEL is sent; RApkInstallTask reads that as RESULT_CANCEL_INSTALL
            // because its apkPath is set.
            if (Util.isAppInstalled(RApkManagerActivity.this, packageName)) {
                intent.setAction("com.seltatro.apkmanager.ACTION_INSTALL_OK");
            } else {
                intent.setAction("com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL");
            }
            sendBroadcast(intent);
            finish();
        } else if (requestCode == REQUEST_APK_UNINSTALL) {
            Intent intent = new Intent();
            intent.putExtra("gameId", gameId);
            // For uninstall the meaning flips: still installed means the user cancelled, and gone
            // is reported with the same ACTION_INSTALL_OK as success.
            if (Util.isAppInstalled(RApkManagerActivity.this, packageName)) {
                intent.setAction("com.seltatro.apkmanager.ACTION_UNINSTALL_CANCEL");
            } else {
                intent.setAction("com.seltatro.apkmanager.ACTION_INSTALL_OK");
            }
            sendBroadcast(intent);
            finish();
        }
    }
}

/*
 * On creation, the activity starts the service that handles the boot action, addressing it by the
 * package of the resolved service. It then starts the center flow in CenterService and always
 * finishes without showing any UI.
 */
package com.seltatro.ruulaitv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltatro.android.app.BaseActivity;
import com.seltatro.ruulaitv.center.CenterService;
import com.seltatro.utils.Util;

public class StartActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent("com.seltatro.rtvservice.syntrol.ACTION_BOOT");
        try {
            // If resolveService gives null, the NullPointerException is caught and logged, and
            // neither service is started.
            i.setPackage(Util.resolveService(this, i).serviceInfo.packageName);
            startService(i);
            CenterService.startCenter(this);
        } catch (NullPointerException e) {
            Log.e(tag(), e.getMessage(), e);
        } finally {
            // This runs on both success and failure, so the activity never stays open.
            finish();
        }
    }
}

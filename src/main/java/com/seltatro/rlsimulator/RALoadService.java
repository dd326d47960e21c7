/*
 * Prepares and launches an emulator session in two service callbacks. onReady loads the RetroArch
 * JNI library from a retroarch folder next to the module. It then maps the extra's core entry
 * through RLSimulatorTask.CORE_MAP to a library file name and copies that file into the app's
 * cores directory if it is not already there. It returns true only when the core file was found,
 * whether copied now or already present. onLaunch then forwards uuid, extra and path to
 * PrevActivity, which looks up the core under that same cores directory.
 */
package com.seltatro.rlsimulator;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.android.service.BaseLoadService;
import com.seltatro.utils.Constant;
import com.seltatro.utils.Util;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class RALoadService extends BaseLoadService {
    public static final String LIBRARY_PATH = "jniLibs";
    public static final String[] LIBRARY_NAMES =  new String[]{
            "libretroarch-jni.so"
    };
    private static final String TAG = RALoadService.class.getSimpleName();

    @Override
    protected boolean onReady(Intent intent) {
        Log.d(TAG,"onReady");
        boolean success;

        String modulePath = intent.getStringExtra("modulePath");
        // For modulePath /m/sim, the JNI library comes from
        // /m/retroarch/jniLibs/<abi>/libretroarch-jni.so, while the core comes from
        // /m/sim/jniLibs/<abi>.
        File module = new File(modulePath);
        // load the RetroArch JNI libraries
        File root = new File(module.getParent(),"retroarch");
        try {
            for(int i=0;i<LIBRARY_NAMES.length;i++){
                Util.dynamicLoad(this,"retroarch",new File(root+File.separator+ LIBRARY_PATH+File.separator+ Constant
                        .getCPU_ABI(), LIBRARY_NAMES[i]));
            }
            // copy the requested core into the data directory
             String extra = intent.getStringExtra("extra");
             Map<String,String> match = Util.parseGetStrings(extra);
             // A missing or unmapped core key yields null here; the check below turns it into an
             // exception, which the catch reports as false.
             String core = RLSimulatorTask.CORE_MAP.get(match.get("core"));
             if(TextUtils.isEmpty(core)){
                 throw new IllegalStateException("core type is unsatisfied!");
             }

            File coreLibrary = new File(modulePath+File.separator+ LIBRARY_PATH+File.separator+Constant
                    .getCPU_ABI(), core);

            if (!(coreLibrary.exists() && coreLibrary.isFile())) {
                success = false;
                Log.e(TAG, "core library not found!");
            }else{
                File loadedCore = new File(getApplicationInfo().dataDir + "/cores", core);
                // An existing copy is kept as is, so a changed core in the module is not copied
                // over it.
                if (!(loadedCore.exists() && loadedCore.isFile())) {
                    FileUtils.copyFileToDirectory(coreLibrary, new File(getApplicationInfo().dataDir + "/cores"));
                }else{
                    Log.i(TAG,"core already loaded...");
                }
                success = true;
            }
        }catch (Exception e){
            success =false;
            Log.e(TAG,"error when load library",e);
        }
        return success;
    }

    @Override
    protected void onLaunch(Intent intent) {
        Log.d(TAG,"onLaunch");


        Intent launch = new Intent(this,PrevActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The uuid is the data URI's scheme-specific part, e.g. game:abc gives abc.
        launch.putExtra("uuid",intent.getData().getSchemeSpecificPart());
        launch.putExtra("extra",intent.getStringExtra("extra"));
        launch.putExtra("path",intent.getStringExtra("path"));
        startActivity(launch);
    }
}

/*
 * Game activity started by CocosLoadService; when the game starts it runs main.js from the
 * intent's path extra through NativeCalls.
 */
package com.seltatro.games.cocos390;

import android.os.Bundle;

import com.seltatro.cocos390.AppActivity;
import com.seltatro.cocos390.NativeCalls;

public class RTVAppActivity extends AppActivity {

    private static final String TAG = RTVAppActivity.class.getSimpleName();
    private String launchPath = null;
    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         initIntent();
    }

    @Override
    public void onStartGame() {
        launchPath = getIntent().getStringExtra("path");
        NativeCalls.start(launchPath,"main.js");
    }

    protected void initIntent() {
        // The uuid is the scheme-specific part of the data URI; an intent without data throws
        // here.
        uuid = getIntent().getData().getSchemeSpecificPart();
    }
}

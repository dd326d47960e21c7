/*
 * A full-screen dialog fragment that cannot be cancelled, shared as one lazily created instance.
 * It inflates the center layout over a transparent window. show clears isHiding. hide fades the
 * view out and dismisses the dialog once the fade ends, and isHiding makes repeat calls during a
 * fade do nothing.
 */
package com.seltatro.ruulaitv.center;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.seltatro.ruulaitv.R;

public class SplashDialog extends DialogFragment {
    public static final String TAG = SplashDialog.class.getSimpleName();
    public boolean isHiding;

    /**
     * The nested holder class is initialized on the first getInstance call, so the single instance
     * is created lazily by class loading.
     */
    static class SplashDialogHolder {
        static SplashDialog INSTANCE = new SplashDialog();
    }
    
    public static SplashDialog getInstance() {
        return SplashDialogHolder.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the back key and outside touches cannot dismiss the dialog; only hide
        // or dismiss close it.
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_center, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog and its window exist by this callback, so the window background can be
        // cleared here and the layout's own background shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
        isHiding = false;
    }

    public void hide() {
        Log.d(TAG, "hide");
        // Does nothing when the fragment is not attached or a fade is already running, so a second
        // call cannot start a second animation or dismiss twice.
        if (!isHiding && isAdded()) {
            isHiding = true;
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.d(TAG, "onAnimationStart");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.d(TAG, "onAnimationEnd");
                    // Dismissal is posted to the view's queue, so it runs after the animation
                    // callback has returned.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            // Resetting the flag lets a later hide run again after the next show.
                            isHiding = false;
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            getView().startAnimation(anim);
        }
    }

    public boolean isHiding() {
        return isHiding;
    }
}

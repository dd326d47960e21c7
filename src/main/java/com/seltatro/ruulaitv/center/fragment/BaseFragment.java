/*
 * Supplies the shared layout for center-screen fragments: a title frame above a view stub, which
 * each subclass fills in initView while onCreateView runs. Between onStart and onStop the fragment
 * registers itself with the hosting CenterActivity as a fragment event listener. The default key
 * and touch handlers report every event as not handled.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.CenterActivity;
import com.seltatro.utils.Constant;

public abstract class BaseFragment extends Fragment implements IConstant, OnFragmentEventListener {
    FrameLayout title;
    ViewStub stub;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_base, container, false);
        title = (FrameLayout) root.findViewById(R.id.frameLayout_fragment_title);
        stub = (ViewStub) root.findViewById(R.id.viewStub_fragment);
        // The title frame fills the parent's width, and its height is FRAGMENT_TITLE_HEIGHT scaled
        // by the display ratio from Constant.
        SyntrolResource.resize(title, ViewGroup.LayoutParams.MATCH_PARENT, (int) (FRAGMENT_TITLE_HEIGHT * Constant.getRatio()));
        // Runs after both views are found, so subclasses get a non-null title frame and a stub
        // they can inflate once.
        initView(title, stub);
        return root;
    }

    /**
     * Removes any earlier content first, so the frame holds a single child. It needs title, which
     * is only set in onCreateView.
     */
    protected void setTitleView(View titleView) {
        title.removeAllViews();
        title.addView(titleView);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((CenterActivity) getActivity()).addFragmentEventListener(this);
    }

    @Override
    public void onStop() {
        ((CenterActivity) getActivity()).removeFragmentEventListener(this);
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false reports the event as not consumed.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    abstract void initView(FrameLayout title, ViewStub stub);
}

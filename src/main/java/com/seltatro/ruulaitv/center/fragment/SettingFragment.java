/*
 * Shows one row per disk from the Presenter's shared disk map, and rebuilds the whole list on each
 * redraw. The fragment adds itself as an update listener in onStart and removes itself in onStop,
 * so updates reach it only while it is started. Each onUpdate is handed to the UI thread, where
 * the list is drawn again from a fresh copy of the map.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.DiskInfo;
import com.seltatro.ruulaitv.center.OnUpdateListener;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.utils.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The setting tab: one row per disk of Presenter.getDiskInfos() with its title and its free and
 * total size. While started it follows the disk updates the TV service sends.
 */
public class SettingFragment extends BaseFragment implements IConstant, OnUpdateListener {
    private LinearLayout diskList;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        TextView titleView = new TextView(getContext());
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.setting_title);
        setTitleView(titleView);

        stub.setLayoutResource(R.layout.layout_setting);
        // showDisks clears and refills this container on every call, so it must be set before the
        // first redraw.
        diskList = (LinearLayout) stub.inflate().findViewById(R.id.linearLayout_setting_disks);
    }

    @Override
    public void onStart() {
        super.onStart();
        Presenter.getInstance().addOnUpdateListener(this);
        // Draws once right after registering, so the list is current even if no update ever
        // arrives.
        showDisks();
    }

    @Override
    public void onStop() {
        Presenter.getInstance().removeOnUpdateListener(this);
        super.onStop();
    }

    private void showDisks() {
        Map<String, DiskInfo> disks = Presenter.getInstance().getDiskInfos();
        List<DiskInfo> list;
        // Copies the values while holding the map's monitor and builds the rows from that copy, so
        // the lock is held only for the copy and not while views are inflated.
        synchronized (disks) {
            list = new ArrayList<DiskInfo>(disks.values());
        }
        // Removing every row first makes each call a full rebuild, so a disk that left the map
        // also leaves the screen.
        diskList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (DiskInfo disk : list) {
            // Inflating with diskList as the parent but not attached (false) gives the row
            // LinearLayout params, which is why the cast below works; the top margin is
            // SETTING_DISK_SPACE scaled by the screen ratio.
            View row = inflater.inflate(R.layout.view_setting_disk, diskList, false);
            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin =
                    (int) (SETTING_DISK_SPACE * Constant.getRatio());
            ((TextView) row.findViewById(R.id.textView_setting_disk_title)).setText(disk.getTitle());
            ((TextView) row.findViewById(R.id.textView_setting_disk_size)).setText(getString(
                    R.string.setting_disk_size,
                    Formatter.formatFileSize(getContext(), disk.getAvaliableSize()),
                    Formatter.formatFileSize(getContext(), disk.getTotalSize())));
            diskList.addView(row);
        }
    }

    @Override
    public void onUpdate() {
        // Comes on the binder thread of the TV service's listener call.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the fragment is detached, and then isAdded
                // skips the redraw, because getContext and getString need an attached fragment.
                if (isAdded()) {
                    showDisks();
                }
            }
        });
    }

    /**
     * A reset does not redraw this tab; only disk-list changes do.
     */
    @Override
    public void onReset() {
    }
}

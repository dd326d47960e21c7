/*
 * Pages through five tutorial images with the D-pad's LEFT and RIGHT keys and keeps the current
 * index in step. initView builds the title and the two arrows and shows step 0. showStep is the
 * one place that sets the image, its scaled height and whether each arrow is visible. onKeyDown
 * moves step within the range on a key down and swaps each arrow's image between the press and the
 * release.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.utils.Constant;

/**
 * The tutorial tab: how to connect a phone, in five step images paged with LEFT and RIGHT. The
 * arrows show their pressed image while the key is held and are hidden at the first and last step.
 */
public class TutorialFragment extends BaseFragment implements IConstant {
    /**
     * STEP_IMAGES and STEP_HEIGHTS are read with the same index, so both must keep the same length
     * and the same order.
     */
    private static final int[] STEP_IMAGES = {R.drawable.bg_jc_step1, R.drawable.bg_jc_step2,
            R.drawable.bg_jc_step3, R.drawable.bg_jc_step4, R.drawable.bg_jc_step5};
    /**
     * These are unscaled design heights; showStep multiplies each one by the screen ratio before
     * resizing.
     */
    private static final int[] STEP_HEIGHTS = {BG_JC_STEP1_HEIGHT, BG_JC_STEP2_HEIGHT,
            BG_JC_STEP3_HEIGHT, BG_JC_STEP4_HEIGHT, BG_JC_STEP5_HEIGHT};

    private ImageView stepView;
    private ImageView leftArrow, rightArrow;
    /**
     * The index of the image shown, kept within 0 and STEP_IMAGES.length - 1 because onKeyDown
     * checks both bounds before calling showStep.
     */
    private int step;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        TextView titleView = new TextView(getContext());
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.tutorial_title);
        setTitleView(titleView);

        stub.setLayoutResource(R.layout.layout_tutorial);
        View root = stub.inflate();
        stepView = (ImageView) root.findViewById(R.id.imageView_tutorial_step);
        leftArrow = (ImageView) root.findViewById(R.id.imageView_tutorial_left_arrow);
        // Both arrows get the same size, the design arrow size scaled by the screen ratio.
        SyntrolResource.resize(leftArrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()),
                (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        rightArrow = (ImageView) root.findViewById(R.id.imageView_tutorial_right_arrow);
        SyntrolResource.resize(rightArrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()),
                (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        showStep(0);
    }

    private void showStep(int step) {
        this.step = step;
        stepView.setImageResource(STEP_IMAGES[step]);
        SyntrolResource.resize(stepView, FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (STEP_HEIGHTS[step] * Constant.getRatio()));
        // INVISIBLE keeps the arrow's space in the layout. For example, at step 0 only the right
        // arrow shows, and at step 4 only the left one does.
        leftArrow.setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
        rightArrow.setVisibility(step == STEP_IMAGES.length - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The pressed image is set on every ACTION_DOWN, key repeats included, and
                    // only ACTION_UP restores it; at step 0 the move is skipped but the image
                    // still changes.
                    leftArrow.setImageResource(R.drawable.icon_side_arrow_press);
                    if (step > 0) {
                        showStep(step - 1);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    leftArrow.setImageResource(R.drawable.icon_side_arrow);
                }
                // Both the down and the up of LEFT are consumed, even when the step cannot move,
                // so no other handler acts on them.
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    rightArrow.setImageResource(R.drawable.icon_side_arrow_press);
                    // Stops at the last index, 4 with five images, so holding RIGHT never reads
                    // past the arrays.
                    if (step < STEP_IMAGES.length - 1) {
                        showStep(step + 1);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    rightArrow.setImageResource(R.drawable.icon_side_arrow);
                }
                return true;
        }
        // Every other key goes to BaseFragment's handling.
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows a horizontal pager of screenshot images read from the app's assets, with a title image and
 * left and right arrows. The adapter takes the screenshot name list from the Presenter singleton
 * once, when it is built, and decodes each asset into a bitmap as items bind. The pager's
 * page-change listener sets arrow visibility from the new position. onKeyDown only swaps the arrow
 * images between pressed and normal and does not move the pager.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.android.view.RecyclerViewPager;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ScreenShotFragment extends BaseFragment {
    private static final String TAG = ScreenShotFragment.class.getSimpleName();

    RecyclerView.Adapter adapter;
    RecyclerViewPager pager;
    LinearLayoutManager layoutManager;
    ImageView left_arrow, right_arrow;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        ImageView titleView = new ImageView(getContext());
        // The title image's height is FRAGMENT_TITLE_IMAGE_HEIGHT scaled by the ratio, and it is
        // centred in the title frame.
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (FRAGMENT_TITLE_IMAGE_HEIGHT * Constant.getRatio()), Gravity.CENTER));
        titleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView.setImageResource(R.drawable.title_open_game);
        setTitleView(titleView);

        stub.setLayoutResource(R.layout.layout_screenshot);
        View root = stub.inflate();
        pager = (RecyclerViewPager) root.findViewById(R.id.recyclerView_screenshot_maincover);
        // Horizontal and not reversed, so position 0 is the leftmost screenshot.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        // Building the adapter reads the screenshot list at this moment.
        adapter = new GameAdapter();
        pager.setAdapter(adapter);
        // The listener reads left_arrow and right_arrow when it runs, not when it is registered,
        // so their assignment further down is used.
        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                // With a single item position 0 is also the last, so the right arrow stays hidden.
                if (newPosition == 0) {
                    left_arrow.setVisibility(View.INVISIBLE);
                    right_arrow.setVisibility(adapter.getItemCount() > 1 ? View.VISIBLE : View.INVISIBLE);
                } else if (newPosition == adapter.getItemCount() - 1) {
                    left_arrow.setVisibility(View.VISIBLE);
                    right_arrow.setVisibility(View.INVISIBLE);
                } else {
                    left_arrow.setVisibility(View.VISIBLE);
                    right_arrow.setVisibility(View.VISIBLE);
                }
            }
        });
        left_arrow = (ImageView) root.findViewById(R.id.imageView_screenshoot_left_arrow);
        SyntrolResource.resize(left_arrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        // The pager starts at position 0, so the left arrow begins hidden. The right arrow keeps
        // its layout visibility until the first page change.
        left_arrow.setVisibility(View.INVISIBLE);
        titleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        right_arrow = (ImageView) root.findViewById(R.id.imageView_screenshoot_right_arrow);
        SyntrolResource.resize(right_arrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
    }

    final class GameHolder extends RecyclerView.ViewHolder {
        ImageView img;

        public GameHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.imageView_screenshot_item);
        }
    }

    final class GameAdapter extends RecyclerView.Adapter<GameHolder> {
        private List<String> screenshotList;

        public GameAdapter() {
            // Fetched once. getItemCount and binding use this reference.
            screenshotList = Presenter.getInstance().getScreenshotList();
        }

        @Override
        public int getItemCount() {
            return screenshotList.size();
        }

        @Override
        public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_screenshot_item, parent, false);
            // Items take clicks, but a click does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return new GameHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GameHolder holder, int position) {
            try {
                String screenshot = screenshotList.get(position);
                // The asset path is the screenshot folder, a separator and the list entry; the
                // entry "a.png", for example, becomes the folder followed by "/a.png".
                InputStream in = getContext().getAssets().open(Presenter.PATH_SCREENTSHOT_IN_ASSETS + File.separator + screenshot);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                holder.img.setImageBitmap(bitmap);
            } catch (IOException e) {
                Log.e(TAG, "load screenshot image failed", e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Only the release of Enter or center is consumed. The press falls through to the
                // base handler.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Only the arrow image changes here. This handler does not move the pager.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    left_arrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    left_arrow.setImageResource(R.drawable.icon_side_arrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    right_arrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    right_arrow.setImageResource(R.drawable.icon_side_arrow);
                }
                break;
        }
        // Returns the base result, false, so the arrow keys are reported as not consumed.
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows a live-stream preview. On resume it asks the Presenter singleton for the live list, and
 * onResponse then plays the first entry in an IjkVideoView under a floating layer of cover image,
 * title and loading, error or over panels. Left and right D-pad keys step currentPage through the
 * list through changePage. Enter or center hands the current entry and playback position to
 * LiveActivity, whose result sets mAsResult so the next onResume restores that entry instead of
 * reloading the list. Player callbacks switch the overlay panels, and the player is released on
 * every pause.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.LiveActivity;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.utils.Constant;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveFragment extends BaseFragment implements IConstant, Presenter.OnResponeListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {
    private static final String TAG = LiveFragment.class.getSimpleName();
    private View stubView;
    private ImageView leftArrow, rightArrow;//箭頭
    private LinearLayout mLoadingLayout;
    private LinearLayout mOverLayout;//结束
    private LinearLayout mErrorLayout;//错误
    private FrameLayout mFloatLayout;

    private IjkVideoView mVideoView;//视频view
    private TextView mTitleText;//标题
    private ImageView mSplashImage, titleView;//封面
    /**
     * Stays -1 while the list loads, or if it comes back empty. onKeyDown ignores every key while
     * it is -1.
     */
    private int currentPage;//播放的集的序数（数组下标)
    private boolean mAsResult;//是否startActivityForResult返回的
    private String mVideoPath;//视频地址
    private int mSeekTo;//已经播放的时长


    @Override
    void initView(FrameLayout title, ViewStub stub) {
        titleView = new ImageView(getContext());
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        titleView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The bitmap width is 522 times the ratio; with a ratio of 1.5, for example, it is
        // requested at 783 pixels.
        titleView.setImageBitmap(SyntrolResource.getBitmapFromResource(getContext(), R.drawable.title_click_to_fullscreen, (int) (522 * Constant.getRatio()), (int) (FRAGMENT_TITLE_IMAGE_HEIGHT * Constant.getRatio())));
        setTitleView(titleView);

        // Every view below is looked up inside the inflated live layout, not in the base layout.
        stub.setLayoutResource(R.layout.layout_live);
        stubView = stub.inflate();

        leftArrow = (ImageView) stubView.findViewById(R.id.imageView_live_left_arrow);
        SyntrolResource.resize(leftArrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        rightArrow = (ImageView) stubView.findViewById(R.id.imageView_live_right_arrow);
        SyntrolResource.resize(rightArrow, (int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));

        mVideoView = (IjkVideoView) stubView.findViewById(R.id.ijkVideoView);
        SyntrolResource.resize(mVideoView, (int) (LIVE_VIDEO_VIEW_WIDTH * Constant.getRatio()), (int) (LIVE_VIDEO_VIEW_HEIGHT * Constant.getRatio()));
        // This fragment receives the prepared, completion, error and info callbacks, which drive
        // the overlay panels.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnInfoListener(this);

        mFloatLayout = (FrameLayout) stubView.findViewById(R.id.frameLayout_video_float);
        // Sized the same as the video view, so the cover, title and panels lie exactly over the
        // video.
        SyntrolResource.resize(mFloatLayout, (int) (LIVE_VIDEO_VIEW_WIDTH * Constant.getRatio()), (int) (LIVE_VIDEO_VIEW_HEIGHT * Constant.getRatio()));

        mSplashImage = (ImageView) mFloatLayout.findViewById(R.id.imageView_video_splash);
        mTitleText = (TextView) mFloatLayout.findViewById(R.id.textView_video_title);
        mLoadingLayout = (LinearLayout) mFloatLayout.findViewById(R.id.loading_layout);
        mErrorLayout = (LinearLayout) mFloatLayout.findViewById(R.id.error_layout);
        mOverLayout = (LinearLayout) mFloatLayout.findViewById(R.id.over_layout);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Returning from LiveActivity resumes the entry and position it reported (onActivityResult
        // runs after onStart, before onResume), without asking for the list again.
        if (mAsResult) {
            changePage();
        } else {
            // Loading shows until onResponse or onError replaces it, and -1 keeps the keys
            // inactive meanwhile.
            mLoadingLayout.setVisibility(View.VISIBLE);
            currentPage = -1;
            // Registered before the request so the response has a listener to reach. onPause
            // removes it.
            Presenter.getInstance().addOnResponseListener(Presenter.TAG_UPDATE_LIVE, this);
            Presenter.getInstance().request(getContext(), Presenter.TAG_UPDATE_LIVE);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // The listener was only added when mAsResult was false at onResume.
        if (!mAsResult) {
            Presenter.getInstance().cancelRequest(Presenter.TAG_UPDATE_LIVE);
            Presenter.getInstance().removeOnResponseListener(this);
        }
        // Only the onResume right after a result resumes; a later restart reloads the list.
        mAsResult = false;
        // The player is released on every pause, so onResume always sets the path again through
        // changePage or onResponse.
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case REQUEST_CODE_LIVE:
                // mAsResult is reset at the next onPause. data is read without a null check.
                mAsResult = true;
                currentPage = data.getIntExtra("currentPage", 0);
                mSeekTo = data.getIntExtra("newSeekTo", 0);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Arrows and Enter only act once an entry is playing.
        if (currentPage != -1) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The page changes on ACTION_DOWN, so each repeated down event of a held key
                    // moves one more entry. ACTION_UP only restores the normal arrow image.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        leftArrow.setImageResource(R.drawable.icon_side_arrow_press);
                        lastPage();
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        leftArrow.setImageResource(R.drawable.icon_side_arrow);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        rightArrow.setImageResource(R.drawable.icon_side_arrow_press);
                        nextPage();
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        rightArrow.setImageResource(R.drawable.icon_side_arrow);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Full screen opens on key release. The position is read before the player is
                    // released, because release discards it.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        Intent intent = new Intent(getContext(), LiveActivity.class);
                        intent.putExtra("currentPage", currentPage);
                        intent.putExtra("seekTo", mVideoView.getCurrentPosition());
                        mVideoView.stopPlayback();
                        mVideoView.release(true);
                        mVideoView.stopBackgroundPlay();
                        startActivityForResult(intent, REQUEST_CODE_LIVE);
                    }
                    // Both the press and the release of Enter are consumed here.
                    return true;
            }
        }
        // Any other key falls through to the base handler, which returns false.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 切换至上一集（按左方向键时调用）
     */
    public void lastPage() {
        // Does nothing at the first entry.
        if (currentPage > 0) {
            currentPage--;
            changePage();
        }
    }

    /**
     * 切换至下一页（按右方向键时调用）
     */
    public void nextPage() {
        // The bound comes from the current list size; with 3 entries, for example, paging stops at
        // index 2.
        if (currentPage < Presenter.getInstance().getLiveList().size() - 1) {
            currentPage++;
            changePage();
        }
    }

    /**
     * 切换至当前集（切换直播和startActivityForResult返回时调用）
     */
    public void changePage() {
        // Clears any error or over panel and shows loading while the new source prepares.
        mErrorLayout.setVisibility(View.GONE);
        mOverLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        Picasso.with(getContext()).load(Presenter.getInstance().getLiveList().get(currentPage).getIconUrl()).into(mSplashImage);
        mTitleText.setText(Presenter.getInstance().getLiveList().get(currentPage).getTitle());
        mSplashImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
        // Stored so that onPrepared can check the scheme of the path being played.
        mVideoPath = Presenter.getInstance().getLiveList().get(currentPage).getResourceUrl();
        mVideoView.setVideoPath(mVideoPath);
        mVideoView.start();
        // With 3 entries, index 0 hides the left arrow, index 2 hides the right, and index 1 shows
        // both. With a single entry both are hidden.
        if (currentPage == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (currentPage == Presenter.getInstance().getLiveList().size() - 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    //界面刷新时调用
    @Override
    public void onResponse() {
        Log.d(TAG, "onResponse");
        // An empty list goes to onError and leaves currentPage at -1, so the keys stay inactive.
        if (Presenter.getInstance().getLiveList().size() > 0) {
            // A fresh list always starts at the first entry, whatever was playing before.
            currentPage = 0;
            Picasso.with(getContext()).load(Presenter.getInstance().getLiveList().get(currentPage).getIconUrl()).into(mSplashImage);
            mTitleText.setText(Presenter.getInstance().getLiveList().get(currentPage).getTitle());
            mSplashImage.setVisibility(View.VISIBLE);
            mTitleText.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.GONE);
            mOverLayout.setVisibility(View.GONE);
            mVideoPath = Presenter.getInstance().getLiveList().get(currentPage).getResourceUrl();
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
            // The right arrow only appears when a second entry exists.
            if (Presenter.getInstance().getLiveList().size() > 1) {
                rightArrow.setVisibility(View.VISIBLE);
            }
        } else {
            onError();
        }
    }

    @Override
    public void onError() {
        // Reached on a failed list request or an empty list. It swaps loading for the error panel
        // and shows the error title.
        mLoadingLayout.setVisibility(View.GONE);
        mOverLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mTitleText.setText(R.string.live_error_title);
        mTitleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Log.d(TAG, "onPrepared: ");
        // Seeks only for paths that start with "http". mSeekTo is 0 unless LiveActivity returned a
        // position, which is used once. Paths shorter than four characters throw.
        if (mVideoPath.substring(0, 4).equals("http")) {//恢复播放进度
            mVideoView.seekTo(mSeekTo);
        }
        mSeekTo = 0;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.d(TAG, "onCompletion: ");
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.d(TAG, "onError: ");
        // Shows the over panel with its own splash image. The info handler checks this panel's
        // visibility to decide whether to restart playback.
        mLoadingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mOverLayout.setVisibility(View.VISIBLE);
        Picasso.with(getContext()).load(R.drawable.splash_live_over).into(mSplashImage);
        mTitleText.setText(R.string.live_over_title);
        mSplashImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.VISIBLE);
        return false;//返回false播放器才会执行错误提示窗
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.d(TAG, "onInfo: ");
        switch (what) {
            // When what is 3, loading, cover and title are hidden so the video itself shows.
            case 3:
                mLoadingLayout.setVisibility(View.GONE);
                mSplashImage.setVisibility(View.GONE);
                mTitleText.setVisibility(View.GONE);
                break;
            // When what is 10002, the current entry restarts only if the over panel is up after a
            // player error. changePage then hides that panel again.
            case 10002:
                if (mOverLayout.getVisibility() == View.VISIBLE) {
                    mVideoView.stopPlayback();
                    mVideoView.release(true);
                    changePage();
                }
                break;
        }
        return false;
    }
}

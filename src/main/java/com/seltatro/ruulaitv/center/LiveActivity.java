/*
 * Plays one entry of the presenter's live list full screen, picked by the "currentPage" intent
 * extra (default 0). onStart shows the loading layout, the entry's icon and title, then starts the
 * stream. Player callbacks switch overlays: info code 3 hides the splash, an error shows the
 * "over" screen, and info code 10002 while that screen is up reloads the same entry. onStop and
 * onBackPressed both stop and release the player, and back also returns the current position to
 * the caller as "newSeekTo".
 */
package com.seltatro.ruulaitv.center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveActivity extends Activity
        implements IConstant, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {

    /**
     * Player whose four callbacks, registered in onCreate, all come back to this activity.
     */
    private IjkVideoView mVideoView;
    private LinearLayout mLoadingLayout;
    private LinearLayout mErrorLayout;
    /**
     * Shown only by onError; onInfo checks its visibility to decide whether to restart the stream.
     */
    private LinearLayout mOverLayout;
    private ImageView mSplashImage;
    private TextView mTitleText;

    /**
     * Kept so extras can be read again on every restart, and reused as the result intent in
     * onBackPressed.
     */
    private Intent mIntent;
    /**
     * URL last given to the player; onPrepared checks its prefix.
     */
    private String mVideoPath;

    private static final String TAG = LiveActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        mIntent = getIntent();

        mVideoView = (IjkVideoView) findViewById(R.id.ijkVideoView);
        // Listeners are set here, before onStart gives the view a path, so callbacks from the
        // first start reach this activity.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnInfoListener(this);

        mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        mErrorLayout = (LinearLayout) findViewById(R.id.error_layout);
        mOverLayout = (LinearLayout) findViewById(R.id.over_layout);
        mSplashImage = (ImageView) findViewById(R.id.imageView_video_splash);
        mTitleText = (TextView) findViewById(R.id.textView_video_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen from sleeping while this window shows the stream.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLoadingLayout.setVisibility(View.VISIBLE);

        // The same index is read three times and must lie within the live list, which the
        // presenter fills from a TAG_UPDATE_LIVE response.
        Picasso.with(this)
                .load(Presenter.getInstance().getLiveList().get(
                        mIntent.getIntExtra("currentPage", 0)).getIconUrl())
                .into(mSplashImage);

        mTitleText.setText(Presenter.getInstance().getLiveList().get(
                mIntent.getIntExtra("currentPage", 0)).getTitle());

        mSplashImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.VISIBLE);

        // Setup lives in onStart, not onCreate, so coming back after onStop, which released the
        // player, starts playback again.
        mVideoPath = Presenter.getInstance().getLiveList().get(
                mIntent.getIntExtra("currentPage", 0)).getResourceUrl();
        mVideoView.setVideoPath(mVideoPath);
        mVideoView.start();
    }

    @Override
    protected void onStop() {
        // Playback is torn down on every stop, so the stream does not keep running once the
        // activity is hidden.
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The position is read before release, which would lose it, and goes back to the caller
        // under "newSeekTo".
        mIntent.putExtra("newSeekTo", mVideoView.getCurrentPosition());
        setResult(RESULT_OK, mIntent);
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();
        // finish is called directly, so the result set above is the one delivered.
        finish();
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        Log.d(TAG, "onPrepared: ");
        if ("http".equals(mVideoPath.substring(0, 4))) {
            mVideoView.seekTo(mIntent.getIntExtra("seekTo", 0));
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        Log.d(TAG, "onCompletion: ");
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError: ");
        // Swaps the loading and error layouts for the over layout, and replaces the entry's icon
        // and title with bundled ones.
        mLoadingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
        mOverLayout.setVisibility(View.VISIBLE);

        Picasso.with(this)
                .load(R.drawable.splash_live_over)
                .into(mSplashImage);

        mTitleText.setText(R.string.live_over_title);

        mSplashImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.VISIBLE);

        // False reports the error as not handled, so any default handling in the player or view
        // still runs.
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo: ");
        // Only these two codes are acted on; every other value just returns false.
        switch (what) {
            case 3 :
                mLoadingLayout.setVisibility(View.GONE);

                mSplashImage.setVisibility(View.GONE);
                mTitleText.setVisibility(View.GONE);
                break;
            case 10002 :
                // The restart happens only while onError's over screen is showing, and repeats
                // onStart's steps with the same list index.
                if (mOverLayout.getVisibility() == View.VISIBLE) {
                    // The old player is released before the path is set again, so the restart
                    // begins from a fresh player.
                    mVideoView.stopPlayback();
                    mVideoView.release(true);

                    mErrorLayout.setVisibility(View.GONE);
                    mOverLayout.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);

                    Picasso.with(this)
                            .load(Presenter.getInstance().getLiveList().get(
                                    mIntent.getIntExtra("currentPage", 0)).getIconUrl())
                            .into(mSplashImage);

                    mTitleText.setText(Presenter.getInstance().getLiveList().get(
                            mIntent.getIntExtra("currentPage", 0)).getTitle());

                    mSplashImage.setVisibility(View.VISIBLE);
                    mTitleText.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.VISIBLE);

                    mVideoPath = Presenter.getInstance().getLiveList().get(
                            mIntent.getIntExtra("currentPage", 0)).getResourceUrl();
                    mVideoView.setVideoPath(mVideoPath);
                    mVideoView.start();
                }
                break;
        }
        return false;
    }
}

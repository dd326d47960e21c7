/*
 * Adapts a list of VideoInfo to pager pages. Each page shows a splash image loaded from the icon
 * URL with Picasso, a play button, and a VideoPlayerView. A single player manager serves every
 * page: clicking a page's button hands that page's view and its resource URL to the manager.
 * Listeners on each view show or hide the splash and button as player events arrive. VideoFragment
 * drives hover, click, page change and stop through the public methods.
 */
package com.seltatro.ruulaitv.center.fragment.video;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.VideoInfo;
import com.seltatro.ruulaitv.center.fragment.VideoFragment;
import com.volokh.danylo.video_player_manager.a.a;
import com.volokh.danylo.video_player_manager.a.b;
import com.volokh.danylo.video_player_manager.a.c;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;
import com.volokh.danylo.video_player_manager.ui.d;
import com.volokh.danylo.video_player_manager.ui.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoPagerAdapter extends RecyclerView.Adapter<VideoPagerAdapter.VideoHolder> {

    private static final String TAG = VideoPagerAdapter.class.getSimpleName();

    /**
     * clear does not notify; VideoFragment follows it with add calls, each of which calls
     * notifyDataSetChanged.
     */
    private List<VideoInfo> videoList = Collections.synchronizedList(new ArrayList<VideoInfo>());

    /**
     * The one manager is shared by all holders, and its item-changed callback does nothing.
     */
    private c<com.volokh.danylo.video_player_manager.b.a> mVideoPlayerManager = new b(new a() {
        @Override
        public void onPlayerItemChanged(com.volokh.danylo.video_player_manager.b.a metaData) {

        }
    });

    /**
     * A cursor moved only by next and previous, separate from the pager's current position. With 3
     * items at position 2, next returns min(3,2)=2; on an empty list next returns -1.
     */
    private int position = 0;

    public VideoPagerAdapter() {

    }

    public void add(VideoInfo info) {
        videoList.add(info);
        notifyDataSetChanged();
    }

    public void clear() {
        videoList.clear();
    }

    public int next() {
        return (position = Math.min(position + 1, videoList.size() - 1));
    }

    public int previous() {
        return (position = Math.max(0, position - 1));
    }

    /**
     * Called from the fragment's onStop. It makes the same a() call that onItemChange makes on
     * every page change, then b(), which the error listener also calls.
     */
    public void stopVideo() {
        mVideoPlayerManager.a();
        mVideoPlayerManager.b();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final VideoHolder holder = new VideoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_video_mediapalyer_item, parent, false));
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind time, so a
                // recycled holder plays whatever item it now shows. The first argument passed to
                // the manager is null.
                mVideoPlayerManager.a(null, holder.videoView
                        , videoList.get(holder.getAdapterPosition()).getResourceUrl());
            }
        });
        // This listener is added alongside the one the holder's constructor attaches to the same
        // view. On an error, the holder's listener restores the splash and button, and this one
        // calls b() on the manager.
        holder.videoView.a(new e() {

            @Override
            public void onErrorMainThread(int what, int extra) {
                Log.d(TAG, "onErrorMainThread");
                mVideoPlayerManager.b();
            }
        });
        return holder;
    }

    public void onItemHover(RecyclerView.ViewHolder viewHolder) {
        VideoHolder holder = (VideoHolder) viewHolder;
        // The fragment may pass null when no holder is attached at the current position; the catch
        // logs a warning instead of throwing.
        try {
            holder.btn.setHovered(true);
        } catch (Exception e) {
            Log.w(TAG, "error on item click");
        }
    }

    public void onItemClick(RecyclerView.ViewHolder viewHolder){
        VideoHolder holder = (VideoHolder) viewHolder;
        try {
            holder.btn.setHovered(false);
            // performClick runs the listener set in onCreateViewHolder, so Enter on the remote
            // takes the same path as a touch.
            holder.btn.performClick();
        } catch (Exception e) {
            Log.w(TAG, "error on item click");
        }
    }

    public void onItemChange(RecyclerView.ViewHolder previousHolder, RecyclerView.ViewHolder currentHolder) {
        Log.d(TAG, "onItemChange");
        mVideoPlayerManager.a();
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Binding only loads the splash image; the video view is not reset when a holder is
        // rebound.
        Picasso.with(holder.itemView.getContext()).load(videoList.get(position).getIconUrl()).into(holder.splash);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public VideoInfo getItemVideoInfo(int position) {
        return videoList.get(position);
    }

    final static class VideoHolder extends RecyclerView.ViewHolder {

        VideoPlayerView videoView;
        ImageView splash;
        ImageView btn;

        public VideoHolder(View itemView) {
            super(itemView);
            videoView = (VideoPlayerView) itemView.findViewById(R.id.videoView_video_mediaplayer);
            splash = (ImageView) itemView.findViewById(R.id.imageView_video_mediaplayer_splash);
            btn = (ImageView) itemView.findViewById(R.id.button_video_mediaplayer);
            videoView.setScaleType(d.a.CENTER_CROP);

            // Applies VideoFragment's static size once, on the first layout, using the values it
            // holds at that moment.
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    videoView.getLayoutParams().width = VideoFragment.VIDEO_WIDTH;
                    videoView.getLayoutParams().height = VideoFragment.VIDEO_HEIGHT;
                    videoView.requestLayout();
                }
            });
            // Preparing hides the splash and button. Completion, stop and error show them again,
            // so the page can be started once more.
            videoView.a(new e() {
                @Override
                public void onVideoPreparedMainThread() {
                    Log.d(TAG, "onVideoPreparedMainThread");
                    splash.setVisibility(View.INVISIBLE);
                    btn.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onVideoCompletionMainThread() {
                    Log.d(TAG, "onVideoCompletionMainThread");
                    splash.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onVideoStoppedMainThread() {
                    Log.d(TAG, "onVideoStoppedMainThread");
                    splash.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onErrorMainThread(int what, int extra) {
                    Log.d(TAG, "onErrorMainThread");
                    splash.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}

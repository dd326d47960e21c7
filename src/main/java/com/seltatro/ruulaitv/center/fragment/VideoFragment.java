/*
 * Shows a horizontally paging carousel of videos under a title image, keeps two side arrows in
 * step with the current page, and passes remote-control keys to the adapter. initView inflates the
 * layout, scales the pager, and on the pager's first layout stores the largest box with the
 * VIDEO_BASE aspect ratio that fits inside it in the static VIDEO_WIDTH and VIDEO_HEIGHT, which
 * item holders read when they lay out. Videos come from the Presenter singleton. They are copied
 * into the adapter once the activity is created, and again on each onResponse while the fragment
 * is started, because the listener is registered in onStart and removed in onStop.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltatro.android.view.RecyclerViewPager;
import com.seltatro.rtvservice.SyntrolResource;
import com.seltatro.ruulaitv.IConstant;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.Presenter;
import com.seltatro.ruulaitv.center.VideoInfo;
import com.seltatro.ruulaitv.center.fragment.video.VideoPagerAdapter;
import com.seltatro.utils.Constant;

public class VideoFragment extends BaseFragment implements IConstant, Presenter.OnResponeListener{

    private static final String TAG = VideoFragment.class.getSimpleName();

    /**
     * Static, so VideoPagerAdapter.VideoHolder can read it without a fragment reference. It holds
     * the base size until the pager's first layout pass overwrites it.
     */
    public static int VIDEO_WIDTH = VIDEO_BASE_WIDTH;
    public static int VIDEO_HEIGHT = VIDEO_BASE_HEIGHT;

    VideoPagerAdapter adapter;

    RecyclerViewPager pager;

    LinearLayoutManager layoutManager;

    ImageView left_arrow;
    ImageView right_arrow;

    @Override
    void initView(FrameLayout parent, ViewStub viewStub) {

        ImageView title = new ImageView(getContext());
        title.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , (int)(FRAGMENT_TITLE_IMAGE_HEIGHT * Constant.getRatio())
                , Gravity.CENTER));
        title.setScaleType(ImageView.ScaleType.FIT_CENTER);
        title.setImageResource(R.drawable.title_click_to_play);

        setTitleView(title);

        viewStub.setLayoutResource(R.layout.layout_video);
        final View root = viewStub.inflate();

        pager = (RecyclerViewPager) root.findViewById(R.id.viewpager_video_pager);
        pager.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()
                , LinearLayoutManager.HORIZONTAL, false));
        // The pager's size is a design constant multiplied by Constant.getRatio(), like the title
        // height and the arrow sizes.
        SyntrolResource.resize(pager,(int)(LIVE_VIDEO_VIEW_WIDTH * Constant.getRatio()), (int) (LIVE_VIDEO_VIEW_HEIGHT * Constant.getRatio()));
        pager.setAdapter(adapter = new VideoPagerAdapter());
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // fit a 16:9 video size inside the pager bounds
                VIDEO_WIDTH = pager.getWidth();
                VIDEO_HEIGHT = pager.getHeight();
                // If the full-width box would be too tall, the width is shrunk instead. For
                // example, a 1000x500 pager with a 16:9 base gives 1000*9/16=562, which is more
                // than 500, so the width becomes 500*16/9=888 and the height stays 500. Integer
                // division truncates both results.
                if(VIDEO_WIDTH * VIDEO_BASE_HEIGHT / VIDEO_BASE_WIDTH > VIDEO_HEIGHT){
                    VIDEO_WIDTH = VIDEO_HEIGHT * VIDEO_BASE_WIDTH / VIDEO_BASE_HEIGHT;
                }else{
                    VIDEO_HEIGHT = VIDEO_WIDTH * VIDEO_BASE_HEIGHT / VIDEO_BASE_WIDTH;
                }

                // The listener detaches itself so the size is computed only once.
                // removeOnGlobalLayoutListener is used above JELLY_BEAN, and the older
                // removeGlobalOnLayoutListener otherwise.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                Log.d(TAG, "Video Size:" + VIDEO_WIDTH + " " +VIDEO_HEIGHT);
            }
        });

        pager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                // findViewHolderForAdapterPosition returns null when no holder is attached at that
                // position. onItemChange does not read either holder argument.
                adapter.onItemChange(pager.findViewHolderForAdapterPosition(oldPosition)
                        , pager.findViewHolderForAdapterPosition(newPosition));
                // With one item, position 0 is also the last, so the right arrow stays hidden.
                if(newPosition == 0){
                    left_arrow.setVisibility(View.INVISIBLE);
                    right_arrow.setVisibility(adapter.getItemCount() > 1 ? View.VISIBLE : View.INVISIBLE);
                }else if(newPosition == adapter.getItemCount() - 1){
                    left_arrow.setVisibility(View.VISIBLE);
                    right_arrow.setVisibility(View.INVISIBLE);
                }else{
                    left_arrow.setVisibility(View.VISIBLE);
                    right_arrow.setVisibility(View.VISIBLE);
                }
            }
        });

        // The arrows are looked up after the page listener is registered, but that listener only
        // runs on later page changes. The left arrow starts hidden, and the right arrow keeps its
        // layout visibility until the first page change.
        left_arrow = (ImageView) root.findViewById(R.id.imageView_video_left_arrow);
        SyntrolResource.resize(left_arrow,(int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
        left_arrow.setVisibility(View.INVISIBLE);

        title.setScaleType(ImageView.ScaleType.FIT_CENTER);

        right_arrow = (ImageView) root.findViewById(R.id.imageView_video_right_arrow);
        SyntrolResource.resize(right_arrow,(int) (IMAGE_ARROW_WIDTH * Constant.getRatio()), (int) (IMAGE_ARROW_HEIGHT * Constant.getRatio()));
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty Presenter list leaves the adapter's current items in place. Each add call
        // notifies the adapter, so the rebuilt list is drawn even though clear does not notify.
        if(Presenter.getInstance().getVideoList().size() > 0){
            adapter.clear();
            for(VideoInfo v : Presenter.getInstance().getVideoList()){
                adapter.add(v);
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // The listener is registered under TAG_UPDATE_VIDEO, so onResponse refreshes the list only
        // between onStart and onStop.
        Presenter.getInstance().addOnResponseListener(Presenter.TAG_UPDATE_VIDEO, this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Unregistering first means no refresh arrives after the player calls made by stopVideo.
        Presenter.getInstance().removeOnResponseListener(this);
        adapter.stopVideo();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Centre and Enter report a hover on key down and a click on key up. The current holder
        // may be null; the adapter catches the exception that results. Left and right only swap
        // the arrow image, then let BaseFragment decide the return value.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                Log.d(TAG, "cur pos:" + pager.getCurrentPosition() + " " + event);
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    adapter.onItemHover(pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()));
                }else if(event.getAction() == KeyEvent.ACTION_UP){
                    adapter.onItemClick(pager.findViewHolderForAdapterPosition(pager.getCurrentPosition()));
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    left_arrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP){
                    left_arrow.setImageResource(R.drawable.icon_side_arrow);
                }
                handled = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    right_arrow.setImageResource(R.drawable.icon_side_arrow_press);
                } else if (event.getAction() == KeyEvent.ACTION_UP){
                    right_arrow.setImageResource(R.drawable.icon_side_arrow);
                }
                handled = super.onKeyDown(keyCode, event);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void onResponse() {
        // Repeats the copy done in onActivityCreated whenever the Presenter reports a video
        // update.
        if(Presenter.getInstance().getVideoList().size() > 0){
            adapter.clear();
            for(VideoInfo v : Presenter.getInstance().getVideoList()){
                adapter.add(v);
            }
        }
    }

    @Override
    public void onError() {

    }
}

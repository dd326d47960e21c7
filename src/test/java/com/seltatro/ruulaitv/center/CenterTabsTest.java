/*
 * Launches the program before every test, waits until CenterActivity shows its tab container, then
 * drives each tab with remote keys. The video pager plays, ends and stops its pages. The live tab
 * changes channel and keeps its position through LiveActivity. The tutorial tab steps through its
 * images, and the setting tab lists disks from Presenter. key() sends down and up to the top
 * activity and steps the main looper. until() fails the test after 20 s, and the test fires the
 * video players' prepared and error callbacks itself through ShadowVideoView.
 */
package com.seltatro.ruulaitv.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seltatro.android.view.RecyclerViewPager;
import com.seltatro.ruulaitv.R;
import com.seltatro.ruulaitv.center.fragment.LiveFragment;
import com.seltatro.ruulaitv.center.fragment.SettingFragment;
import com.seltatro.ruulaitv.center.fragment.TutorialFragment;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

/** The center's tabs, from the program's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.Services.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CenterTabsTest {
    /**
     * Base URL of the media the Backend serves; the player paths are compared against it.
     */
    private static final String TV = "http://roms.example/tvcenter/";
    private Backend backend;
    private AndroidSystem system;

    @Before
    public void start() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
        system.launch();
        // Waiting for both the activity and its container lets every test look fragments up in the
        // container right away.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return system.top() instanceof CenterActivity && view(R.id.center_container) != null;
            }
        });
    }

    @After
    public void stop() throws Exception {
        // Only the top activity is finished; step runs its destroy before the Backend stops.
        system.top().finish();
        system.step();
        backend.stop();
    }

    @Test
    public void videoTabPlaysPagesAndStops() throws Exception {
        final RecyclerViewPager pager = (RecyclerViewPager) view(R.id.viewpager_video_pager);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Two videos are expected, and page 0 must be bound before its splash view can be
                // read.
                return pager.getAdapter().getItemCount() == 2 && pager.findViewHolderForAdapterPosition(0) != null;
            }
        });
        // a short first video, to see it end (the start gives every source a length)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TV + "video1.mp4"), new ShadowMediaPlayer.MediaInfo(500, 0));
        final View splash0 = pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView_video_mediaplayer_splash);
        // ENTER plays the page in focus: its splash hides while playing and shows again on
        // completion.
        key(KeyEvent.KEYCODE_ENTER);
        until(hidden(splash0));
        until(shown(splash0)); // played to its end

        ImageView right = (ImageView) view(R.id.imageView_video_right_arrow);
        // Down and up are sent separately, not through key(), so the arrow's pressed drawable can
        // be checked between them.
        system.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(R.drawable.icon_side_arrow_press, shadowOf(right.getDrawable()).getCreatedFromResId());
        system.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(R.drawable.icon_side_arrow, shadowOf(right.getDrawable()).getCreatedFromResId());
        // One RIGHT from page 0 reaches page 1, the last of two, so the right arrow hides and the
        // left one shows.
        assertEquals(1, pager.getCurrentPosition());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageView_video_left_arrow).getVisibility());

        until(new Callable<Boolean>() {
            public Boolean call() {
                return pager.findViewHolderForAdapterPosition(1) != null;
            }
        });
        View splash1 = pager.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView_video_mediaplayer_splash);
        key(KeyEvent.KEYCODE_ENTER);
        until(hidden(splash1));
        // Leaving the tab must stop the playing video, which shows its splash again.
        key(KeyEvent.KEYCODE_DPAD_DOWN); // to the live tab: the video stops
        assertTrue(fragment() instanceof LiveFragment);
        assertEquals(View.VISIBLE, splash1.getVisibility());
    }

    @Test
    public void liveTabChangesChannelAndKeepsPositionThroughFullScreen() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        final ShadowVideoView player = shadowOf(videoView());
        // The live tab loads its list, then sets the first channel's path.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (TV + "live1.m3u8").equals(player.getVideoPath());
            }
        });
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT moves to the second channel, the last, so the right arrow hides.
        assertEquals(TV + "live2.m3u8", player.getVideoPath());
        assertEquals(View.INVISIBLE, view(R.id.imageView_live_right_arrow).getVisibility());
        // This position is what the full-screen player must resume from.
        videoView().seekTo(3000);

        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(system.top() instanceof LiveActivity);
        ShadowVideoView full = shadowOf(videoView());
        assertEquals(TV + "live2.m3u8", full.getVideoPath());
        // The test fires prepared itself; only then does LiveActivity seek to the 3000 it was
        // handed.
        full.getOnPreparedListener().onPrepared(null);
        assertEquals(3000, videoView().getCurrentPosition());
        videoView().seekTo(7000);
        // BACK returns to the center, which must resume at 7000, the position full screen reached.
        key(KeyEvent.KEYCODE_BACK);

        assertTrue(system.top() instanceof CenterActivity);
        ShadowVideoView back = shadowOf(videoView());
        assertEquals(TV + "live2.m3u8", back.getVideoPath());
        back.getOnPreparedListener().onPrepared(null);
        assertEquals(7000, videoView().getCurrentPosition());

        // An error from the player makes the tab show its over layout and its over title.
        back.getOnErrorListener().onError(null, 1, 0); // the player fails: "live over"
        assertEquals(View.VISIBLE, view(R.id.over_layout).getVisibility());
        assertEquals(system.top().getString(R.string.live_over_title), text(R.id.textView_video_title));

        // left and come back to (not for a result): the list reloads and plays from its start
        system.top().startActivity(new Intent(system.top(), LiveActivity.class));
        system.step();
        key(KeyEvent.KEYCODE_BACK);
        final ShadowVideoView again = shadowOf(videoView());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return (TV + "live1.m3u8").equals(again.getVideoPath());
            }
        });
        again.getOnPreparedListener().onPrepared(null);
        assertEquals(0, videoView().getCurrentPosition());
        assertEquals(View.GONE, view(R.id.over_layout).getVisibility());

        // Deleting the config file from the Backend's folder makes the next list request fail.
        assertTrue(new File(backend.getFolder(), "roms.example/tvcenter/tvcenter_config.json").delete());
        key(KeyEvent.KEYCODE_DPAD_UP);
        // UP then DOWN leaves the tab and enters it again, so a new LiveFragment requests the
        // list.
        key(KeyEvent.KEYCODE_DPAD_DOWN); // a new live tab, whose list fails
        until(shown(view(R.id.error_layout)));
        assertEquals(system.top().getString(R.string.live_error_title), text(R.id.textView_video_title));
    }

    @Test
    public void tutorialTabPagesItsSteps() throws Exception {
        // UP from the first tab reaches the tutorial.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(fragment() instanceof TutorialFragment);
        ImageView step = (ImageView) view(R.id.imageView_tutorial_step);
        assertEquals(R.drawable.bg_jc_step1, shadowOf(step.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, view(R.id.imageView_tutorial_left_arrow).getVisibility());
        // Five RIGHT from step 1 stop at step 5, since paging goes no further than the last step,
        // and the right arrow is hidden there.
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(R.drawable.bg_jc_step5, shadowOf(step.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, view(R.id.imageView_tutorial_right_arrow).getVisibility());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.drawable.bg_jc_step4, shadowOf(step.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, view(R.id.imageView_tutorial_right_arrow).getVisibility());
    }

    @Test
    public void settingTabShowsTheDisksAndFollowsThem() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(fragment() instanceof SettingFragment);
        final ViewGroup disks = (ViewGroup) view(R.id.linearLayout_setting_disks);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return disks.getChildCount() > 0;
            }
        });
        // One row for each disk that Presenter holds.
        assertEquals(Presenter.getInstance().getDiskInfos().size(), disks.getChildCount());

        // onUpdate replaces the disk list with these two; the step lets the tab rebuild its rows.
        Presenter.getInstance().onUpdate("{\"disks\":[{\"id\":\"a\",\"title\":\"本地\",\"remain\":1000000,\"total\":8000000},"
                + "{\"id\":\"b\",\"title\":\"移动存储\",\"remain\":5000,\"total\":9000}]}");
        system.step();
        assertEquals(2, disks.getChildCount());
        View row = disks.getChildAt(1);
        assertEquals("移动存储", ((TextView) row.findViewById(R.id.textView_setting_disk_title)).getText().toString());
        // The size line formats remain and then total through the string resource, here 5000 and
        // 9000 bytes.
        assertEquals(system.top().getString(R.string.setting_disk_size, Formatter.formatFileSize(system.top(), 5000),
                Formatter.formatFileSize(system.top(), 9000)),
                ((TextView) row.findViewById(R.id.textView_setting_disk_size)).getText().toString());
    }

    private View view(int id) {
        return system.top().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private VideoView videoView() {
        // The VideoView is taken as the first child of that container.
        return (VideoView) ((ViewGroup) view(R.id.ijkVideoView)).getChildAt(0);
    }

    private Fragment fragment() {
        return ((FragmentActivity) system.top()).getSupportFragmentManager().findFragmentById(R.id.center_container);
    }

    /**
     * The key goes to whichever activity is on top when it is pressed; the step after the up runs
     * what the key queued, so the next check sees its result.
     */
    private void key(int code) throws Exception {
        Activity a = system.top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        system.step();
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // A false result after 20 s of real time fails the test.
        assertTrue(system.runUntil(condition, 20000));
    }

    private static Callable<Boolean> shown(final View v) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return v.getVisibility() == View.VISIBLE;
            }
        };
    }

    /**
     * Both INVISIBLE and GONE count as hidden.
     */
    private static Callable<Boolean> hidden(final View v) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return v.getVisibility() != View.VISIBLE;
            }
        };
    }
}

/*
 * Checks that cancelRequest drops only the requests of one tag. Live and video lists are both
 * requested and live is cancelled, so only the video listener should answer. The answers arrive
 * through the main looper while the requests run on other threads, so the test idles the looper by
 * hand between sleeps.
 */
package com.seltatro.ruulaitv.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltatro.start.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresenterTest {

    /** Counts the answers a listener gets. */
    static class Answers implements Presenter.OnResponeListener {
        /**
         * Responses and errors both count, so a cancelled request that still failed would also
         * show as 1.
         */
        int count;

        public void onResponse() {
            count++;
        }

        public void onError() {
            count++;
        }
    }

    @Test
    public void cancelRequestCancelsTheRequestsOfThatTag() throws Exception {
        Backend backend = new Backend();
        try {
            Presenter presenter = new Presenter();
            Answers live = new Answers();
            Answers video = new Answers();
            presenter.addOnResponseListener(Presenter.TAG_UPDATE_LIVE, live);
            presenter.addOnResponseListener(Presenter.TAG_UPDATE_VIDEO, video);
            presenter.request(RuntimeEnvironment.getApplication(), Presenter.TAG_UPDATE_LIVE);
            presenter.request(RuntimeEnvironment.getApplication(), Presenter.TAG_UPDATE_VIDEO);
            presenter.cancelRequest(Presenter.TAG_UPDATE_LIVE);
            // Polls for up to 20 s until the video answer arrives.
            for (long end = System.currentTimeMillis() + 20000; video.count == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A further half second and idle give a late live answer time to arrive, so a live
            // count of 0 shows it was dropped, not merely pending.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, video.count);
            assertEquals(0, live.count);
            assertTrue(presenter.getVideoList().size() > 0);
        } finally {
            backend.stop();
        }
    }
}

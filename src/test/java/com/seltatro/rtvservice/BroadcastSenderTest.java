package com.seltatro.rtvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The data URI syntrol:&lt;id&gt;#&lt;disk&gt; that BroadcastSender builds reaches a receiver
 * registered as CenterService's (actions plus data scheme "syntrol"), which reads the id from
 * getSchemeSpecificPart() and the disk from getFragment().
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest {

    private static final String GAME_LOSE = "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE";
    private static final String LIBRARY_ADD = "com.seltatro.rtvservice.ACTION_LIBRARY_ADD";

    @Test
    public void idAndDiskReachTheCentersReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Uri> received = new ArrayList<Uri>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(GAME_LOSE);
        filter.addAction(LIBRARY_ADD);
        filter.addDataScheme("syntrol");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getData());
            }
        }, filter);

        // Characters that are special in a URI still come back as they were sent.
        BroadcastSender.send(context, GAME_LOSE, "5f3a-game/1", "disk #2");
        BroadcastSender.sendBroadcast(context, LIBRARY_ADD, "-19283746");
        // No data: the scheme filter does not take it.
        BroadcastSender.send(context, GAME_LOSE);
        ShadowLooper.idleMainLooper();

        assertEquals(2, received.size());
        assertEquals("syntrol", received.get(0).getScheme());
        assertEquals("5f3a-game/1", received.get(0).getSchemeSpecificPart());
        assertEquals("disk #2", received.get(0).getFragment());
        assertEquals("-19283746", received.get(1).getSchemeSpecificPart());
        assertNull(received.get(1).getFragment());
    }
}

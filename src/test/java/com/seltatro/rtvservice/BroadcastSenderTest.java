/*
 * Starts CenterService with a game and disk and checks that it launches the game; then sends
 * game-lost broadcasts through BroadcastSender. The center's receiver must act only on a loss for
 * the same disk that carries data. A matching loss makes the center start the install service with
 * the same gameId and diskId it was given.
 */
package com.seltatro.rtvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.seltatro.ruulaitv.center.CenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The data URI syntrol:&lt;id&gt;#&lt;disk&gt; that BroadcastSender builds is what CenterService's
 * receiver reads: a lost game of the disk it launched on goes to its install.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastSenderTest {

    @Test
    public void aLostGameReachesTheCenterWithItsIdAndDisk() {
        Application app = RuntimeEnvironment.getApplication();
        // Both ids contain characters with meaning in a URI, "#" and "/" among them, and a space;
        // the final assertions need them back unchanged from the data URI.
        Intent start = new Intent(app, CenterService.class)
                .setAction("com.seltatro.ruulaitv.center.ACTION_START_GAME")
                .putExtra("diskId", "disk #2").putExtra("gameId", "5f3a-game/1");
        // Starting the command makes CenterService start the syntrol launch service and register
        // the receiver that the broadcasts below reach.
        Robolectric.buildService(CenterService.class, start).create().startCommand(0, 1);
        ShadowApplication shadow = shadowOf(app);
        // getNextStartedService removes the intent it returns, so each later null means nothing
        // new was started.
        assertEquals("com.seltatro.rtvservice.syntrol.ACTION_LAUNCH_GAME", shadow.getNextStartedService().getAction());

        // Another disk's loss, and an action without data, are not the center's.
        BroadcastSender.send(app, "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", "5f3a-game/1", "disk #3");
        BroadcastSender.send(app, "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE");
        // Delivers the queued broadcasts to the receiver before the check.
        ShadowLooper.idleMainLooper();
        assertNull(shadow.getNextStartedService());

        BroadcastSender.send(app, "com.seltatro.ruulaitv.ACTION_SYNTROL_GAME_LOSE", "5f3a-game/1", "disk #2");
        // This loss matches the disk the game was started on, so the receiver starts an install.
        ShadowLooper.idleMainLooper();
        Intent install = shadow.getNextStartedService();
        assertEquals("com.seltatro.rtvservice.syntrol.ACTION_INSTALL_GAME", install.getAction());
        assertEquals("disk #2", install.getStringExtra("diskId"));
        assertEquals("5f3a-game/1", install.getStringExtra("gameId"));
    }
}

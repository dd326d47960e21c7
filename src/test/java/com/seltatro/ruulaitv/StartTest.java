/*
 * Starts the program the way the launcher does and checks the center activity. The engine library
 * is fetched on the first start and not again on a second one. The center finishes when
 * SyntrolService cannot be resolved. The remote's DPAD keys move between tabs, and BACK pressed
 * twice exits. Each test gets its own Backend and AndroidSystem, and tearDown stops everything the
 * launch started.
 */
package com.seltatro.ruulaitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.ruulaitv.center.CenterActivity;
import com.seltatro.ruulaitv.center.fragment.LiveFragment;
import com.seltatro.ruulaitv.center.fragment.TutorialFragment;
import com.seltatro.ruulaitv.center.fragment.VideoFragment;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;
import com.seltatro.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.Services.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartTest {
    private Backend backend;
    private AndroidSystem system;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
    }

    @After
    public void tearDown() throws Exception {
        system.stopAll();
        backend.stop();
    }

    /**
     * Launches the program and waits up to 30 s for the address line the center shows, then
     * returns the top activity; the cast fails if anything else is on top.
     */
    private CenterActivity startCenter() throws Exception {
        system.launch();
        assertTrue(system.runUntil(() -> system.screenText().contains("IP地址 : "), 30000));
        return (CenterActivity) system.top();
    }

    private Class<?> tab(CenterActivity center) throws Exception {
        // Stepping first runs any fragment transaction a key queued, so the container holds the
        // new tab when it is read.
        system.step();
        return center.getSupportFragmentManager().findFragmentById(R.id.center_container).getClass();
    }

    @Test
    public void freshStartFetchesTheEngineLibraryThenShowsTheCenter() throws Exception {
        CenterActivity center = startCenter();
        // The URL depends on the CPU ABI that Constant reports, so the expected request is built
        // from it rather than written out.
        String library = "GET http://roms.example/cocos390/jniLibs/" + Constant.getCPU_ABI() + "/libcocos2djs390.so";
        int fetched = Collections.frequency(backend.getRequests(), library);
        assertTrue(fetched > 0);
        assertTrue(system.screenText().contains("设备名 : "));
        assertNotNull(((ImageView) center.findViewById(R.id.imageView_center_connect_qrcode)).getDrawable());
        assertEquals(VideoFragment.class, tab(center));

        // The second start uses the same Backend, so an unchanged request count proves the library
        // was not fetched again.
        center.finish();
        system.step();
        startCenter();
        assertEquals(fetched, Collections.frequency(backend.getRequests(), library));
    }

    @Test
    public void withoutTheTvServiceTheCenterFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the service removed from the package manager, the center's bind cannot resolve it,
        // and the center must finish on its own.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, SyntrolService.class));
        app.startActivity(new Intent(app, CenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        system.step();
        assertTrue(system.runUntil(() -> system.top() == null, 10000));
    }

    @Test
    public void dpadMovesBetweenTabsAndBackTwiceExits() throws Exception {
        CenterActivity center = startCenter();
        // One DOWN from the first tab reaches live; the three UP that follow end on the tutorial
        // tab.
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(LiveFragment.class, tab(center));
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(TutorialFragment.class, tab(center));

        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Replaces the manager that launch installed: checkExit throws instead of ending the JVM,
        // carrying the status, and the empty checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("a second BACK exits");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally, so later code runs with no manager whatever the outcome.
            System.setSecurityManager(null);
        }
    }
}

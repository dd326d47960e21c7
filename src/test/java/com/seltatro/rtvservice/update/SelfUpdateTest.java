/*
 * Runs the program with the Backend offering an update at login, then drives the offer's
 * AlertDialog through Robolectric shadows. The first test refuses one offer and accepts a second,
 * started by calling update on the running SyntrolService. It then checks the Backend's request
 * log and the ACTION_VIEW intent that AndroidSystem records as sent outside the program. The
 * second test puts a whole apk under the temporary name before accepting, and expects the install
 * to use the final name with the file present there.
 */
package com.seltatro.rtvservice.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.start.AndroidSystem;
import com.seltatro.start.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The backend offers a new version at login; the TV asks, and installs it only when accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidSystem.Services.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SelfUpdateTest {
    private static final String APK = Backend.UPDATE_APK;
    private Backend backend;
    private AndroidSystem system;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        system = AndroidSystem.get();
        // Set before launch, so the login answer already carries the offer.
        backend.offerUpdate("新版本 2.0");
    }

    @After
    public void tearDown() throws Exception {
        system.stopAll();
        backend.stop();
    }

    @Test
    public void loginOfferIsInstalledOnlyWhenAccepted() throws Exception {
        system.launch();
        // Waiting for both the center's address line and a dialog makes sure the dialog is the
        // login offer, shown over the started center.
        assertTrue(system.runUntil(() -> system.screenText().contains("IP地址 : ")
                && ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本 2.0", shadowOf(dialog).getMessage().toString());

        // refusing downloads nothing and installs nothing
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        system.run(1000);
        assertFalse(dialog.isShowing());
        // Requests are recorded as "GET " plus the URL, so the absence of this entry shows the apk
        // was never downloaded.
        assertFalse(backend.getRequests().contains("GET " + APK));
        assertTrue(system.outsideIntents().isEmpty());

        // the next offer, accepted: the apk is fetched and handed to the system's installer
        SyntrolService.getInstance().update("新版本 2.0", APK);
        // A different dialog instance, not the refused one, marks the second offer as shown.
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(system.runUntil(() -> !system.outsideIntents().isEmpty(), 20000));
        Intent install = system.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's file must hold exactly what the Backend serves, a package name
        // line, which AndroidSystem's installer reads to choose what it installs.
        assertEquals("com.seltatro.ruulaitv\n", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
        assertTrue(backend.getRequests().contains("GET " + APK));
    }

    /** A download that ended before its rename left the whole apk in the temporary file. */
    @Test
    public void wholeTemporaryFileIsInstalled() throws Exception {
        system.launch();
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        File apk = new File(SyntrolService.getInstance().getFilesDir(), "ruulaitv.apk");
        // The ".td" file next to the final name is where a download writes before renaming; a full
        // copy there recreates a download that ended before its rename.
        Files.copy(new File(backend.getFolder(), "update.example/ruulaitv.apk").toPath(), new File(apk + ".td").toPath());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(system.runUntil(() -> !system.outsideIntents().isEmpty(), 20000));
        // The intent names the final path and the file exists there, so the temporary file ended
        // up under the final name.
        assertEquals(apk.getPath(), system.outsideIntents().get(0).getData().getPath());
        assertTrue(apk.isFile());
    }
}

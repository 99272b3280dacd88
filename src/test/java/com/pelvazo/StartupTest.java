/*
 * Starts the app with start() rather than startToHome, so the first run is seen from the splash
 * on: notice, first search on an empty phone, then About, Help and exit. Tests run in name order
 * on the same app, and c_ ends it, so it must stay last.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelvazo.app.AppManager;

/** Start-up on a first run, About, Help, back, home and exit */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @BeforeClass
    public static void startApp() throws Exception {
        start();
    }

    @Test
    public void a_firstRunRegistersShowsTheNoticeAndOffersTheFirstSearch() throws Exception {
        // The splash shows before the notice about operator charges.
        waitFor("Pelvazo\nPelvazo\nLyrics in time");
        waitFor("operator may charge");
        // A first run gives a temporary user id.
        assertTrue(AppManager.getUserId().startsWith("tmp-"));
        // passed.firstrun is not set at once, so it is polled for up to 8 seconds before the
        // assertion.
        long end = System.currentTimeMillis() + 8000;
        while (!AppManager.getSettings().getBoolean("passed.firstrun") && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(AppManager.getSettings().getBoolean("passed.firstrun"));
        press("OK");
        waitFor("Let's search your phone for music.");
        press("OK");
        // No files were created, so the first search finds nothing.
        waitFor("Sorry, no music was found.");
        press("OK");
        waitFor("Your music, with its lyrics in time.");
    }

    @Test
    public void b_aboutShowsTheDescriptorAndBackReturnsHome() throws Exception {
        press("About");
        // About shows the name and version, and Back from About or Help returns home.
        assertEquals("About\nPelvazo\nPelvazo\nVersion: 1.0.0", waitFor("Version: 1.0.0"));
        press("Back");
        waitFor("Your music, with its lyrics in time.");
        press("Help");
        waitFor("Search for music finds the songs on your phone");
        press("Back");
        waitFor("Your music, with its lyrics in time.");
    }

    @Test
    public void c_exitAsksFirst() throws Exception {
        press("Exit");
        waitFor("Exit Pelvazo?");
        press("No");
        waitFor("Your music, with its lyrics in time.");
        press("Exit");
        press("Yes");
        Thread.sleep(1000);
        // After Yes, the emulator's current MIDlet is no longer this app's instance, showing the
        // app exited.
        assertNotSame(appkit.j2me.base.midlet.MidletHolder.getInstance(), org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}

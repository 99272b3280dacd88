/*
 * Checks the settings screen and how loading the library behaves with autoscan off and on.
 * startApp leaves a library of one track, and loadLibrary lets any test trigger a load without
 * restarting. Tests run in name order because b_ relies on the library saved at start and c_ on
 * the file b_ adds.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import uikit.j2me.widgets.core.UiHelper;

import com.pelvazo.app.AppManager;

/** Settings, and what loading the library does with autoscan on or off */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @BeforeClass
    public static void startApp() throws Exception {
        mp3("a.mp3", 10, "TIT2", "A", "TPE1", "Band");
        startToHome();
        press("OK");
        waitFor("Found 1 tracks.", 15000);
        press("OK");
    }

    /** What the first-run notice's OK does: load the library */
    private static void loadLibrary() {
        // Sends the command straight to the frame handler with an empty argument array.
        UiHelper.getFrameHandler().handleCommand("restorelibrary", new Object[0]);
    }

    @Test
    public void a_settingsAreSaved() throws Exception {
        goHome();
        press("Settings");
        // Selecting toggles this option only; autoscan is left untouched, so it stays false.
        select("Keep the lights on");
        press("Save");
        waitFor("Settings saved.");
        assertEquals("true", AppManager.getSettings().get("lights.enabled"));
        assertEquals("false", AppManager.getSettings().get("autoscan.enabled"));
    }

    @Test
    public void b_changedFilesBringTheNoticeWhenAutoscanIsOff() throws Exception {
        Thread.sleep(1100);
        // b.mp3 is new since the last search, so loading with autoscan off must bring the notice.
        mp3("b.mp3", 10, "TIT2", "B", "TPE1", "Band");
        loadLibrary();
        waitFor("Your music has changed since the last search. Search again now?");
        // Answering No skips the search: the notice does not come back on the next load, and the
        // library keeps one track.
        press("No");
        loadLibrary();
        Thread.sleep(1500);
        assertFalse(screen().contains("Your music has changed"));
        assertEquals(1, AppManager.getLibrary().getTracks().size());
    }

    @Test
    public void c_autoscanFindsNewFilesWhenTheLibraryLoads() throws Exception {
        goHome();
        press("Settings");
        // Turning autoscan on makes the next load search and add b.mp3, bringing the library to 2.
        select("Search for new music at start");
        press("Save");
        waitFor("Settings saved.");
        loadLibrary();
        waitFor("Added 1 new tracks.", 15000);
        assertEquals(2, AppManager.getLibrary().getTracks().size());
    }
}

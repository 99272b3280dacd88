/*
 * Runs on its own thread to finish the home screen's startup library check, replacing the home
 * screen's progress notice with the next step. When no library is loaded yet, it invites a first
 * scan. Otherwise it clears the notice and either starts a background scan or asks whether to
 * rescan after a filesystem change. Both paths mark the first run done.
 */
package com.pelvazo.screens;

import com.pelvazo.app.AppManager;
import com.pelvazo.remote.LibraryScanner;
import appkit.j2me.base.tasks.TaskRunner;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.controls.PopupBox;

final class LibraryLoader extends Thread {
    private final HomeScreen homeScreen;

    LibraryLoader(HomeScreen SELF) {
        this.homeScreen = SELF;
    }

    public final void run() {
        if (!AppManager.getLibrary().isLoaded()) {
            HomeScreen.getNotice(homeScreen).dismiss();
            try {
                // Pauses half a second between dismissing the old notice and showing the
                // first-scan alert; an interrupt only cuts the wait short.
                Thread.sleep(500);
            } catch (Exception e) {
            }

            HomeScreen.setNotice(homeScreen, UiHelper.alert(UiHelper.getMessage("library.firstsearch"), PopupBox.OK,
                    "musicscan", null));
            AppManager.refresh();

            HomeScreen.markFirstRunDone(true);
        } else {
            //remove the scan progress
            HomeScreen.getNotice(homeScreen).dismiss();
            HomeScreen.setNotice(homeScreen, (PopupBox) null);
            HomeScreen.markFirstRunDone(true);

            if (AppManager.getSettings().getBoolean("autoscan.enabled")) {
                // With autoscan on, the scan starts with no listener; otherwise only a detected
                // filesystem change raises the YES/NO prompt.
                TaskRunner.start(new LibraryScanner(
                        null, false), null, -1);
            } else if (AppManager.filesystemChanged()) {
                //scanner is not enabled, send notification
                //instead of automatically scanning.

                UiHelper.alert(UiHelper.getMessage("filesystem.changed"),
                        PopupBox.YES | PopupBox.NO,
                        "musicscan_view",
                        "reset_lastscan");
                AppManager.refresh();
            }

        }
    }

}

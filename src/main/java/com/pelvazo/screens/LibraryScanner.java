package com.pelvazo.screens;

import com.pelvazo.core.App;
import com.pelvazo.tasks.LibraryScanTask;
import mobile.core.runtime.task.TaskRunner;
import ui.toolkit.core.display.UiToolkit;
import ui.toolkit.core.widget.Dialog;

final class LibraryScanner extends Thread {
    private final HomeScreen homeScreen;

    /**
     * Keeps the home screen so its notice can be read and replaced from this thread.
     */
    LibraryScanner(HomeScreen SELF) {
        this.homeScreen = SELF;
    }

    public final void run() {
        if (!App.library().isLoaded()) {
            // Assumes a scan-progress notice is showing; getNotice's result is dismissed without a
            // null check.
            HomeScreen.getNotice(homeScreen).dismiss();
            try {
                // A short pause between closing one notice and opening the next; an interruption
                // is ignored.
                Thread.sleep(500);
            } catch (Exception e) {
            }

            HomeScreen.setNotice(homeScreen, UiToolkit.notice(UiToolkit.localize("library.firstsearch"), 64,
                    "musicscan", null));
            App.refresh();

            HomeScreen.markFirstRunDone(true);
        } else {
            //remove the scan progress
            HomeScreen.getNotice(homeScreen).dismiss();
            HomeScreen.setNotice(homeScreen, (Dialog) null);
            HomeScreen.markFirstRunDone(true);

            // With autoscan on, a rescan starts in the background. Otherwise a filesystem change
            // only prompts the user.
            if (App.settings().getBoolean("autoscan.enabled")) {
                TaskRunner.start(new LibraryScanTask(
                        null, false), null, -1);
            } else if (App.filesystemChanged()) {
                //scanner is not enabled, send notification
                //instead of automatically scanning.

                UiToolkit.notice(UiToolkit.localize("filesystem.changed"),
                        768,
                        "musicscan_view",
                        "reset_lastscan");
                App.refresh();
            }

        }
    }

}

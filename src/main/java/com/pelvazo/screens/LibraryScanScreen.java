/*
 * Runs one background music scan and shows its progress screen. It keeps a single shared instance
 * so that a scan started earlier can be picked up again. acquire and release set the active flag,
 * and runScan loads and displays scanning.xml only while active, so a scan keeps running after the
 * user minimizes. Task events clear scanTask for some codes, and an error report becomes an alert
 * followed by AppManager.cancelScan.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import com.pelvazo.app.AppManager;
import com.pelvazo.player.ScanConfig;
import com.pelvazo.remote.LibraryScanner;
import javax.microedition.midlet.MIDlet;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.midlet.MidletHolder;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.TaskRunner;

/**
 * Searches the phone for music. If the file read permission is not known yet
 * the user is warned first and can choose to scan or cancel.
 */
public final class LibraryScanScreen extends BaseScreen implements TaskListener {

    private LibraryScanner scanTask;
    private ScanConfig scanConfig = new ScanConfig();
    /**
     * True between acquire and release; it decides whether views are loaded and displayed.
     */
    private boolean active;
    
    private static LibraryScanScreen instance = null;
    
    private LibraryScanScreen() {
    }
    
    public static LibraryScanScreen acquire()
    {
        // A new instance replaces the old one unless there is an instance with a task and
        // LibraryScanner still reports scanning; in that case the screen of the running scan is
        // reused.
        if (instance == null || instance.scanTask == null || !LibraryScanner.isScanning())
            instance = new LibraryScanScreen();
        if (instance != null)
            instance.active = true;
        return instance;
    }
    
    public static LibraryScanScreen release()
    {
        // Goes through acquire first, so if no scan is running, a fresh instance is created and
        // then marked inactive.
        acquire();
        if (instance != null)
            instance.active = false;
        return instance;
    }
    
    public void back() {
    }

    public void show() 
    {
        // A null view means the scan screen has not been built yet; once it exists, show only
        // redisplays it with a notice, and only while active.
        if (view == null) {

            /* check permission -- if we don't have permission ask */
            MIDlet midlet = (MIDlet)MidletHolder.getInstance();
            int doIntPerm = midlet.checkPermission("javax.microedition.io.Connector.file.read");
            // MIDP's checkPermission returns -1 when the answer is unknown until the user is
            // asked, so the scan waits for the reply, which comes through the scan and cancel
            // tokens given to the alert.
            if ( doIntPerm == -1 )
            {
                String permissionsString = UiHelper.getMessage("permissions.warn");

                UiHelper.alert(permissionsString, PopupBox.YES | PopupBox.NO, "scan", "cancel");
                AppManager.cancelScan();
                return;
            }
            
            /* otherwise do the scan */
            runScan();
        } else if (active) {
            UiHelper.showMessage(UiHelper.getMessage("still_searching_music"));
            view.display();
        }
    }

    protected void runScan() 
    {
        AppManager.prepareScan();
        
        if (active)
            view = AppManager.loadScreen("scanning.xml", scanConfig);
        
        // A new LibraryScanner starts only when no task is held or the scanner reports no scan
        // running, so repeated scan commands do not start a second scan.
        if (scanTask == null || !LibraryScanner.isScanning()) {
            scanTask = new LibraryScanner(scanConfig, true);
            // This screen is passed as the listener, so onEvent receives the task's events.
            TaskRunner.start(scanTask, this, -1L);
            if (active) {
                UiHelper.showMessage(UiHelper.getMessage("search_for_music_notice"));
                view.display();
            }
        } else {
            UiHelper.showMessage(UiHelper.getMessage("library.scanning"));
        }
        
        if (active)
            view.display();
    }
    
    public boolean handleCommand(Object token, Object[] args) 
    {
        if ("cancel".equals(token)) {
            // Stops the tracked task if there is one, then sends the same args on to the home
            // command.
            if (scanTask != null)
                scanTask.cancel();
            UiHelper.getFrameHandler().handleCommand("home", args);
            return false;
        } else if ("scan".equals(token)) {
            runScan();
        } else if ("minimize".equals(token)) {
            
            UiHelper.showMessage(UiHelper.getMessage("minimize_music_search"));
            UiHelper.getFrameHandler().handleCommand("home", args);
            
            return false;
        }
        return true;
    }
    
    public void onEvent(TaskEvent event) 
    {

        switch (event.getCode()) {
            case 100:
            case 300:
            case 400:
                // These codes only forget the task, which lets the next runScan start a fresh one.
                scanTask = null;
                break;
            case 200:
                scanTask = null;
                
                if (event.getError() != null) {
                    
                    String errorMsg = null;
                    // A SecurityException, thrown directly or as the cause inside a
                    // WrappedException, gets the localized file-permission message; any other
                    // error shows its own message.
                    if ( event.getError() instanceof SecurityException   ||
                         (event.getError() instanceof WrappedException &&
                           ((WrappedException)event.getError()).getCause() != null &&
                           ((WrappedException)event.getError()).getCause() instanceof SecurityException) )
                        errorMsg = UiHelper.getMessage("file.permissions");
                    else
                        errorMsg = event.getError().getMessage();
                    
                    UiHelper.alert(errorMsg, PopupBox.OK, "cancel", null);
                    AppManager.cancelScan();
                }
                break;
            case 600:
            case 700:
                break;
            default:
                break;
        }
    }
}

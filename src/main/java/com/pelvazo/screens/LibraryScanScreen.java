package com.pelvazo.screens;

import b.a.a.d.d;
import com.pelvazo.app.AppManager;
import com.pelvazo.player.ScanConfig;
import com.pelvazo.remote.LibraryScanner;
import javax.microedition.midlet.MIDlet;

/**
 * Searches the phone for music. If the file read permission is not known yet
 * the user is warned first and can choose to scan or cancel.
 */
public final class LibraryScanScreen extends BaseScreen implements a.a.a.a.h {

    private LibraryScanner scanTask;
    private ScanConfig scanConfig = new ScanConfig();
    private boolean active;
    
    private static LibraryScanScreen instance = null;
    
    private LibraryScanScreen() {
    }
    
    public static LibraryScanScreen acquire()
    {
        if (instance == null || instance.scanTask == null || !LibraryScanner.isScanning())
            instance = new LibraryScanScreen();
        if (instance != null)
            instance.active = true;
        return instance;
    }
    
    public static LibraryScanScreen release()
    {
        acquire();
        if (instance != null)
            instance.active = false;
        return instance;
    }
    
    public void back() {
    }

    public void show() 
    {
        if (view == null) {

            /* check permission -- if we don't have permission ask */
            MIDlet midlet = (MIDlet)a.a.a.d.a_2.b();
            int doIntPerm = midlet.checkPermission("javax.microedition.io.Connector.file.read");
            if ( doIntPerm == -1 )
            {
                String permissionsString = d.e("permissions.warn");

                d.a(permissionsString, 768, "scan", "cancel");
                AppManager.cancelScan();
                return;
            }
            
            /* otherwise do the scan */
            runScan();
        } else if (active) {
            d.a(d.e("still_searching_music"));
            view.w();
        }
    }

    protected void runScan() 
    {
        AppManager.prepareScan();
        
        if (active)
            view = AppManager.loadScreen("scanning.xml", scanConfig);
        
        if (scanTask == null || !LibraryScanner.isScanning()) {
            scanTask = new LibraryScanner(scanConfig, true);
            a.a.a.a.a_2.a(scanTask, this, -1L);
            if (active) {
                d.a(d.e("search_for_music_notice"));
                view.w();
            }
        } else {
            d.a(d.e("library.scanning"));
        }
        
        if (active)
            view.w();
    }
    
    public boolean handleCommand(Object token, Object[] args) 
    {
        if ("cancel".equals(token)) {
            if (scanTask != null)
                scanTask.cancel();
            d.a().a("home", args);
            return false;
        } else if ("scan".equals(token)) {
            runScan();
        } else if ("minimize".equals(token)) {
            
            d.a(d.e("minimize_music_search"));
            d.a().a("home", args);
            
            return false;
        }
        return true;
    }
    
    public void a(a.a.a.a.i event) 
    {

        switch (event.a()) {
            case 100:
            case 300:
            case 400:
                scanTask = null;
                break;
            case 200:
                scanTask = null;
                
                if (event.c() != null) {
                    
                    String errorMsg = null;
                    if ( event.c() instanceof SecurityException   ||
                         (event.c() instanceof a.a.a.e.b_2 &&
                           ((a.a.a.e.b_2)event.c()).a() != null &&
                           ((a.a.a.e.b_2)event.c()).a() instanceof SecurityException) )
                        errorMsg = d.e("file.permissions");
                    else
                        errorMsg = event.c().getMessage();
                    
                    d.a(errorMsg, 64, "cancel", null);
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

/*
 * Home menu screen that renders home.xml and then runs a startup sequence. It probes the hardware
 * once, registers the user when no id exists, starts a version check once per class load, and
 * either shows the first-run notice or loads the library. handleCommand routes command strings
 * from the view and from dialog buttons, returning false for handled ids and true otherwise.
 * onEvent receives the registration and version-check results and reruns checkStartup so the
 * sequence can continue. The static flags carry over between HomeScreen instances. notice holds
 * the progress popup currently shown.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import com.pelvazo.app.AppManager;
import com.pelvazo.player.LyricsPlayer;
import com.pelvazo.model.VersionInfo;
import com.pelvazo.remote.LibraryScanner;
import com.pelvazo.remote.RegisterUserTask;
import com.pelvazo.remote.VersionCheckTask;
import appkit.j2me.base.midlet.MidletHolder;
import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskRunner;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class HomeScreen extends BaseScreen implements TaskListener {
    /**
     * Progress popup for registration or library loading; it is dismissed by onEvent, by the scan
     * commands or, through the static accessors, by other classes in the package.
     */
    private PopupBox notice;
    /**
     * Only markFirstRunDone sets it; while it is false, every checkStartup pass with a registered
     * user can show the notice or load the library again.
     */
    private static boolean firstRunDone;
    /**
     * Set right after the check starts, so later calls to show in this process do not start
     * another check.
     */
    private static boolean versionChecked;
    
    public final void show() {
        view = AppManager.openScreen( "home.xml", new ParamMap() );
        view.render();
        
        checkStartup();
    }
    
    /**
     * Called from show, after a successful registration, after a failed version check and by the
     * "startup.check" command. Each step is guarded by a setting or a flag, so repeated passes
     * skip the work already done.
     */
    private void checkStartup() {
        //initialize default settings, checking for required features, etc
        
        if ( AppManager.getSettings().getBoolean("hardware.checked") == false ) {
            
            // Two property names are tried in turn; if neither is set, no user agent is stored.
            if ( System.getProperty("browser.header.user.agent") != null ) {
                AppManager.getSettings().set( "hardware.useragent", System.getProperty("browser.header.user.agent"), true );
            }
            else if ( System.getProperty("User-Agent") != null ) {
                AppManager.getSettings().set( "hardware.useragent", System.getProperty("User-Agent"), true );
            }           
            
            if ( AppManager.getSettings().getBoolean("youtube.dynamic_discovery.enabled") ) {
                boolean hasRtsp = false;
                
                // Looks for an rtsp protocol among those supported for "video/3gpp", then
                // "video/3gp"; the loops stop at the first match.
                String[] check3GPP = Manager.getSupportedProtocols( "video/3gpp" );
                for ( int i = 0; hasRtsp == false && i < check3GPP.length; i++ ) {
                    if ( check3GPP[i].toLowerCase().indexOf( "rtsp" ) != -1 ) {
                        hasRtsp = true;
                    }
                }
                
                if ( hasRtsp == false ) {
                    check3GPP = Manager.getSupportedProtocols( "video/3gp" );
                    for ( int i = 0; hasRtsp == false && i < check3GPP.length; i++ ) {
                        if ( check3GPP[i].toLowerCase().indexOf( "rtsp" ) != -1 ) {
                            hasRtsp = true;
                        }
                    }
                }
                     
                // In MIDP, checkPermission returns 0 for denied, 1 for allowed and -1 for unknown,
                // so only an outright denial clears the result.
                if ( ((MIDlet) MidletHolder.get()).checkPermission( "javax.microedition.io.Connector.rtsp" ) == 0 ) {
                    hasRtsp = false;
                }
                     
                // When rtsp is not found, youtube.enabled is left as it was.
                if ( hasRtsp ) {
                    AppManager.getSettings().set( "youtube.enabled", "true", true );
                }
            }
            
            // Once recorded, later passes skip this whole probe.
            AppManager.getSettings().set( "hardware.checked", "true", true );
        }
        
        //register user
        
        if ( AppManager.getUserId() == null ) {        
            // -1 gives an indeterminate progress popup; the registration result arrives in
            // onEvent.
            notice = UiHelper.progress( null, -1, UiHelper.text("registration.wait"), null, null, null, null, null );
            
            TaskRunner.start( new RegisterUserTask(), this );
        }
        else {
            if ( versionChecked == false && AppManager.getSettings().getBoolean( "versioncheck.enabled" ) ) {
                TaskRunner.start( new VersionCheckTask(), this );
                versionChecked = true;
            }
          
            if ( firstRunDone == false ) {         
                // On first run the data-usage notice is shown, and its OK dispatches
                // "restorelibrary", which loads the library. The return stops this pass, so
                // loading waits until the notice is acknowledged.
                if ( !AppManager.getSettings().getBoolean( "passed.firstrun" ) ) {
                    UiHelper.alert( UiHelper.text("datausage.notice"), PopupBox.OK, "restorelibrary", null );    
                    
                    AppManager.getSettings().set( "passed.firstrun", "true", true );
                    AppManager.getSettings().set( "firstrun.time", System.currentTimeMillis() + "", true );
         
                    AppManager.refresh();
                    return;
                }     
                else {  
                    loadLibrary();                 
                }
            }
        }
    }
    
    private void loadLibrary() {
        // notice is assigned before the loader starts, which is given this screen.
        notice = UiHelper.progress( null, -1, UiHelper.text("loading.library"), null, null, null, null, null );
      
        LibraryLoader task = new LibraryLoader( this );
        
        task.start();
    }
        
    public final boolean handleCommand(Object commandId, Object[] args) {
        if ( "viewartists".equals( commandId ) ) {
            // An empty library never opens the list. During a scan the user is asked to wait;
            // otherwise a yes/no prompt whose yes dispatches "musicscan_view" is shown. The album,
            // song and shuffle commands follow the same pattern.
            if ( AppManager.getLibrary().getTracks().size() == 0 ) {
                if ( LibraryScanner.isScanning() ) {
                    UiHelper.alert( UiHelper.text("library.notracks.scanning") );
                }
                else {
                  
                    UiHelper.alert( UiHelper.text("library.notracks.prompt" ), PopupBox.YES | PopupBox.NO, "musicscan_view", "" );
                }
                                
                return false;
            }
            
            AppManager.showScreen( new ArtistListScreen() );
            return false;
        }
        else if ( "viewalbums".equals( commandId ) ) {
            if ( AppManager.getLibrary().getTracks().size() == 0 ) {
                if ( LibraryScanner.isScanning() ) {
                    UiHelper.alert( UiHelper.text("library.notracks.scanning") );
                }
                else {
                    UiHelper.alert( UiHelper.text("library.notracks.prompt"), PopupBox.YES | PopupBox.NO, "musicscan_view", "" );
                }
                
                return false;
            }
                        
            AppManager.showScreen( new AlbumsScreen() );
            return false;
        }
        else if ( "viewsongs".equals( commandId ) ) {
            if ( AppManager.getLibrary().getTracks().size() == 0 ) {
                if ( LibraryScanner.isScanning() ) {
                    UiHelper.alert( UiHelper.text("library.notracks.scanning") );
                }
                else {
                    UiHelper.alert( UiHelper.text("library.notracks.prompt"), PopupBox.YES | PopupBox.NO, "musicscan_view", "" );
                }
                
                return false;
            }
            
            AppManager.showScreen( new TrackListScreen() );
            return false;
        }
         else if ( "restorelibrary".equals( commandId ) ) {
             loadLibrary();
             return false;
         }
         else if ( "shuffleall".equals( commandId ) ) {
             if ( AppManager.getLibrary().getTracks().size() == 0 ) {
                 if ( LibraryScanner.isScanning() ) {
                     UiHelper.alert( UiHelper.text("library.notracks.scanning") );
                 }
                 else {
                     UiHelper.alert( UiHelper.text("library.notracks.prompt"), PopupBox.YES | PopupBox.NO, "musicscan_view", "" );
                 }
                 
                 return false;
             }
             
             // Shuffle puts a shuffled copy of the library in the play queue before handing the
             // queue to the player; the library itself stays as it is.
             AppManager.getLibrary().reset();
             Vector shuffled = AppManager.getLibrary().shuffledTracks();

             AppManager.getLibrary().setTracks(shuffled);
             LyricsPlayer player = AppManager.getPlayer();
             player.setPlaylist( AppManager.getLibrary().getPlaylist() );
             AppManager.showScreen( new PlayerScreen( player ) );
            
             return false;
         } 
        else if ( "playlists".equals( commandId ) ) {
            AppManager.showScreen( new PlaylistsScreen() );
            return false;
        }
        
        else if ( "community".equals( commandId ) ) {
            AppManager.showScreen( new CommunityMenu() );
            return false;
        }

        else if ( "community_player".equals( commandId ) ) {
            AppManager.showScreen( new CommunityMenu() );
            return false;
        }

        else if ( "browser_closeapp".equals( commandId ) ) {
            MidletHolder.get().exit();  
            return false;
        }

        else if ( "musicscan".equals( commandId ) ) {
            if ( notice != null ) {
                notice.dismiss();
                notice = null;
            }
            
            // The alert does not stop the call below; runScan is still invoked.
            if ( LibraryScanner.isScanning() ) {
                UiHelper.alert( UiHelper.text("library.scanning") );
            }
            
            LibraryScanScreen.release().runScan();         
            return false;
        }
        else if ( "musicscan_view".equals( commandId ) ) {            
            if ( notice != null ) {
                notice.dismiss();
                notice = null;
            }
            
            // Closes open dialogs, such as the empty-library prompt, before the scan screen opens.
            AppManager.closeDialogs();
               
            AppManager.showScreen( LibraryScanScreen.acquire() );
            return false;
        }
        else if ( "reset_lastscan".equals( commandId ) ) {
            // Sets the last-scan time to now, the same setting LibraryScanner writes when a scan
            // finishes.
            AppManager.getSettings().set( "lastscan.timestamp", System.currentTimeMillis() + "", true );
            return false;
        }    
       
        else if ( "about".equals( commandId ) ) {
            AppManager.showScreen( new AboutScreen() );
            return false;
        }
        else if ( "blip_settings".equals( commandId ) ) {
            AppManager.showScreen( new SocialSettingsScreen() );
            return false;
        }
        else if ( "settings".equals( commandId ) ) {
            AppManager.showScreen( new SettingsScreen() );
            return false;
        }
        else if ( "help".equals( commandId ) ) {
            AppManager.showScreen( new HelpScreen() );
            return false;
        }
        else if ( "register".equals( commandId ) ) {
            AppManager.showScreen( new RegisterScreen() );
            return false;
        }
        else if ( "startup.check".equals( commandId ) ) {
            checkStartup();
            return false;
        }
        else if ( "upgrade_app_mandate".equals( commandId ) ) {
            // args[0] is the URL taken from the "upgrade_app_mandate(url)" command built in
            // onEvent. If the browser cannot be launched, the alert's only way forward is "!exit".
            String url = (String) args[0];
            try {
                ((MIDlet) MidletHolder.get()).platformRequest( url );
                MidletHolder.get().exit();
            }
            catch ( ConnectionNotFoundException f ) {
                UiHelper.alert( UiHelper.text("browser.launch.fail"), PopupBox.OK, "!exit", null );
                AppManager.refresh();
            }
            return false;
        }
        else if ( "upgrade_app_opt".equals( commandId ) ) {
            String url = (String) args[0];
            try {
                ((MIDlet) MidletHolder.get()).platformRequest( url );
                MidletHolder.get().exit();                    
            }
            catch ( ConnectionNotFoundException f ) {
                // For an optional upgrade, a failed browser launch continues startup through
                // "startup.check" instead of exiting.
                UiHelper.alert( UiHelper.text("browser.launch.fail"), PopupBox.OK, "startup.check", null );
                AppManager.refresh();
            }
            return false;
        }

        else { 
            // True tells the caller the command was not handled here.
            return true;
        }
    }

    /**
     * Code 100 is handled as success; 200, 300 and 400 are all handled as failure. Any other code
     * is ignored.
     */
    public final void onEvent(TaskEvent event) {
        Task task = event.getTask();
        
        if ( task instanceof RegisterUserTask ) {
            switch ( event.getCode() ) {
                case 100:
                    notice.dismiss();
                    // The rerun now finds a user id and goes on to the version check and the
                    // library step.
                    checkStartup();
                    break;
                case 200:
                case 300:
                case 400:
                    notice.dismiss();
                    // Registration failure leaves only "!exit" as the way forward.
                    UiHelper.alert( UiHelper.text("registration.failed"), PopupBox.OK, "!exit", null );    
                    AppManager.refresh();
                    break;
            }
        }
        
        if ( task instanceof VersionCheckTask ) {
            switch ( event.getCode() ) {
                case 100:
                {
                    if ( notice != null ) {
                        notice.dismiss();
                    }
                    
                    VersionInfo info = ((VersionCheckTask) task).getVersionInfo();
                    if ( info != null ) {
                        if ( info.status != null && info.status.equals( "outdated" ) ) {
                            if ( info.mandatory ) {
                                // The URL is embedded in the command string that handleCommand
                                // later reads from args[0]. A mandatory update offers upgrade or
                                // exit, and an optional one offers upgrade or continuing startup.
                                UiHelper.alert( UiHelper.text("mandatory.update.alert"), PopupBox.YES | PopupBox.NO, "upgrade_app_mandate(" + info.url + ")", "!exit" );   
                            }
                            else {
                                UiHelper.alert( UiHelper.text("optional.update.alert"), PopupBox.YES | PopupBox.NO, "upgrade_app_opt(" + info.url + ")", "startup.check" );   
                            }
                        }
                    }
                    
                    AppManager.refresh();
                    break;
                }
                case 200:
                case 300:
                case 400:
                {
                    // As in the success branch, a start with no notice showing has none to dismiss.
                    if ( notice != null ) {
                        notice.dismiss();
                    }
                    
                    AppManager.refresh();
                    // versionChecked is already true, so the check is not retried, but the
                    // first-run or library step runs again while firstRunDone is false.
                    checkStartup();
                    break;
                }
            }
        }
    }

    /**
     * Lets other classes in the package read a screen's current popup.
     */
    static PopupBox getNotice(HomeScreen screen) {
        return screen.notice;
    }

    static PopupBox setNotice(HomeScreen screen, PopupBox notice) {
        // Replaces the screen's popup reference and returns the value passed in.
        screen.notice = notice;
        return notice;
    }

    // always marks the first run as done, whatever is passed
    static boolean markFirstRunDone(boolean done) {
        firstRunDone = true;
        return true;
    }

}

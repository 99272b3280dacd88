/*
 * Scans every file-system root the platform reports and walks each directory tree recursively.
 * Each audio file it finds becomes a Track, filled from a tag reader when one is registered for
 * its extension and from the file name otherwise, and is added to a playlist store. execute runs
 * the scan under a static flag that turns away a second scan and checks cancellation between
 * steps. It then saves and reloads the store and installs it as the library. Last, it alerts the
 * user according to how the track count changed. A SecurityException is recorded and reported at
 * the end instead of stopping the scan.
 */
package com.pelvazo.remote;

import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import com.pelvazo.player.ScanConfig;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;
import com.pelvazo.app.AppManager;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class LibraryScanner extends Task {
    private PlaylistStore store;
    private ScanConfig listener;
    /**
     * Keys are upper-case extensions without the dot, such as "MP3". Values are Class objects that
     * parserFor instantiates anew for every file.
     */
    private Hashtable parsersByExtension;
    /**
     * Set by any SecurityException met while scanning a root, a directory or a file. When set,
     * execute shows one extra alert after its result alert.
     */
    private boolean permissionDenied;
    
    /**
     * Static, so it is shared by every scanner instance and read by other screens through
     * isScanning. execute sets it at the start and clears it when it finishes, fails or is
     * cancelled.
     */
    private static boolean scanning;
    public static boolean isScanning() {
        return scanning;
    }
    
    /**
     * With append true, tracks are added to the current library object itself. With append false,
     * a new store is filled and replaces the library at the end of execute. If a Class.forName
     * lookup fails, the put calls after it are skipped. Files of those types are still added, but
     * without tag data.
     */
    public LibraryScanner( ScanConfig listener, boolean append ) {
        this.listener = listener;

        Vector dirs = new Vector();

        store = (append) ? AppManager.getLibrary() : new PlaylistStore();
            
        parsersByExtension = new Hashtable();
        try {
            parsersByExtension.put( "MP3", Class.forName( "com.pelvazo.remote.Id3TagReader" ) );
            parsersByExtension.put( "WMA", Class.forName( "com.pelvazo.remote.AsfTagReader" ) );
        } 
        catch( ClassNotFoundException e ) {
        }
    }     
    
    /**
     * super.execute must run first; cancelled is then polled before and after each root and again
     * before the library is replaced. A cancelled scan returns without saving or installing the
     * store.
     */
    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );

        // A concurrent scan fails at this point without touching the flag, so the running scan
        // keeps ownership of it.
        if ( scanning ) {
            throw new WrappedException( UiHelper.text("error_scanner_running") );
        }
        
        scanning = true;
        if ( cancelled ) {
            scanning = false;
            return;
        }
        
        // Count taken before scanning, for the comparison at the end. With append the store is
        // this same library object, so the later count includes both old and new tracks.
        int originalTrackCount = AppManager.getLibrary().getTracks().size();

        Hashtable deviceRoots = new Hashtable();
                
        try {
            Enumeration e = FileSystemRegistry.listRoots();
            while ( e.hasMoreElements() ) {
                try {
                    if ( cancelled ) {
                        scanning = false;
                        return;
                    }

                    String device = (String) e.nextElement();
                    // JSR-75 root names end with '/', which is what makes scanPath treat the root
                    // URL as a directory.
                    String rootPath = "file:///" + device;
                    
                    if ( listener != null ) {
                        listener.setHeader( UiHelper.text("DEVICE") + ": " + device );
                    }
                                        
                    scanPath( rootPath );
                    if ( cancelled ) {
                        scanning = false;
                        return;
                    }                        
                }
                catch ( SecurityException s ) {
                    // Only this root is given up; the loop goes on to the next one.
                    permissionDenied = true;
                    continue;
                }
            }
            
            if ( cancelled ) {
                scanning = false;
                return;
            }
            
            if ( listener != null ) {
                listener.setHeader( "" );
                listener.setStatus( "finishing..." );
                listener.setCurrent(null, null);
            }
            
            // The store is saved, then reloaded, before it becomes the library.
            store.save();
            store.reload();
            
            AppManager.getSettings().set( "lastscan.timestamp", System.currentTimeMillis() + "", true );
            
            // A half-second pause before the final cancel check; an interrupt is ignored.
            try { Thread.sleep( 500 ); }
            catch ( Exception ex ) {}

            if ( cancelled ) {
                scanning = false;
                return;
            }
            
        }
        catch ( Throwable t ) {
            // Any other failure aborts the task with a wrapped error and the library is left
            // unchanged. A SecurityException falls through instead, so the tracks found so far are
            // still installed.
            if ( t instanceof SecurityException == false ) {
                scanning = false;
                throw new WrappedException( UiHelper.text("error_scanning_files"), t );
            }
            else {
                permissionDenied = true;
            }
        }
        
        AppManager.setLibrary( store );
        scanning = false;
        
        // Example: 10 tracks before and 13 after gives "added 3" plus the new-tracks text. The
        // first three tests cover every case where tracks existed before, so the final else is
        // reached only when there were none before and none after.
        if ( originalTrackCount > 0 && AppManager.getLibrary().getTracks().size() > originalTrackCount ) {
            UiHelper.alert( UiHelper.text("added") + " " + (AppManager.getLibrary().getTracks().size() - originalTrackCount) + UiHelper.text("new_tracks_to_library") + " " );   
        }
        else if ( originalTrackCount > 0 && AppManager.getLibrary().getTracks().size() == originalTrackCount ) {
            //do nothing
        }
        else if ( originalTrackCount > 0 && AppManager.getLibrary().getTracks().size() < originalTrackCount ) {
            UiHelper.alert( UiHelper.text("library_updated") );   
        }
        else if ( originalTrackCount == 0 && AppManager.getLibrary().getTracks().size() > 0 ) {
            // A first scan that finds tracks reports the total, and its OK dispatches "home".
            UiHelper.alert( UiHelper.text("Finished") + "! " + UiHelper.text("Found") + " " + AppManager.getLibrary().getTracks().size() + " " + UiHelper.text("tracks") + ". " , PopupBox.OK | PopupBox.INFO, "home", null );                        
        }
        else {
            UiHelper.alert( UiHelper.text("sorry_no_music_found"), PopupBox.OK | PopupBox.INFO, "home", null );            
        }
        
        if ( permissionDenied ) {
            UiHelper.alert( UiHelper.text("file.permissions.finished") );            
        }
        
        AppManager.refresh();
    }
    
    
    /**
     * Directory URLs end with '/' and file URLs do not; that trailing slash decides which branch
     * runs. A file whose name has no audio extension is rejected before any connection is opened.
     */
    private void scanPath( String path ) {
        if ( cancelled ) {
            return;
        }
        
        // Inside this method this local String hides the static scanning flag.
        String scanning = UiHelper.text("library.skipping");
        String folder = UiHelper.text("FOLDER");
        
        //filename only
        if ( path.endsWith( "/" ) == false ) {
            // The extension test ignores case, so ".MP3" is audio too.
            String lowerPath = path.toLowerCase();
            boolean audio = ( lowerPath.endsWith( ".aac" ) || 
                    lowerPath.endsWith( ".wav" ) ||  lowerPath.endsWith( ".wma" ) || 
                    lowerPath.endsWith( ".au" ) || lowerPath.endsWith( ".mp3" )  || 
                    lowerPath.endsWith( ".m4a" ) );
    
            if ( audio == false ) {
                if ( listener != null ) {
                    String name = path;
                    // Only the part after the last '/' is shown in the skip status.
                    int slash = path.lastIndexOf( '/' );
                    if ( slash != -1 ) {
                        name = name.substring( slash + 1 );
                    }
     
                    listener.setStatus( scanning + " - " +name );
                    listener.setCurrent(null, null);
                }
                return;
            }
        }
            
        FileConnection f = null; 
        try {  
            if ( cancelled ) {
                return;
            }
            
            // Opened read-only. Every return path below closes the connection, except where a
            // SecurityException is caught.
            f = (FileConnection) Connector.open( path, Connector.READ );
            if ( f.exists() == false ) {
                f.close();
                return;
            }
            
            // Any entry whose name starts with a dot, file or directory, is skipped together with
            // its whole subtree.
            if ( f.getName().startsWith( "." ) ) {
                f.close();
                return;
            }
                                        
            //directory
            if ( f.isDirectory() ) {
           
                String currentFolder = path;
                currentFolder = path.substring( path.substring(0, currentFolder.length() - 1).lastIndexOf( '/' ) + 1, currentFolder.length() - 1 );                
                
                if ( listener != null ) {
                    listener.setStatus( folder + ": " + currentFolder );
                    listener.setCurrent(null, null);
                }
                                
                Enumeration e = f.list();
                while ( e.hasMoreElements() ) {
                    String file = (String) e.nextElement();
                    
                    String newPath = "file://" + f.getPath() + f.getName();
                    newPath += file;
                    
                    scanPath( newPath );
                }
   
                // Closed only after all children are scanned, so each directory on the current
                // path holds an open connection during the recursion.
                f.close();
            }
            //file
            else if ( f.canRead() ) {
                // Null for names with no dot and for extensions with no registered reader, such as
                // aac, wav, au and m4a. Those files get an empty Track and rely on the name
                // fallbacks below.
                TagReader reader = parserFor( f.getName() );
                
                Track track = null;
                if ( reader == null ) {
                    track = new Track();  
                }
                else {
                    InputStream in = f.openInputStream();
                    long size = f.fileSize();
                    
                    track = reader.read( in, size, new Track() );                                                        
                }
                
                if ( track.title == null || track.title.trim().length() == 0 ) {
                    String name =f.getName();                                    
                    int dot = name.lastIndexOf( '.' );
                    // Example: "Song.mp3" becomes the title "Song"; a name without a dot is used
                    // whole.
                    track.title = dot == -1 ? name : name.substring( 0, dot );
                }
                
                if ( track.artist == null || track.artist.trim().length() == 0 ) {
                    // With no artist tag, the title is split at the first hyphen; the part before
                    // it becomes the artist. Example: "Band-Song" gives artist "Band" and title
                    // "Song".
                    int hyphen = track.title.indexOf( "-" );
                    if ( hyphen != -1 ) {
                        track.artist = track.title.substring( 0, hyphen );
                        track.title = track.title.substring( hyphen + 1 );
                    }
                    else {
                        // A title without a hyphen leaves the artist as the store's unknown-artist
                        // value.
                        track.artist = PlaylistStore.UNKNOWN_ARTIST;
                    }
                }
                
                if ( track.album == null || track.album.trim().length() == 0 ) {
                    track.album = PlaylistStore.UNKNOWN_ALBUM;
                }                
                                
                // path keeps the file-system path without the scheme, while url holds the full
                // file URL.
                track.path = f.getPath() + f.getName();
                track.url = f.getURL();
                
                try { f.close(); }
                catch ( IOException e1 ) {}
                
                this.store.add( track );
                    
                if ( listener != null ) {
                    listener.setCurrent( track.title, track.artist );
                }
            }
        }
        catch ( SecurityException s ) {
            this.permissionDenied = true;
        }
        catch ( Throwable t ) {
            // A file that could not be read leaves no connection open
            try { if ( f != null ) f.close(); }
            catch ( IOException e1 ) {}
            // The return skips the refresh below, so a failed file updates nothing on screen.
            return;
        }
        
        // The display is refreshed after every directory and every file that is added.
        AppManager.refresh();
    }
    
    /**
     * Looks up the text after the last dot, upper-cased: "song.Mp3" gives "MP3". Returns null when
     * there is no dot, no registered class or instantiation fails, and the caller then treats the
     * file as untagged.
     */
    private TagReader parserFor( String filename ) {
        int dot = filename.lastIndexOf( '.' );
        if ( dot == -1 ) {
            return null;
        }
        
        String ext = filename.substring( dot + 1 );
        
        Class clazz = (Class) parsersByExtension.get( ext.toUpperCase() );
        try {
            if ( clazz == null ) {
                return null;
            }
            else {
                TagReader reader = (TagReader) clazz.newInstance();
                return reader;
            }
        }
        catch ( Exception e ) {
            return null;
        }
    }

}

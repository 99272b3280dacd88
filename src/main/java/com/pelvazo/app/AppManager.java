/*
 * Gathers the app's shared services behind static methods, each built lazily or held in a static
 * field, so every screen reaches the same settings, HTTP client, timer, player and library. Every
 * cache and the settings go through saveRecord and loadRecord, which keep each RMS record as a UTF
 * key followed by raw bytes; find locates a record by reading the keys one by one. Lyrics are
 * written in a fixed binary layout that cachedLyrics reads back in the same order. The single
 * TIMER drives the backlight task and is also handed out through timer().
 */
package com.pelvazo.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import appkit.j2me.base.midlet.MidletHolder;
import appkit.j2me.base.tasks.TaskEvent;
import uikit.j2me.util.navigation.ScreenHandler;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.controls.View;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.player.LyricsPlayer;
import com.pelvazo.screens.RootFrame;

/**
 * The app's services: settings, the user, HTTP and XML, the caches kept in RMS, the screens, the
 * player and the music library.
 */
public final class AppManager {
    /**
     * Created on the first getSettings call; the Settings constructor reads RMS through
     * loadRecord, which does not touch this field.
     */
    private static Settings settings;
    private static final HttpClient HTTP = new HttpClient();
    /**
     * One Timer thread shared by the backlight task and by any caller of timer(); this class
     * cancels single tasks, never the Timer itself.
     */
    private static final Timer TIMER = new Timer();
    private static PlaylistStore library;
    static LyricsPlayer player;
    /**
     * The open loading popup, or null; while it is set, showLoading does not open a second one.
     */
    private static PopupBox busy;
    /**
     * The running backlight task, or null when the backlight is left to the phone.
     */
    private static TimerTask lights;

    //
    // Settings and user
    //

    public static synchronized Settings getSettings() {
        // Synchronized so that two threads asking at the same moment still share one Settings.
        if (settings == null)
            settings = new Settings();
        return settings;
    }

    public static Settings settings() {
        return getSettings();
    }

    public static Settings getProperties() {
        return getSettings();
    }

    /** The id the service gave this user; null until registered */
    public static String getUser() {
        return getSettings().get("ownerId");
    }

    public static String user() {
        return getUser();
    }

    public static String getUserId() {
        return getUser();
    }

    /** The registered handle, or the id of a temporary user */
    public static String getUsername() {
        String name = getSettings().get("username");
        // Falls back to the id when no handle was ever stored, so a temporary user still gets a
        // name once registered.
        return name != null ? name : getUser();
    }

    //
    // HTTP and XML
    //

    public static HttpClient httpClient() {
        return HTTP;
    }

    public static XmlPullParser createParser(byte[] data) throws Exception {
        XmlPullParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        return parser;
    }

    /** Replaces each numeric entity such as "&#38;" with its character */
    public static String decodeEntities(String text, String entity) {
        if (text == null)
            return null;
        // The code between "&#" and ";" becomes the character: "&#65;" gives the substring "65"
        // and the character 'A'. An entity not of that shape throws NumberFormatException.
        String character = String.valueOf((char) Integer.parseInt(entity.substring(2, entity.length() - 1)));
        StringBuffer out = new StringBuffer();
        int start = 0;
        // Each match copies the text before it plus the character, then resumes after the entity,
        // so "x&#65;y&#65;" yields "xAyA". With no match the loop is skipped and the text is
        // copied whole.
        for (int at = text.indexOf(entity); at != -1; at = text.indexOf(entity, start)) {
            out.append(text.substring(start, at)).append(character);
            start = at + entity.length();
        }
        return out.append(text.substring(start)).toString();
    }

    //
    // Caches
    //

    public static Image albumArt(String artist, String album) {
        // Art is keyed by artist and album joined with '|', the same key that saveAlbumArt writes.
        byte[] data = loadRecord("albumart", artist + "|" + album);
        try {
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void saveAlbumArt(byte[] imageData, String artist, String album) {
        saveRecord("albumart", artist + "|" + album, imageData);
    }

    /** The lyrics kept for a song, timings included; null if none */
    public static Lyrics cachedLyrics(String artist, String title) {
        byte[] data = loadRecord("lyrics", artist + "|" + title);
        if (data == null)
            return null;
        try {
            // Fields are read in exactly the order cacheLyrics writes them: four ints, the line
            // count, then for each line a long time, the text and the original.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Lyrics lyrics = new Lyrics();
            lyrics.version = in.readInt();
            lyrics.lockState = in.readInt();
            lyrics.status = in.readInt();
            lyrics.groupId = in.readInt();
            lyrics.lines = new Object[in.readInt()][];
            for (int i = 0; i < lyrics.lines.length; i++) {
                lyrics.lines[i] = new Object[] { new Long(in.readLong()), in.readUTF(), null };
                String original = in.readUTF();
                // A line with no original is stored as an empty string, so it is turned back into
                // null here; a line whose original really was empty also comes back as null.
                lyrics.lines[i][2] = original.length() == 0 ? null : original;
            }
            return lyrics;
        } catch (IOException e) {
            // A record cut short reads as no cached lyrics rather than as a partial object.
            return null;
        }
    }

    /** Keeps the parsed lyrics of a song; the raw reply is not needed to restore them */
    public static void cacheLyrics(byte[] raw, String artist, String title, Lyrics lyrics) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(lyrics.version);
            out.writeInt(lyrics.lockState);
            out.writeInt(lyrics.status);
            out.writeInt(lyrics.groupId);
            out.writeInt(lyrics.lines.length);
            for (int i = 0; i < lyrics.lines.length; i++) {
                out.writeLong(((Long) lyrics.lines[i][0]).longValue());
                out.writeUTF((String) lyrics.lines[i][1]);
                // writeUTF cannot take null, so a missing original is written as the empty string
                // that cachedLyrics maps back.
                out.writeUTF(lyrics.lines[i][2] == null ? "" : (String) lyrics.lines[i][2]);
            }
            // A line longer than writeUTF allows throws before this point, so nothing is saved for
            // the song.
            saveRecord("lyrics", artist + "|" + title, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public static byte[] cachedLanguages() {
        return loadRecord("languages", "list");
    }

    public static void saveLanguages(byte[] xml) {
        saveRecord("languages", "list", xml);
    }

    public static Timer timer() {
        return TIMER;
    }

    //
    // Records: each record of a store is a key and its data
    //

    public static byte[] loadRecord(String store, String key) {
        try {
            // Passing true creates the store when it is absent, so a first lookup on a new store
            // returns null instead of throwing.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                int id = find(rs, key);
                if (id == -1)
                    return null;
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                // Skips the key that saveRecord wrote first; everything after it is the stored
                // data.
                in.readUTF();
                // available() on a ByteArrayInputStream is the exact count of bytes left, so the
                // whole payload is read.
                byte[] data = new byte[in.available()];
                in.readFully(data);
                return data;
            } finally {
                // Closing in finally pairs every open with a close, even on the early return,
                // because RMS needs one close for each open of a store.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any RMS or stream failure is treated as a missing record.
            return null;
        }
    }

    /** Stores data under the key; null data deletes the record */
    public static synchronized void saveRecord(String store, String key, byte[] data) {
        // Synchronized so that the find and the following add or set run as one step for all
        // savers; two unsynchronized saves of a new key could each add a record.
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                int id = find(rs, key);
                // Null data means delete; deleting an absent key does nothing.
                if (data == null) {
                    if (id != -1)
                        rs.deleteRecord(id);
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(key);
                out.write(data);
                byte[] record = bytes.toByteArray();
                // setRecord keeps the record id, so a rewritten key keeps its place in the order
                // recordKeys returns.
                if (id == -1)
                    rs.addRecord(record, 0, record.length);
                else
                    rs.setRecord(id, record, 0, record.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The keys of a store, in the order they were added */
    public static String[] recordKeys(String store) {
        Vector keys = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // Walks every id ever issued; for the id of a deleted record, getRecord throws
                // InvalidRecordIDException, which the inner catch skips.
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    try {
                        keys.addElement(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF());
                    } catch (Exception deleted) {
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // If opening the store fails, the result holds whatever keys were gathered, possibly none,
        // and is never null.
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    private static int find(RecordStore rs, String key) throws Exception {
        // A plain enumeration with no filter or order; each record is read to compare its leading
        // key, so one lookup costs one read per record.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                if (key.equals(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF()))
                    return id;
            }
            return -1;
        } finally {
            // destroy frees the enumeration on both the found and the not-found paths.
            e.destroy();
        }
    }

    static byte[] utf8(String text) {
        try {
            // UnsupportedEncodingException is an IOException, so an unknown encoding falls back to
            // the platform default.
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            return text.getBytes();
        }
    }

    /**
     * The decoding counterpart of utf8, with the same fallback.
     */
    static String text(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    //
    // Screens
    //

    /** Puts the screen on the frame stack, so that it receives commands, and shows it */
    public static void showScreen(ScreenHandler screen) {
        UiHelper.getFrameHandler().push(screen);
    }

    /** Takes every screen above RootFrame off the stack */
    public static void clearScreens() {
        // Relies on a RootFrame being on the stack, as LyricsMidlet pushes one at start; frames
        // are removed from the top one at a time until it is on top.
        while (!(UiHelper.getFrameHandler().getTopFrame() instanceof RootFrame))
            UiHelper.getFrameHandler().remove(UiHelper.getFrameHandler().getTopFrame());
    }

    public static void closeDialogs() {
        UiHelper.getFrameHandler().closeAll();
    }

    public static View loadScreen(String xmlName, ParamMap data) {
        return (View) UiHelper.loadWidget(xmlName, data);
    }

    public static View loadView(String xmlName, ParamMap data) {
        return loadScreen(xmlName, data);
    }

    public static View openScreen(String xmlName, ParamMap data) {
        return loadScreen(xmlName, data);
    }

    /** Reads the bound values of what shows again */
    public static void refresh() {
        UiHelper.getCanvas().refresh();
    }

    public static void flush() {
        refresh();
    }

    public static void refreshScreen() {
        refresh();
    }

    public static void repaint() {
        refresh();
    }

    public static synchronized void showLoading() {
        // Only the first call while no popup is open shows one; later calls keep it, and a single
        // hideLoading closes it.
        if (busy == null)
            busy = UiHelper.showTextPopup(null, -1, UiHelper.getMessage("loading"), null, null, null, null, null);
    }

    public static synchronized void hideLoading() {
        if (busy != null)
            busy.close();
        // Cleared even when already null, so the next showLoading opens a fresh popup.
        busy = null;
    }

    /** Shows the message of a failed task */
    public static void handleTaskEvent(TaskEvent event) {
        Throwable error = event.getError();
        // A task that failed without a Throwable gets the generic "error" message.
        UiHelper.showMessage(error == null ? UiHelper.getMessage("error") : error.getMessage());
    }

    //
    // Player
    //

    public static synchronized LyricsPlayer getPlayer() {
        if (player == null)
            player = new LyricsPlayer();
        return player;
    }

    public static LyricsPlayer getController() {
        return getPlayer();
    }

    /** Closes the audio player and stops its timers */
    public static void releasePlayer() {
        // Playback is closed first, then the player's timers are cancelled.
        getPlayer().closePlayer();
        getPlayer().cancelTimers();
    }

    //
    // Library
    //

    /** The music library; the first call loads the stored one */
    public static synchronized PlaylistStore getLibrary() {
        // Only the first call reads RMS; reload leaves isLoaded false when no library was saved.
        if (library == null) {
            library = new PlaylistStore();
            library.reload();
        }
        return library;
    }

    public static PlaylistStore getMusicLibrary() {
        return getLibrary();
    }

    public static synchronized void setLibrary(PlaylistStore store) {
        library = store;
    }

    /** A search from the menu fills the library anew as it goes, so it starts on an empty one */
    public static void prepareScan() {
        // Whoever already holds the old store keeps it; later getLibrary calls return this empty
        // one, which reaches RMS only when its save is called.
        setLibrary(new PlaylistStore());
    }

    public static void cancelScan() {
        refresh();
    }

    /** Whether a file or folder on the phone changed after the last scan */
    public static boolean filesystemChanged() {
        // A missing timestamp reads as 0, so on a first run any file with a known modification
        // time counts as changed.
        long lastScan = getSettings().getLong("lastscan.timestamp");
        for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();)
            if (changedSince("file:///" + roots.nextElement(), lastScan))
                return true;
        return false;
    }

    /**
     * Scans depth first: a visible entry newer than time returns true at once. Names starting with
     * '.' are skipped along with their contents, and any I/O or security error counts as
     * unchanged.
     */
    private static boolean changedSince(String url, long time) {
        try {
            FileConnection f = (FileConnection) Connector.open(url, Connector.READ);
            try {
                if (!f.exists() || f.getName().startsWith("."))
                    return false;
                if (f.lastModified() > time)
                    return true;
                if (!f.isDirectory())
                    return false;
                // list() gives names relative to this folder, with folder names ending in '/', so
                // appending them to url builds the child URLs.
                for (Enumeration e = f.list(); e.hasMoreElements();)
                    if (changedSince(url + e.nextElement(), time))
                        return true;
                return false;
            } finally {
                // Each level keeps its connection open while its children are scanned, so the
                // number of open connections grows with folder depth.
                f.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    //
    // Backlight
    //

    /** Keeps the backlight lit until stopLights */
    public static synchronized void startLights() {
        // Cancelling any earlier task first keeps a single backlight task running.
        stopLights();
        lights = new TimerTask() {
            public void run() {
                Display.getDisplay(MidletHolder.getInstance()).flashBacklight(6000);
            }
        };
        // A 6000 ms flash renewed every 5000 ms overlaps by a second, so the light stays on
        // between runs; the first flash is immediate.
        TIMER.schedule(lights, 0, 5000);
    }

    public static synchronized void stopLights() {
        if (lights != null)
            lights.cancel();
        lights = null;
    }
}

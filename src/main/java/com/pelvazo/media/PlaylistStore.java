/*
 * Builds an in-memory index of tracks grouped by artist and then album, both kept in
 * case-insensitive name order, and saves it to one RMS record or restores it from there; reload
 * replays every stored track through add. A separate play queue vector is filled or replaced by
 * callers for the player. The static members keep each named playlist as an RMS record of track
 * paths, and loadTracks matches those paths to tracks of the library that AppManager holds.
 */
package com.pelvazo.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import com.pelvazo.app.AppManager;
import com.pelvazo.data.Album;
import com.pelvazo.data.Artist;

/**
 * The music library, indexed into artists and albums and kept in RMS, with the play queue the
 * player is handed; its static members keep the named playlists in RMS.
 */
public class PlaylistStore {
    public static final String UNKNOWN_ARTIST = "Unknown Artist";
    public static final String UNKNOWN_ALBUM = "Unknown Album";
    private static final String PLAYLISTS = "playlists";

    /**
     * Tracks in the order they were added; the artist and album lists below are built from them by
     * add.
     */
    private final Vector tracks = new Vector();
    private final Vector artists = new Vector();
    /**
     * Every album of every artist, sorted by name, so equal names from different artists sit next
     * to each other.
     */
    private final Vector albums = new Vector();
    /**
     * Not final: clear and setTracks replace the vector, so a caller holding the old one keeps the
     * old contents.
     */
    private Vector queue = new Vector();
    private boolean loaded;

    //
    // Library
    //

    /** All tracks (of Track) */
    public Vector getTracks() {
        return tracks;
    }

    public Track getTrack(int index) {
        return (Track) tracks.elementAt(index);
    }

    /** Artists by name (of Artist) */
    public Vector getArtists() {
        return artists;
    }

    /** Albums by name (of Album) */
    public Vector getAlbums() {
        return albums;
    }

    /** Whether a stored library was loaded */
    public boolean isLoaded() {
        return loaded;
    }

    public synchronized void add(Track track) {
        tracks.addElement(track);
        Artist artist = null;
        // Artists match on the exact name, so a difference only in case makes a new artist.
        for (int i = 0; i < artists.size() && artist == null; i++)
            if (((Artist) artists.elementAt(i)).name.equals(track.artist))
                artist = (Artist) artists.elementAt(i);
        if (artist == null)
            insertByName(artists, artist = new Artist(track.artist), track.artist);
        Album album = null;
        // Albums are looked up only within this artist, so one album name under two artists gives
        // two Album objects.
        for (int i = 0; i < artist.getAlbums().size() && album == null; i++)
            if (((Album) artist.getAlbums().elementAt(i)).name.equals(track.album))
                album = (Album) artist.getAlbums().elementAt(i);
        if (album == null) {
            album = new Album(track.album, track.artist);
            artist.getAlbums().addElement(album);
            // The album joins its artist in first-seen order but enters the global list in name
            // order.
            insertByName(albums, album, track.album);
        }
        album.getTracks().addElement(track);
    }

    private static void insertByName(Vector list, Object element, String name) {
        int at = 0;
        // Moves past every name that compares less or equal, ignoring case, so a new name goes
        // after its equals: inserting "beta" into [Alpha, Beta, Gamma] puts it between Beta and
        // Gamma.
        while (at < list.size() && nameOf(list.elementAt(at)).toLowerCase().compareTo(name.toLowerCase()) <= 0)
            at++;
        list.insertElementAt(element, at);
    }

    private static String nameOf(Object element) {
        // insertByName is only called with the artist list or the album list, so each element is
        // an Artist or an Album.
        return element instanceof Artist ? ((Artist) element).name : ((Album) element).name;
    }

    /** Writes the library to RMS */
    public synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(tracks.size());
            for (int i = 0; i < tracks.size(); i++) {
                Track t = (Track) tracks.elementAt(i);
                // Fixed field order that reload reads back; null fields are written as "", so they
                // come back as empty strings, not null.
                String[] fields = { t.title, t.artist, t.album, t.genre, t.path, t.url };
                for (int f = 0; f < fields.length; f++)
                    out.writeUTF(fields[f] == null ? "" : fields[f]);
                out.writeInt(t.trackNumber);
            }
            // The whole library is one record, under key "tracks" in store "library".
            AppManager.saveRecord("library", "tracks", bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Loads the library from RMS */
    public synchronized void reload() {
        byte[] data = AppManager.loadRecord("library", "tracks");
        // Cleared before the read, so a missing or broken record never mixes with old entries.
        tracks.removeAllElements();
        artists.removeAllElements();
        albums.removeAllElements();
        // loaded reports only that a record existed, even if reading it fails partway.
        loaded = data != null;
        if (data == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Each track goes through add, so the artist and album indexes are rebuilt; an
            // IOException keeps the tracks read so far.
            for (int n = in.readInt(); n > 0; n--) {
                Track t = new Track();
                t.title = in.readUTF();
                t.artist = in.readUTF();
                t.album = in.readUTF();
                t.genre = in.readUTF();
                t.path = in.readUTF();
                t.url = in.readUTF();
                t.trackNumber = in.readInt();
                add(t);
            }
        } catch (IOException e) {
        }
    }

    //
    // Play queue: what the player is handed, apart from the library
    //

    public void clear() {
        queue = new Vector();
    }

    /**
     * Copies element references into the current queue, which may be a vector given to setTracks.
     */
    public void addTracks(Vector more) {
        for (int i = 0; i < more.size(); i++)
            queue.addElement(more.elementAt(i));
    }

    /** The queue becomes the whole library */
    public void reset() {
        clear();
        // The queue gets the library's own Track objects, in library order.
        addTracks(tracks);
    }

    /** The queue in a random order */
    public Vector shuffledTracks() {
        // The queue itself stays in order; callers get a new vector.
        return shuffle(queue);
    }

    /**
     * The vector is kept by reference, so later changes by either side are shared.
     */
    public void setTracks(Vector queue) {
        this.queue = queue;
    }

    public Vector getPlaylist() {
        return queue;
    }

    /** A copy of the tracks in a random order */
    public static Vector shuffle(Vector tracks) {
        Vector copy = new Vector();
        Random random = new Random();
        for (int i = 0; i < tracks.size(); i++)
            copy.insertElementAt(tracks.elementAt(i), random.nextInt(copy.size() + 1));
        return copy;
    }

    //
    // Playlists, each kept as the paths of its tracks
    //

    /** The playlists' names; empty when there are none */
    public static String[] getPlaylistNames() {
        // Keys come back in the order the playlists were first saved.
        return AppManager.recordKeys(PLAYLISTS);
    }

    /** Adds the tracks to the playlist, which is made when new */
    public static void addTracks(String playlistName, Vector more) {
        // Paths are appended after the saved ones, duplicates included.
        Vector paths = paths(playlistName);
        for (int i = 0; i < more.size(); i++)
            paths.addElement(((Track) more.elementAt(i)).path);
        savePaths(playlistName, paths);
    }

    /** The playlist's tracks: with resolve, the library's own tracks (missing files are left out) */
    public static Vector loadTracks(String playlistName, boolean resolve) {
        Vector paths = paths(playlistName);
        Vector result = new Vector();
        // getLibrary loads the library on first use, so loading a playlist can trigger a full RMS
        // read of the library.
        Vector library = AppManager.getLibrary().getTracks();
        for (int i = 0; i < paths.size(); i++) {
            Track found = null;
            // resolve is part of the loop test, so without it no search runs; with it, a path with
            // no library track leaves found null and is dropped below.
            for (int j = 0; j < library.size() && found == null && resolve; j++)
                if (paths.elementAt(i).equals(((Track) library.elementAt(j)).path))
                    found = (Track) library.elementAt(j);
            if (!resolve) {
                // Unresolved tracks carry only their path, with every other field left at its
                // default.
                found = new Track();
                found.path = (String) paths.elementAt(i);
            }
            if (found != null)
                result.addElement(found);
        }
        return result;
    }

    /** Removes the track from the playlist, whose tracks are given */
    public static void removeTrack(Track track, String playlistName, Vector currentTracks) {
        // The caller's vector is changed in place: removeElement drops the first element equal to
        // track.
        currentTracks.removeElement(track);
        // The playlist is then rewritten from what remains, so its saved order follows
        // currentTracks.
        Vector paths = new Vector();
        for (int i = 0; i < currentTracks.size(); i++)
            paths.addElement(((Track) currentTracks.elementAt(i)).path);
        savePaths(playlistName, paths);
    }

    public static void deletePlaylist(String playlistName) {
        // Null data deletes the playlist's record.
        AppManager.saveRecord(PLAYLISTS, playlistName, null);
    }

    private static Vector paths(String playlistName) {
        Vector paths = new Vector();
        byte[] data = AppManager.loadRecord(PLAYLISTS, playlistName);
        try {
            // Four zero bytes read as a count of 0, so a missing playlist gives an empty list; a
            // truncated record keeps the paths read before the break.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[4] : data));
            for (int n = in.readInt(); n > 0; n--)
                paths.addElement(in.readUTF());
        } catch (IOException e) {
        }
        return paths;
    }

    private static void savePaths(String playlistName, Vector paths) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout is a count followed by one UTF path per track, as paths reads it.
            out.writeInt(paths.size());
            for (int i = 0; i < paths.size(); i++)
                out.writeUTF((String) paths.elementAt(i));
            AppManager.saveRecord(PLAYLISTS, playlistName, bytes.toByteArray());
        } catch (IOException e) {
        }
    }
}

/*
 * Builds one playlist named Road through the menus from a song, an album and an artist, then
 * opens, plays, edits and deletes it. After each step it checks what PlaylistStore saved. The
 * tests run in name order on one app, so each depends on the playlist the previous one left.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelvazo.app.AppManager;
import com.pelvazo.media.PlaylistStore;

/** Playlists from a song, an album and an artist; open, play, remove a song, delete */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaylistTest {
    @BeforeClass
    public static void startApp() throws Exception {
        mp3("a/song.mp3", 30, "TIT2", "Song", "TPE1", "Band", "TALB", "First Album");
        mp3("a/other.mp3", 30, "TIT2", "Other", "TPE1", "Band", "TALB", "First Album");
        mp3("b/softly.mp3", 30, "TIT2", "Softly", "TPE1", "Quiet Folk", "TALB", "Hush");
        mp3("c/three.mp3", 30, "TIT2", "Three", "TPE1", "Trio", "TALB", "Third");
        startToHome();
        press("OK");
        waitFor("Found 4 tracks.", 15000);
        press("OK");
    }

    @Test
    public void a_aSongGoesIntoANewPlaylistWhoseNameIsChecked() throws Exception {
        goHome();
        press("Songs");
        select("Softly - Quiet Folk");
        press("Playlist options");
        // Adding asks for confirmation, then asks for the name of a new playlist.
        press("Add selected");
        waitFor("Add 'Softly' to a playlist?");
        press("Yes");
        // "ab" has two characters and is refused, while "Road" with four is accepted.
        type("New playlist name", "ab");
        press("Create");
        waitFor("Enter a name of at least 3 characters.");
        type("New playlist name", "Road");
        press("Create");
        waitFor("1 tracks added to Road");
    }

    @Test
    public void b_anAlbumAndAnArtistGoIntoTheExistingPlaylist() throws Exception {
        goHome();
        press("Albums");
        select("First Album (Band)");
        press("Playlist options");
        press("Add selected");
        press("Yes");
        // With Road now existing, Yes leads to a list of playlists to pick from.
        select("Road");
        press("Open");
        // First Album holds two songs, Song and Other.
        waitFor("2 tracks added to Road");
        goHome();
        press("Artists");
        select("Trio");
        press("Add to playlist");
        waitFor("Add all albums from 'Trio' to a playlist?");
        press("Yes");
        select("Road");
        press("Open");
        waitFor("1 tracks added to Road");
        assertArrayEquals(new String[] { "Road" }, PlaylistStore.getPlaylistNames());
        // 1 + 2 + 1 = 4 tracks, all in the single playlist Road.
        assertEquals(4, PlaylistStore.loadTracks("Road", true).size());
    }

    @Test
    public void c_thePlaylistOpensPlaysAndLosesARemovedSong() throws Exception {
        goHome();
        press("Playlists");
        select("Road");
        press("Open");
        // Tracks appear in the order they were added.
        waitFor("Softly - Quiet Folk | Song - Band | Other - Band | Three - Trio | ");
        select("Three - Trio");
        press("Open");
        waitFor("Three\n");
        assertEquals("Three", AppManager.getPlayer().getTrack().title);
        press("Back");
        select("Softly - Quiet Folk");
        // Remove asks first; then the list drops the song and the stored playlist shrinks to 3.
        press("Remove from playlist");
        waitFor("Remove 'Softly' from this playlist?");
        press("Yes");
        waitFor("Song - Band | Other - Band | Three - Trio | ");
        assertEquals(3, PlaylistStore.loadTracks("Road", true).size());
        press("Shuffle");
        waitFor("Played: ");
        // Shuffle plays the three playlist tracks while the library keeps all four.
        assertEquals(3, AppManager.getLibrary().getPlaylist().size());
        assertEquals(4, AppManager.getLibrary().getTracks().size());
    }

    @Test
    public void d_aPlaylistIsDeletedAfterAsking() throws Exception {
        goHome();
        press("Playlists");
        select("Road");
        press("Delete playlist");
        // Deleting asks for confirmation, and afterwards no playlist names remain.
        waitFor("Delete the playlist 'Road'?");
        press("Yes");
        waitFor("Playlists\n");
        assertEquals(0, PlaylistStore.getPlaylistNames().length);
    }
}

/*
 * Seeds the phone's files with tagged MP3 and WMA files, a name-only WAV, an MP3 carrying only an
 * ID3v1 tag, a hidden file and a text file. It then checks that the first search finds exactly the
 * music, reads each kind of tag and saves the library. Later tests page through the library and
 * rescan without duplicates. Tests run in name order, and each continues from the screen and
 * library the previous one left.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelvazo.app.AppManager;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;

/** Search the phone for music, then browse it */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {
    @BeforeClass
    public static void startApp() throws Exception {
        // The "3/9" track tag must give trackNumber 3.
        mp3("Music/song.mp3", 5, "TIT2", "Song", "TPE1", "Band", "TALB", "First Album", "TRCK", "3/9");
        write("Music/softly.wma", AsfFile.of("Softly", "Quiet Folk", "Hush"));
        // This WAV has no tags, so its artist and title must come from the file name "Trio-Three".
        wav("Trio-Three.wav", 2);
        // Ten 417-byte blocks followed by a 128-byte ID3v1 tag. The three literal bytes open the
        // first block, and the tag at the end is "TAG" followed by 30-byte title and artist fields
        // padded with spaces.
        byte[] v1 = new byte[417 * 10 + 128];
        v1[0] = (byte) 0xff;
        v1[1] = (byte) 0xfb;
        v1[2] = (byte) 0x90;
        byte[] tag = String.format("TAG%-30s%-30s", "Old Tune", "Old Band").getBytes("ISO-8859-1");
        System.arraycopy(tag, 0, v1, v1.length - 128, tag.length);
        write("Music/V1ONLY.MP3", v1);
        // Neither the file in the hidden folder nor notes.txt may be counted.
        wav(".hidden/secret.wav", 1);
        write("notes.txt", "not music".getBytes());
        for (int i = 1; i <= 9; i++)
            mp3("More/more" + i + ".mp3", 1, "TIT2", "Track " + i, "TPE1", "Artist " + i, "TALB", "Album " + i);
        startToHome();
    }

    @Test
    public void a_scanFindsTaggedAndNamedFilesAndSavesTheLibrary() throws Exception {
        waitFor("Let's search your phone for music.");
        press("OK");
        // 13 = song.mp3 + softly.wma + Trio-Three.wav + V1ONLY.MP3 + nine More files; the hidden
        // WAV and notes.txt are left out.
        waitFor("Finished! Found 13 tracks.", 15000);
        Track song = find("Song"), wma = find("Softly"), named = find("Three"), v1 = find("Old Tune");
        assertEquals("Band|First Album|3", song.artist + "|" + song.album + "|" + song.trackNumber);
        assertEquals("Quiet Folk|Hush", wma.artist + "|" + wma.album);
        assertEquals("Trio|" + PlaylistStore.UNKNOWN_ALBUM, named.artist + "|" + named.album);
        assertEquals("Old Band", v1.artist);
        // A fresh store reloaded from storage must hold the same 13 tracks, which shows the scan
        // saved them.
        PlaylistStore stored = new PlaylistStore();
        stored.reload();
        assertTrue(stored.isLoaded());
        assertEquals(13, stored.getTracks().size());
        press("OK");
        waitFor("Your music, with its lyrics in time.");
    }

    @Test
    public void b_browseArtistsAlbumsAndSongsPageByPage() throws Exception {
        press("Artists");
        String artists = waitFor("Artists 1/2");
        assertTrue(artists, artists.contains("Artist 1 | Artist 2 | Artist 3 |"));
        press("Next page");
        // 13 distinct artists (nine numbered ones plus Band, Old Band, Quiet Folk and Trio) fill
        // two pages, and the second page starts at Artist 9.
        assertTrue(waitFor("Artist 9 | Band | Old Band | Quiet Folk | Trio | ").startsWith("Artists 2/2"));
        select("Band");
        press("Open");
        waitFor("First Album (Band)");
        press("Open");
        assertTrue(waitFor("Songs 1/1").endsWith("\nSong - Band | "));
        press("Home");
        press("Albums");
        waitFor("Albums 1/2");
        press("Home");
        press("Songs");
        assertTrue(waitFor("Songs 1/2").contains("Three - Trio | "));
    }

    @Test
    public void c_searchAgainFromTheMenuListsEachTrackOnce() throws Exception {
        // Adding one file before searching again must raise the count to 14 without listing
        // earlier tracks twice.
        mp3("Music/later.mp3", 1, "TIT2", "Later", "TPE1", "Band");
        goHome();
        press("Search for music");
        press("Yes");
        waitFor("Finished! Found 14 tracks.", 15000);
        Set<String> paths = new HashSet<String>();
        for (Object t : AppManager.getLibrary().getTracks())
            assertTrue(((Track) t).path, paths.add(((Track) t).path));
        assertEquals(14, paths.size());
        press("OK");
        waitFor("Your music, with its lyrics in time.");
    }

    private static Track find(String title) {
        for (Object t : AppManager.getLibrary().getTracks())
            if (((Track) t).title.equals(title))
                return (Track) t;
        // fail throws, so null is never actually returned.
        fail("no track " + title);
        return null;
    }
}

/*
 * Plays seeded MP3 files through the app's screens and checks the player, lyrics timing,
 * translation, ads and caches, reading state straight from AppManager. Tests run in name order on
 * one app, and several start from what the previous one left: f_ translates the song e_ opened,
 * and h_ relies on art fetched in a_. Request counts accumulate across the whole class.
 */
package com.pelvazo;

import static com.pelvazo.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pelvazo.app.AppManager;
import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.player.LyricsPlayer;

/** Play with synced lyrics, time untimed lyrics, translate, ads */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
    @BeforeClass
    public static void startApp() throws Exception {
        // The lengths given here are what later checks rely on: 16 for song.mp3 in the seek check,
        // and 2 for the Short files in the track-change check.
        mp3("Music/song.mp3", 16, "TIT2", "Song", "TPE1", "Band", "TALB", "First Album");
        mp3("Music/timing.mp3", 30, "TIT2", "Timing Test", "TPE1", "The Testers", "TALB", "Untimed");
        mp3("Music/blocked.mp3", 30, "TIT2", "Forbidden", "TPE1", "Blocked Star", "TALB", "Locked Away");
        mp3("Music/softly.mp3", 10, "TIT2", "Softly", "TPE1", "Quiet Folk", "TALB", "Hush");
        mp3("Short/a.mp3", 2, "TIT2", "Short A", "TPE1", "Nobody", "TALB", "Brief");
        mp3("Short/b.mp3", 2, "TIT2", "Short B", "TPE1", "Nobody", "TALB", "Brief");
        // The two extra properties set the ad delays, so an ad is on screen by the time g_ runs.
        startToHome("ads-fetch-delay: 300", "ads-wipe-delay: 60000");
        press("OK");
        waitFor("Found 6 tracks.", 15000);
        press("OK");
        waitFor("Your music, with its lyrics in time.");
    }

    private static LyricsPlayer player() {
        return AppManager.getPlayer();
    }

    /**
     * Opens the artist's first album, waits for a one-page song list, then opens its first song,
     * which starts playback.
     */
    private static void playAlbumOf(String artist) throws Exception {
        goHome();
        press("Artists");
        select(artist);
        press("Open");
        waitFor("Albums");
        press("Open");
        waitFor("Songs 1/1");
        press("Open");
    }

    @Test
    public void a_linesFollowTheSongAndArtIsFetched() throws Exception {
        playAlbumOf("Band");
        waitFor("Hello, this is the first line\nAnd here comes the second");
        waitFor("And here comes the second\nThe third one follows", 6000);
        assertNotNull(AppManager.albumArt("Band", "First Album"));
        goHome();
        press("Songs");
        waitFor("Songs 1/1");
        assertTrue(screen(), screen().contains("Short A - Nobody") && screen().contains("Song - Band"));
    }

    @Test
    public void b_pauseSeekAndVolume() throws Exception {
        goHome();
        press("Now playing");
        press("Play/Pause");
        // getMediaTime is in microseconds, and while paused it must not move over 600 ms.
        long paused = player().getMediaTime();
        Thread.sleep(600);
        assertEquals(paused, player().getMediaTime());
        press("Play/Pause");
        press("Seek");
        // 80% of the 16-second song is 12.8 s, which is why the check below accepts 12.5 s
        // (12500000 µs) and up.
        slide("Position", 80);
        Thread.sleep(1500);
        press("Go there");
        press("Close");
        waitFor("And the song ends here");
        assertTrue(player().getMediaTime() >= 12500000);
        press("Volume");
        // Two Softer steps must leave the volume at 80.
        press("Softer");
        press("Softer");
        assertEquals(80, player().getVolume());
        press("Close");
    }

    @Test
    public void c_theNextTrackStartsAtTheEnd() throws Exception {
        playAlbumOf("Nobody");
        waitFor("Short ");
        String first = player().getTrack().title;
        // 2.6 s is longer than a Short track, so the next track has started by then.
        Thread.sleep(2600);
        assertNotEquals(first, player().getTrack().title);
    }

    @Test
    public void d_untimedLyricsAreTimedByAdvanceAndKept() throws Exception {
        playAlbumOf("The Testers");
        // These lyrics have no times, so Advance gives the next line the current playback time.
        waitFor("Nobody timed this first line\nNor this second line");
        Thread.sleep(1100);
        press("Advance");
        waitFor("Nor this second line\nNor the third");
        // Sync to line jumps back to the first line, so the timing is done again from the start.
        press("Sync to line");
        select("Nobody timed this first line");
        press("Open");
        waitFor("Nobody timed this first line\nNor this second line");
        Thread.sleep(1100);
        press("Advance");
        waitFor("Nor this second line\nNor the third");
        Thread.sleep(100);
        press("Advance");
        Thread.sleep(500);
        // lines[i][0] holds a line's time as a Long in milliseconds. The first is 0, the second
        // comes after the 1.1-second wait so it is at least 1000, and the third is later still.
        Lyrics kept = AppManager.cachedLyrics("The Testers", "Timing Test");
        assertEquals(0L, kept.lines[0][0]);
        assertTrue(((Long) kept.lines[1][0]).longValue() >= 1000);
        assertTrue(((Long) kept.lines[2][0]).longValue() > ((Long) kept.lines[1][0]).longValue());
        // Resync brings the display back to the first line.
        press("Resync");
        waitFor("Nobody timed this first line\nNor this second line");
    }

    @Test
    public void e_syncToALineJumpsThere() throws Exception {
        playAlbumOf("Band");
        waitFor("Hello, this is the first line");
        press("Sync to line");
        select("The third one follows");
        press("Open");
        waitFor("The third one follows\nAnd the song ends here");
        // The third line is timed at 8 s or later, which is 8000000 µs.
        assertTrue(player().getMediaTime() >= 8000000);
    }

    @Test
    public void f_translateAndBack() throws Exception {
        // Runs on the player screen that e_ left playing Band's song.
        press("Translate");
        press("OK");
        waitFor("Spanish");
        select("Spanish");
        press("Open");
        waitFor("Hola, esta es la primera línea");
        press("Translate");
        press("OK");
        // Choosing default returns the lyrics to their own language.
        select("default");
        press("Open");
        waitFor("Hello, this is the first line");
    }

    @Test
    public void g_anAdShowsAndItsClickIsReported() throws Exception {
        waitFor("Ad: Concert tickets for Band");
        // requests counts the calls the test service received, by name. The ad must have sent at
        // least one tracking call and then exactly one click.
        assertTrue(requests("tracking") >= 1);
        press("Open ad");
        Thread.sleep(500);
        assertEquals(1, requests("ad_click"));
    }

    @Test
    public void h_aSecondPlayUsesTheCache() throws Exception {
        // The art count is taken before replaying; an unchanged count proves the art fetched in a_
        // came from the cache.
        int art = requests("get_albumart");
        playAlbumOf("Band");
        waitFor("Hello, this is the first line");
        assertEquals(art, requests("get_albumart"));
        assertNotNull(AppManager.cachedLyrics("Band", "Song"));
    }

    @Test
    public void i_blockedLyricsAreNotShown() throws Exception {
        playAlbumOf("Blocked Star");
        waitFor("This song's lyrics are not available.");
        // Blocked lyrics must also stay out of the cache.
        assertNull(AppManager.cachedLyrics("Blocked Star", "Forbidden"));
    }

    @Test
    public void j_aFirstLineLaterInTheSongShowsWhenItsTimeComes() throws Exception {
        playAlbumOf("Quiet Folk");
        // The first line of this song is timed after its start, so the wait passes only once
        // playback reaches it.
        waitFor("Softly we sing\nSofter still the night");
    }
}

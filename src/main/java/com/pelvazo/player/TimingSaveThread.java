package com.pelvazo.player;

import com.pelvazo.app.AppManager;
import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.media.Track;

/**
 * Started when the user has timed the last line of untimed lyrics: keeps the song's lyrics with
 * those timings, so that the next play shows them in time. Translations are not kept.
 */
final class TimingSaveThread extends Thread {
    private final LyricsPlayer lp;

    TimingSaveThread(LyricsPlayer lp) {
        this.lp = lp;
    }

    public void run() {
        Track track = LyricsPlayer.trackOf(lp);
        Lyrics current = lp.getLyrics();
        // Nothing is kept with no track or no lyrics, or while a lyrics query is set.
        if (track == null || current == null || LyricsPlayer.lyricsQueryOf(lp) != null)
            return;
        // A new object, so the lyrics showing keep their own lines and translations.
        Lyrics timed = new Lyrics();
        timed.version = current.version;
        timed.groupId = current.groupId;
        timed.lines = LyricsPlayer.timingLinesOf(lp);
        AppManager.cacheLyrics(null, track.artist, track.title, timed);
    }
}

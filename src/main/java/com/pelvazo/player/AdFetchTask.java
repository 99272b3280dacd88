package com.pelvazo.player;

import java.util.TimerTask;

/** Fetches an ad for the playing track */
final class AdFetchTask extends TimerTask {
    private final LyricsPlayer lp;

    AdFetchTask(LyricsPlayer lp) {
        this.lp = lp;
    }

    public void run() {
        // Runs on the timer's thread, not the display thread.
        LyricsPlayer.fetchAd(lp);
    }
}

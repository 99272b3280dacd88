package com.pelvazo.player;

import java.util.TimerTask;

import com.pelvazo.app.AppManager;

/** Wipes the ad that shows, then starts fetching the next one */
final class AdWipeTask extends TimerTask {
    private final LyricsPlayer lp;

    AdWipeTask(LyricsPlayer lp) {
        this.lp = lp;
    }

    public void run() {
        // The ad is cleared and the screen flushed before the timers restart for the next ad.
        LyricsPlayer.clearAdInfo(lp, null);
        lp.clearAdFields();
        AppManager.flush();
        LyricsPlayer.restartAdTimers(lp);
    }
}

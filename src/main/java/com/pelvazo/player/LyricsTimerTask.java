package com.pelvazo.player;

import java.util.TimerTask;

/** Shows the next lyrics line when it is due */
final class LyricsTimerTask extends TimerTask {
    private final LyricsPlayer lp;

    LyricsTimerTask(LyricsPlayer lp) {
        this.lp = lp;
    }

    public void run() {
        // Runs on the timer's thread, not the display thread.
        lp.updateLyricLine();
    }
}

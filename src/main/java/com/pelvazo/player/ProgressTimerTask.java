/*
 * Each run sets the player's progress to the played fraction of the track, which is the media time
 * divided by the duration.
 */
package com.pelvazo.player;

import java.util.TimerTask;

import javax.microedition.media.Player;

/** Moves the player's progress to the media time */
final class ProgressTimerTask extends TimerTask {
    private final LyricsPlayer lp;

    ProgressTimerTask(LyricsPlayer lp) {
        this.lp = lp;
    }

    public void run() {
        Player p = LyricsPlayer.playerOf(lp);
        // An unknown duration of -1, or a zero duration, gives no usable fraction, so progress
        // stays as it was.
        if (p != null && p.getDuration() > 0)
            lp.setProgress((float) p.getMediaTime() / p.getDuration());
    }
}

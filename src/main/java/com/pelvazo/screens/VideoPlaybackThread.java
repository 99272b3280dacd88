package com.pelvazo.screens;

import com.pelvazo.app.AppManager;
import com.pelvazo.player.LyricsPlayer;

/** Plays a video in the app: a video player for the URL, in a view the user goes back from */
final class VideoPlaybackThread extends Thread {
    private final YoutubeScreen screen;
    private final String url;

    VideoPlaybackThread(YoutubeScreen screen, String url) {
        this.screen = screen;
        this.url = url;
    }

    public void run() {
        LyricsPlayer video = new LyricsPlayer(YoutubeScreen.getTrack(screen), url);
        // The loading indicator hides and the video screen shows before the player is fetched, so
        // the view is up while the player starts.
        AppManager.hideLoading();
        AppManager.showScreen(new ResultsScreen("video.xml", video));
        video.getPlayer();
        AppManager.refresh();
    }
}

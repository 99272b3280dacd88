/*
 * Lists YouTube search results for a track through a paged VideoList, with prevpage and nextpage
 * moving between pages. Depending on the youtube.embedded setting, play_youtube either pauses and
 * releases the audio player and hands the URL to a VideoPlaybackThread inside the app, or asks the
 * platform to open it.
 */
package com.pelvazo.screens;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import appkit.j2me.base.midlet.MidletHolder;
import uikit.j2me.widgets.core.UiHelper;

import com.pelvazo.app.AppManager;
import com.pelvazo.player.VideoList;
import com.pelvazo.media.Track;

/**
 * Display YouTube search results
 */
public final class YoutubeScreen extends BaseScreen {
    /** The video list */
    private VideoList videoList;
    
    /** The track associated with this search */
    private Track track;
    
    /** Constructor */
    public YoutubeScreen(Track itemName, Vector videos) {
        track = itemName;
        videoList = new VideoList(videos);
    }
    
    public final void show() {
        view = AppManager.loadScreen("viewyoutubevideos.xml", videoList);
        if (view != null)
            view.display();
    }

    public final boolean handleCommand(Object command, Object[] data) {
        if ("play_youtube".equals(command)) {
            // The two URLs are always taken from the last two entries of the command data, normal
            // then mobile; the mobile one is chosen when youtube.highquality is true.
            String normalUrl = (String) data[data.length - 2];
            String mobileUrl = (String) data[data.length - 1];
            
            String url = AppManager.getSettings().getBoolean("youtube.highquality") ?
                    mobileUrl : normalUrl;
            
            if(AppManager.getSettings().getBoolean("youtube.embedded")) {
                AppManager.getController().pausePlayback();
                AppManager.releasePlayer();
                AppManager.showLoading();
                AppManager.refreshScreen();
                new VideoPlaybackThread(this, url).start();
            }
            else {
                try {
                    // In MIDP, a true result from platformRequest means the MIDlet must exit
                    // before the request is handled, hence the alert with the exit command; a
                    // false result shows nothing.
                    boolean success = ((MIDlet) MidletHolder.getInstance())
                            .platformRequest(url);
                    
                    if(success) {
                        UiHelper.alert(
                                UiHelper.getMessage("close_before_video"),
                                576,
                                "exit", null);
                    }
                } catch (ConnectionNotFoundException e) {
                    UiHelper.showMessage(UiHelper.getMessage("youtube_unsupported"));
                }
            }

            return false;
        }

        if("prevpage".equals(command)) {
            videoList.previousPage();
            return false;
        }
        
        if("nextpage".equals(command)) {
            videoList.nextPage();
            return false;
        }
        
        return true;
    }

    /** Returns the track associated with the given screen */
    static Track getTrack(YoutubeScreen screen) {
        // Static accessor that lets other classes in this package read the private track of a
        // given screen.
        return screen.track;
    }
}

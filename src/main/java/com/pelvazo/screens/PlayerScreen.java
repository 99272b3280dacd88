/*
 * Main playback screen: it shows player.xml bound to a LyricsPlayer and routes UI commands either
 * to the app controller or to that player. Commands that need network work (the language list and
 * the YouTube search) open a loading popup in popup2 and run a task with this screen as listener;
 * onEvent then closes that popup and shows the result screen, popup or message. The seek and
 * volume popups are driven by ParamMap models kept in fields, so setposition, lowervolume and
 * raisevolume depend on the matching popup having been opened first. Ad clicks build a tracking
 * URL from the current track and lyrics state. This override never calls the base handleCommand,
 * so its playlist commands are not handled here.
 */
package com.pelvazo.screens;

import appkit.j2me.base.http.HttpRequest;
import appkit.j2me.base.http.UrlEncoder;
import appkit.j2me.base.midlet.MidletHolder;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.TaskRunner;
import uikit.j2me.util.NumberUtil;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.controls.Slider;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import com.pelvazo.app.AppManager;
import com.pelvazo.model.AdInfo;
import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.player.Language;
import com.pelvazo.player.LyricsPlayer;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;
import com.pelvazo.remote.LanguageListTask;
import com.pelvazo.remote.YoutubeSearchTask;

/**
 * The main player screen
 */
public final class PlayerScreen extends BaseScreen implements TaskListener {
    private LyricsPlayer playback;

    /**
     * Model of the volume popup, created by volumecontrol and then reused. It holds
     * slider.position as a fraction string, such as "0.75" for volume 75.
     */
    private ParamMap volumeValues;
    /**
     * Model of the seek popup; it stays null until seek runs, and setposition does nothing before
     * that.
     */
    private ParamMap seekValues;
    
    /**
     * Popup tracked apart from the inherited popup field: the current loading, seek, volume or
     * language popup, with each new one replacing the reference.
     */
    private PopupBox popup2;

    /**
     * Constructor
     * @param player The LyricsPlayer instance to use
     */
    public PlayerScreen(LyricsPlayer player) {
        playback = player;
    }

    /**
     * Display this screen
     */
    public final void show() {
        view = AppManager.loadScreen("player.xml", playback);
        if (view != null)
            view.display();

        playback.getPlayer();
    }
    
    public final boolean handleCommand(Object command, Object[] data) {
        if ("nexttrack".equals(command)) {
            AppManager.getController().nextTrack();
            return false;
        }
        
        if ("prevtrack".equals(command)) {
            AppManager.getController().previousTrack();
            return false;
        }
        
        if ("play".equals(command)) {
            AppManager.getController().togglePlayback();
            return false;
        }
        
        if ("stop".equals(command)) {
            AppManager.getController().pausePlayback();
            return false;
        }
        
        if ("volup".equals(command)) {
            AppManager.getController().volumeUp();
            return false;
        }
        
        if ("voldown".equals(command)) {
            AppManager.getController().volumeDown();
            return false;
        }

        if ("advance".equals(command)) {
            AppManager.getController().advanceTimedLyrics();
            return false;
        }

        if ("resync".equals(command)) {
            AppManager.getController().resyncLyrics();
            return false;
        }

        if ("manualsync".equals(command)) {
            AppManager.getController().showSyncDialog();
            return false;
        }
        
        // data[0] is read as whole seconds and multiplied by 1000, so "42" gives
        // resetToTime(42000). A null, blank or non-numeric value fails to parse and leaves len at
        // 0, so the lyrics reset to time 0.
        if ("manualsync_to".equals(command)) {
            long len = 0;
            
            try {
                len = Long.parseLong(data[0] + "");
            } catch(Exception e) { }
            
            AppManager.getController().resetToTime(len * 1000);
            return false;
        }

        // The notice alert carries translate_confirmed as its command, so the language loading
        // below is started from that alert.
        if ("translate".equals(command)) {
            UiHelper.alert(
                    UiHelper.getMessage("translate.notice"),
                    PopupBox.OK,
                    "translate_confirmed", "");
            return false;
        }

        // The result reaches onEvent, which replaces this loading popup with the language list or
        // an unavailable message.
        if ("translate_confirmed".equals(command)) {
            popup2 = UiHelper.showTextPopup(
                    null, -1,
                    UiHelper.getMessage("loading.languages"),
                    null, null, null, null, null);
            AppManager.refreshScreen();
            TaskRunner.execute(new LanguageListTask(), this);
            return false;
        }

        if ("select_translate_language".equals(command)) {
            // Closes the popup if it's active
            if (popup2 != null)
                popup2.close();

            // A null selection changes nothing; the entry "default" (ignoring surrounding spaces)
            // is passed to the player's lyrics query as null.
            String targetLanguage = (String) data[0];

            if (targetLanguage != null) {
                if ("default".equals(targetLanguage.trim()))
                    targetLanguage = null;

                playback.setLyricsQuery(targetLanguage);
            }

            return false;
        }

        // The data must hold title, album and artist in that order; they are packed into a Track
        // for the search, and onEvent opens a YoutubeScreen with the results.
        if ("find_on_youtube".equals(command)) {
            String title = (String) data[0];
            String album = (String) data[1];
            String artist = (String) data[2];

            Track item = new Track();
            item.title = title;
            item.artist = artist;
            item.album = album;

            YoutubeSearchTask task = new YoutubeSearchTask(item);
            popup2 = UiHelper.showTextPopup(
                    null, -1,
                    UiHelper.getMessage("loading.searching"),
                    null, null, null, null, null);
            
            TaskRunner.execute(task, this);
            return false;
        }

        // Sharing opens only if at least one of the two services is enabled; otherwise a YES/NO
        // alert is raised with blip_settings as its command.
        if ("blip".equals(command)) {
            if(AppManager.getSettings().getBoolean("facebook.enabled") ||
                    AppManager.getSettings().getBoolean("twitter.enabled")) {
                AppManager.showScreen(new BlipShareScreen(playback.getTrack(),
                        playback.getLyrics()));
            }
            else {
                UiHelper.alert(
                        UiHelper.getMessage("blip.setupnow"),
                        PopupBox.YES | PopupBox.NO,
                        "blip_settings", "");
            }
            
            return false;
        }
        
        if ("shoutwall".equals(command)) {
            AppManager.showScreen(new ShoutwallScreen(playback.getTrack()));
            return false;
        }
        
        // The slider value is turned into a decimal string and multiplied by the duration divided
        // by 1000. With a duration of 180000000 and a position of 0.5, targetMs is 90000, and
        // seekTo receives 90000000.
        if ("setposition".equals(command)) {
            if(seekValues != null) {
                // Parsing slider positions
                Slider slider = (Slider) UiHelper.getCanvas().getDesktop().findWidget("position");
                String position = NumberUtil.toDecimalString(slider.getValue());
                
                long targetMs = (long) ((playback.getDuration() / 1000) * Float
                        .parseFloat(position));
                
                playback.seekTo(targetMs * 1000);
            }
            return false;
        }
        
        if ("seek".equals(command)) {
            // The position is the current media time as a fraction of the duration; for example,
            // 60 of 240 gives "0.25", which the seek popup shows through track.position.
            float position = (float) playback.getMediaTime() / playback.getDuration();
            
            seekValues = new ParamMap();
            seekValues.setValue("track.position", position + "");
            
            popup2 = UiHelper.showPopup("", -1,
                    UiHelper.loadWidget("track_seek_pop.xml", seekValues), null, null,
                    "close", null, null);
            
            AppManager.refreshScreen();
            return false;
        }
        
        if ("volumecontrol".equals(command)) {
            if (volumeValues == null)
                volumeValues = new ParamMap();
            
            int vol = playback.getVolume() ;
            
            volumeValues.setValue("slider.position", vol / 100F + "");
            
            popup2 = UiHelper.showPopup("", -1,
                    UiHelper.loadWidget("volume_pop.xml", volumeValues), null, null,
                    "close", null, null);
            
            AppManager.refreshScreen();
            return false;
        }
        
        // These commands reuse volumeValues from volumecontrol so that the open volume popup's
        // slider follows the new level; they expect that popup to have been opened first.
        if ("lowervolume".equals(command)) {
            playback.volumeDown();
            
            int vol = playback.getVolume() ;
            
            volumeValues.setValue("slider.position", vol / 100F + "");
            
            return false;
        }
        
        if ("raisevolume".equals(command)) {
            playback.volumeUp();

            int vol = playback.getVolume() ;

            volumeValues.setValue("slider.position", vol / 100F + "");
            
            return false;
        }

        // Handles a ad display command
        if ("adclick".equals(command)) {
            AdInfo adInfo = playback.getAdInfo();
            
            // Without ad info the click is ignored. In MIDP, a true result from platformRequest
            // means the MIDlet must exit before the request is served, so the user is asked
            // through adclick_close; on a false result the click is reported at once.
            if(adInfo != null) {
                try {
                    boolean launchSuccess = ((MIDlet) MidletHolder.getInstance())
                            .platformRequest(adInfo.url);
                    
                    if(launchSuccess) {
                        UiHelper.alert(
                                UiHelper.getMessage("browser.ad.launch"),
                                PopupBox.YES | PopupBox.NO,
                                "adclick_close", "");

                        return false;
                    }

                    openAdClickUrl();
                }
                catch (ConnectionNotFoundException e) {
                    // Only a failed launch lands here, and the click is not reported in that case.
                    UiHelper.showMessage(UiHelper.getMessage("browser.launch.fail"));
                }
            }

            return false;
        }
        
        // Reports the ad click and exits
        if ("adclick_close".equals(command)) {
            // The click is reported, then the thread pauses three seconds before the MIDlet exits;
            // an interrupted sleep is ignored, so the exit still follows.
            openAdClickUrl();
            
            try {
                Thread.sleep(3000);
            }
            catch (Exception e) {}

            MidletHolder.getInstance().exit();

            return false;
        }
        
        return true;
    }

    /**
     * Opens the ad click URL on the tracking server
     */
    private void openAdClickUrl() {
        // Nothing is sent without ad info. Otherwise the URL starts from the base setting and the
        // encoded user id, then adds device, album, artist, title and ad id when present; album
        // and artist are left out when they equal the store's unknown placeholders. For user "u1",
        // title "Hi" and nothing else set, the tail is "?userId=u1&title=Hi&lyrics=false".
        AdInfo info = playback.getAdInfo();
        if (info == null)
            return;

        String url = AppManager.getSettings()
                .get("service.url.ad_click");
        String userId = AppManager.getUserId();
        
        url += "?userId=" + UrlEncoder.encode(userId);

        // Device ID
        String deviceId = AppManager.getSettings()
                .get("device.id");
        if (deviceId != null)
            url += "&device=" + deviceId;
        
        Track track = playback.getTrack();
        
        if (track != null) {
            if (track.album != null
                    && !track.album.equals(PlaylistStore.UNKNOWN_ALBUM))
                url += "&album=" + UrlEncoder.encode(track.album);

            if (track.artist != null
                    && !track.artist.equals(PlaylistStore.UNKNOWN_ARTIST))
                url += "&artist=" + UrlEncoder.encode(track.artist);

            if (track.title != null)
                url += "&title=" + UrlEncoder.encode(track.title);
        }
        
        if (info.adId != null)
            url += "&ad=" + UrlEncoder.encode(info.adId);

        // lyrics=true is sent only when lyrics are loaded with at least one line.
        Lyrics lyrics = playback.getLyrics();
        
        if (lyrics != null && lyrics.lines != null &&
                lyrics.lines.length > 0)
            url += "&lyrics=true";
        else
            url += "&lyrics=false";
        
        // Ad Click Tracking
        HttpRequest.get(url);
    }
    
    /**
     * Event handler for the YouTube search and translation language loading
     */
    public final void onEvent(TaskEvent event) {
        // Code 100 first closes popup2 and then branches on the task type; any other task type
        // falls through to break.
        switch (event.getCode()) {
            case 100:
                if(popup2 != null)
                    popup2.close();

                if(event.getTask() instanceof YoutubeSearchTask) {
                    YoutubeSearchTask task = (YoutubeSearchTask) event.getTask();
                    Vector videos = task.getResults();

                    // A null or empty result list gives a message instead of the results screen.
                    if (videos != null && videos.size() > 0)
                        AppManager.showScreen(new YoutubeScreen(task.getTrack(), videos));
                    else
                        UiHelper.showMessage(UiHelper.getMessage("youtube.noresults"));

                    AppManager.refreshScreen();
                    return;
                }

                if(event.getTask() instanceof LanguageListTask) {
                    LanguageListTask task = (LanguageListTask) event.getTask();
                    Language[] languages = task.getLanguages();

                    // Each language becomes an item under "languages" in the popup's model; an
                    // empty list shows the same unavailable message as a failed load.
                    if(languages != null && languages.length > 0) {
                        ParamMap vals = new ParamMap();

                        for(int i = 0; i < languages.length; i++)
                            vals.addItem("languages", languages[i]);

                        popup2 = UiHelper.showPopup("scroll", -1, UiHelper.loadWidget(
                                "language_selection_pop.xml", vals), null, null,
                                "cancel", null, null);

                        AppManager.refreshScreen();
                    }
                    else
                        UiHelper.showMessage(UiHelper.getMessage("comm.translation_unavail"));

                    AppManager.refreshScreen();
                    return;
                }
                break;
            // Code 200 is handed to AppManager for every task type.
            case 200:
                AppManager.handleTaskEvent(event);
                return;
            // Codes 300 and 400 produce a message only for the language task; for a YouTube search
            // nothing is done here.
            case 300:
            case 400:
                if(event.getTask() instanceof LanguageListTask) {
                    UiHelper.showMessage(UiHelper.getMessage("comm.translation_unavail"));
                    return;
                }
                break;
            // Code 700 closes popup2 whichever task sent it.
            case 700:
                if(popup2 != null)
                    popup2.close();
                break;
        }
    }
}

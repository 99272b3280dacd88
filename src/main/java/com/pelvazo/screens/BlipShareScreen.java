/*
 * Writes a social status about one track and posts it once for each enabled network. show fills
 * popupParams with the track's title, artist and album and binds it to blip_track.xml. showcustom
 * and hidecustom later switch custom.visible in that same map. On send, the status is built from
 * localized phrases plus the chosen mood, and a URL is built from the service base setting. An
 * HTTP POST then goes out for Facebook and for Twitter when each is enabled, followed by an alert.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import com.pelvazo.app.AppManager;
import com.pelvazo.media.Track;
import com.pelvazo.lyrics.Lyrics;
import appkit.j2me.base.http.HttpRequest;
import appkit.j2me.base.http.UrlEncoder;

public final class BlipShareScreen extends BaseScreen
{
    private Track track;
    /**
     * When it has a groupId other than -1, the request names the track by that id instead of by
     * title, artist and album.
     */
    private Lyrics group;
    /**
     * Kept after show so that the custom.visible changes reach the same map the view was loaded
     * with.
     */
    private ParamMap popupParams;
    
    public BlipShareScreen(Track track, Lyrics group)
    {
        this.track = track;
        this.group = group;
    }
            
    public void show() {
        popupParams = new ParamMap();
        popupParams.setValue("custom.visible", "false");
        popupParams.setValue("title", this.track.title);
        if (track.artist != null)
            popupParams.setValue("artist", this.track.artist);
        if (track.album != null) {
            popupParams.setValue("album", " on " + this.track.album);
        }
        view = AppManager.loadScreen("blip_track.xml", popupParams);
        view.display();
    }
    
    public boolean handleCommand(Object token, Object[] params) {
        
        if ("send".equals(token)) {
            
            String status = UiHelper.getMessage("listening.to") + track.title;
            if (track.artist != null) {
                status += " " + UiHelper.getMessage("by") + " " + track.artist;
            }
            if (track.album != null) {
                status += " " + UiHelper.getMessage("on") + " " + track.album;
            }
            
            // The first argument is the status-option widget: love, hate and custom each add a
            // suffix, any other value adds none, and null means nothing was chosen, so sending is
            // refused with a hint.
            String statusString = ((Widget)params[0]).getValue();
            if (statusString == null ) {
                UiHelper.showMessage(UiHelper.getMessage("blip.select_status_options"));
                return false;
            } else if ("love".equals(statusString)) {
                status += UiHelper.getMessage("blip.and_loving_it");
            } else if ("hate".equals(statusString)) {
                status += UiHelper.getMessage("blip.and_hating_it");
            } else if ("custom".equals(statusString)) {
                // For custom, the second argument is taken as the user's own text and added after
                // a space.
                status += " " + (String)params[1];
            }
            
            String urlBase = AppManager.getSettings().getString("service.url.social_status");
            // The whole status is URL-encoded as one query value; for a base B the URL begins
            // B?status= followed by the encoded text.
            String url = urlBase + "?status=" + UrlEncoder.encode(status);
            
            if (this.group != null && this.group.groupId != -1) {
                url += "&groupId=" + UrlEncoder.encode("" + group.groupId);
            } else {
                url += "&title=" + UrlEncoder.encode(this.track.title);
                url += "&artist=" + UrlEncoder.encode(this.track.artist);
                if (this.track.album != null) {
                    url += "&album=" + UrlEncoder.encode(this.track.album);
                }
            }
            
            // check the network types; the network's user and password go in the request body
            url += "&user=" + UrlEncoder.encode(AppManager.getUsername());
            // Each network gets its own copy of the URL with a network parameter, while its login
            // goes in the POST body rather than the query string; only Facebook also adds nuid.
            if (AppManager.getSettings().getBoolean("facebook.enabled")) {
                String facebookUrl = url + "&network=facebook";
                String facebookLogin = "nuser=" + UrlEncoder.encode(AppManager.getSettings().getString("facebook.username"));
                facebookLogin += "&npass=" + UrlEncoder.encode(AppManager.getSettings().getString("facebook.password"));
                facebookUrl += "&nuid=" + UrlEncoder.encode(AppManager.getSettings().getString("facebook.uid"));
                HttpRequest.post(facebookUrl, facebookLogin);
            }
            
            if (AppManager.getSettings().getBoolean("twitter.enabled")) {
                String twitterUrl = url + "&network=twitter";
                String twitterLogin = "nuser=" + UrlEncoder.encode(AppManager.getSettings().getString("twitter.username"));
                twitterLogin += "&npass=" + UrlEncoder.encode(AppManager.getSettings().getString("twitter.password"));
                HttpRequest.post(twitterUrl, twitterLogin);
            }
            
            // The alert comes after every enabled post has been issued and names back as its
            // command.
            UiHelper.alert(UiHelper.getMessage("blip.sent"), PopupBox.OK, "back", "");
            
            return false;
        } else if ("showcustom".equals(token)) {
            popupParams.setValue("custom.visible", "true");
            return false;
        } else if ("hidecustom".equals(token)) {
            popupParams.setValue("custom.visible", "false");
            return false;
        } else {
            // Any other token returns true, so this screen leaves it unhandled.
            return true;
        }
    }

}

package com.pelvazo.screens;

import b.a.a.a.bg;
import b.a.a.d.d;
import b.a.a.d.a.a_2;
import com.pelvazo.app.AppManager;
import com.pelvazo.library.Track;
import com.pelvazo.lyrics.Lyrics;
import a.a.a.g.c;

public final class BlipShareScreen extends BaseScreen
{
    private Track track;
    private Lyrics group;
    private a_2 popupParams;
    
    public BlipShareScreen(Track track, Lyrics group)
    {
        this.track = track;
        this.group = group;
    }
            
    public void show() {
        popupParams = new a_2();
        popupParams.a("custom.visible", "false");
        popupParams.a("title", this.track.title);
        if (track.artist != null)
            popupParams.a("artist", this.track.artist);
        if (track.album != null) {
            popupParams.a("album", " on " + this.track.album);
        }
        view = AppManager.loadScreen("blip_track.xml", popupParams);
        view.w();
    }
    
    public boolean handleCommand(Object token, Object[] params) {
        
        if ("send".equals(token)) {
            
            String status = d.e("listening.to") + track.title + " " + d.e("by") + " " + track.artist;
            if (track.album != null) {
                status += " " + d.e("on") + " " + track.album;
            }
            
            String statusString = ((bg)params[0]).t();
            if (statusString == null ) {
                d.a(d.e("blip.select_status_options"));
                return false;
            } else if ("love".equals(statusString)) {
                status += d.e("blip.and_loving_it");
            } else if ("hate".equals(statusString)) {
                status += d.e("blip.and_hating_it");
            } else if ("custom".equals(statusString)) {
                status += " " + (String)params[1];
            }
            
            String urlBase = AppManager.getSettings().getString("service.url.social_status");
            String url = urlBase + "?status=" + c.a(status);
            
            if (this.group != null && this.group.groupId != -1) {
                url += "&groupId=" + c.a("" + group.groupId);
            } else {
                url += "&title=" + c.a(this.track.title);
                url += "&artist=" + c.a(this.track.artist);
                if (this.track.album != null) {
                    url += "&album=" + c.a(this.track.album);
                }
            }
            
            // check the network types
            url += "&user=" + c.a(AppManager.getUsername());
            if (AppManager.getSettings().getBoolean("facebook.enabled")) {
                String facebookUrl = url + "&network=facebook";
                facebookUrl += "&nuser=" + c.a(AppManager.getSettings().getString("facebook.username"));
                facebookUrl += "&npass=" + c.a(AppManager.getSettings().getString("facebook.password"));
                facebookUrl += "&nuid=" + c.a(AppManager.getSettings().getString("facebook.uid"));
                a.a.a.g.a_2.a(facebookUrl);
            }
            
            if (AppManager.getSettings().getBoolean("twitter.enabled")) {
                String twitterUrl = url + "&network=twitter";
                twitterUrl += "&nuser=" + c.a(AppManager.getSettings().getString("twitter.username"));
                twitterUrl += "&npass=" + c.a(AppManager.getSettings().getString("twitter.password"));
                a.a.a.g.a_2.a(twitterUrl);
            }
            
            d.a(d.e("blip.sent"), 64, "back", "");
            
            return false;
        } else if ("showcustom".equals(token)) {
            popupParams.a("custom.visible", "true");
            return false;
        } else if ("hidecustom".equals(token)) {
            popupParams.a("custom.visible", "false");
            return false;
        } else {
            return true;
        }
    }

}

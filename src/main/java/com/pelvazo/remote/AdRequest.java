/*
 * Builds a signed request for an ad, downloads the reply and pull-parses it as XML. The request
 * names the track's artist and title, its album when one is known, the user, and the device id
 * when one is set. An "ad" start tag begins a new AdInfo, and later text, url, image and tracking
 * tags fill it in; tracking tags add up. An image URL leads to a second download, which is decoded
 * into an Image. adInfo is set only at the very end, so it stays null after a cancel, an empty
 * reply or a reply with no ad.
 */
package com.pelvazo.remote;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import org.xmlpull.v1.XmlPullParser;
import uikit.j2me.widgets.core.UiHelper;

import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;
import com.pelvazo.model.AdInfo;

/** Fetches an ad for a track from service.url.get_ad; no ad in the reply leaves getAdInfo null */
public final class AdRequest extends Task {
    private final Track track;
    private AdInfo adInfo;

    public AdRequest(Track track) {
        this.track = track;
    }

    /**
     * Cancellation is checked before anything is sent and again after the download, so a cancelled
     * task sends nothing or parses nothing.
     */
    public void execute(TaskRunner runner) throws WrappedException {
        super.execute(runner);
        if (cancelled)
            return;
        HttpRequest request = new HttpRequest(AppManager.getSettings().get("service.url.get_ad"));
        if (track != null) {
            request.addParam("artist", track.artist);
            request.addParam("title", track.title);
            // The store's unknown-album name is never sent as an album.
            if (track.album != null && !track.album.equals(PlaylistStore.UNKNOWN_ALBUM))
                request.addParam("album", track.album);
        }
        request.addParam("user", AppManager.getUser());
        String deviceId = AppManager.getSettings().get("device.id");
        if (deviceId != null)
            request.addParam("device", deviceId);
        // The request is signed with the API key and secret from the settings before the download.
        byte[] data = AppManager.httpClient().download(request.sign(AppManager.getSettings().get("api.key"),
                AppManager.getSettings().get("api.secret")), null);
        if (cancelled || data == null || data.length == 0)
            return;
        AdInfo ad = null;
        String imageUrl = null;
        try {
            XmlPullParser parser = AppManager.createParser(data);
            // Only start tags matter here; a second "ad" tag replaces the first, so only the last
            // ad in the reply is kept.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();
                if ("ad".equals(name)) {
                    ad = new AdInfo();
                    ad.adId = parser.getAttributeValue(null, "id");
                    ad.trackingUrls = new Vector();
                } else if ("text".equals(name))
                    ad.text = parser.nextText();
                else if ("url".equals(name))
                    ad.url = parser.nextText();
                else if ("image".equals(name))
                    imageUrl = parser.nextText();
                else if ("tracking".equals(name))
                    ad.trackingUrls.addElement(parser.nextText());
            }
        } catch (Exception e) {
            // Any parsing failure, including bad XML, becomes a WrappedException that carries the
            // localized ad-parsing message.
            throw new WrappedException(UiHelper.getMessage("error_ad_parsing"), e);
        }
        // A missing or empty image URL leaves the ad without an image.
        if (ad != null && imageUrl != null && imageUrl.length() > 0) {
            byte[] image = AppManager.httpClient().download(imageUrl, null);
            ad.image = Image.createImage(image, 0, image.length);
        }
        adInfo = ad;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }
}

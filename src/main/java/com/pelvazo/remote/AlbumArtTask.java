/*
 * Fetches album art for one track in two network steps. A signed request to the album-art service
 * returns XML, the mediumImageUrl in that XML is downloaded, and the image bytes are kept in
 * imageData and passed to AppManager.saveAlbumArt. The cancelled flag from Task is checked before
 * the request, after the XML arrives, on each parse step and before the image download, so a
 * cancelled task returns early with imageData left null. Network and permission failures on the
 * XML request, an empty reply and any parse error are raised as WrappedException; callers read the
 * result through getTrack and getImageData after execute.
 */
package com.pelvazo.remote;

import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;

import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import appkit.j2me.base.errors.NetworkException;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

/** Album Art Task
 */
public final class AlbumArtTask extends Task {
	/* INPUT */
	private Track track;	
	
	/* OUTPUT */
	private byte[] imageData;
	
	public AlbumArtTask(Track track) {
		this.track = track;
	}
	
	public void execute(TaskRunner runner) throws WrappedException {
		super.execute(runner);
		
		 if(cancelled) {
			return;
		}
		
		HttpRequest request = new HttpRequest(AppManager.getProperties().getProperty("service.url.get_albumart"));
        request.addParam("artist", track.artist);
        request.addParam("title", track.title);
		request.addParam("width", AppManager.getProperties().getProperty("albumart.width"));
		request.addParam("height", AppManager.getProperties().getProperty("albumart.height"));
        request.addParam("type", AppManager.getProperties().getProperty("albumart.type"));
        // The album is sent only when it is known; a track whose album is null or equals
        // PlaylistStore.UNKNOWN_ALBUM is looked up by artist and title alone.
        if (track.album != null && !track.album.equals(PlaylistStore.UNKNOWN_ALBUM)) { 
        	request.addParam("album", track.album);
        }
		request.addParam("user", AppManager.getUser());
    	String deviceId = AppManager.getProperties().getProperty("device.id");
		if (deviceId != null) {
			request.addParam("device", deviceId);
		}  
		  		
	    // The URL is built and signed here from the configured api.key and api.secret, so every
	    // parameter has to be added before this call to be part of the request.
	    String url = request.buildSignedUrl(AppManager.getProperties().getProperty("api.key"), AppManager.getProperties().getProperty("api.secret"));
		byte[] responseData = null; 
        try { 
            responseData = AppManager.httpClient().download(url, null);
        } catch (NetworkException ex) {
            throw new WrappedException(UiHelper.getString("network.outage"), ex);
        } catch (SecurityException ex) {
            throw new WrappedException(UiHelper.getString("network.permissions"));
        }
		
		if(responseData == null || responseData.length == 0) {
			throw new WrappedException("Failed to download album xml " + "for artist: " + track.artist + " album: " + track.album);
		}
		
		if (cancelled) { 
		    return; 
		}
		
		// now parse and get artwork url
		String imageUrl = null;
		try {
            XmlPullParser parser = AppManager.createParser(responseData);
            
            parsing:
            while(!cancelled) {
                switch(parser.next()) {
                case XmlPullParser.START_TAG:
                    // If the XML holds several mediumImageUrl tags, the last one wins, because
                    // each match overwrites imageUrl.
                    if("mediumImageUrl".equals(parser.getName())) {
                        String encodedUrl = parser.nextText();
                        imageUrl = AppManager.decodeEntities(encodedUrl, "&#38;");
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break parsing;
                }
            }
		} catch (Exception ex) {
            throw new WrappedException("error parsing album art xml.", ex);
		}
		
		// cancel before doing a potentially lengthy image download
		if (cancelled || imageUrl == null || imageUrl.length() == 0) {
		    return; 
		}
		
		// fetch the image from the url	
        imageData = AppManager.httpClient().download(imageUrl, null);
        
		// An empty image ends the task without saving, and getImageData then returns that empty or
		// null array.
		if(imageData == null || imageData.length == 0) {
		    return;
		}
		
        AppManager.saveAlbumArt(imageData, track.artist, track.album);
	}

	/** Returns original track. */
	public Track getTrack() {
		return track;
	}
	
	/** Returns image data */
	public byte[] getImageData() {
		return imageData;
	}
}

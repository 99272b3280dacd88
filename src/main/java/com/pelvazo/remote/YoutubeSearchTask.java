/*
 * Looks up videos related to a track. execute sends a signed request with the title and, when
 * known, the album and artist, then parses the XML reply into a Vector of YoutubeVideo objects
 * kept in results. An album or artist equal to the PlaylistStore unknown markers is left out of
 * the query. results stays null if the task is cancelled before or after the download. An empty
 * reply raises a WrappedException naming the track, and any parse error is wrapped with a
 * localized message.
 */
package com.pelvazo.remote;

import java.util.Vector;

import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import com.pelvazo.data.YoutubeVideo;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;

import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

/** Youtube Search Task
 * 
 * Searches Youtube videos for a track.
 */
public final class YoutubeSearchTask extends Task {
	/* INPUT */
	private Track track;
	
	/* OUTPUT */
	private Vector results;
	
	public YoutubeSearchTask(Track track) {
		this.track = track;
	}
	
	@Override
	public void execute(TaskRunner runner) throws WrappedException {
		super.execute(runner);
		
		 if(cancelled) {
			return;
		}
		
		HttpRequest request = new HttpRequest(AppManager.getProperties().getProperty("service.url.get_youtube_videos"));
        // The title is added unconditionally, while album and artist are filtered below.
        request.addParam("title", track.title);
        if (track.album != null && !track.album.equals(PlaylistStore.UNKNOWN_ALBUM)) {
        	request.addParam("album", track.album);
        }
        if (track.artist != null && !track.artist.equals(PlaylistStore.UNKNOWN_ARTIST)) {
        	request.addParam("artist", track.artist);
        }
						         
		request.addParam("user", AppManager.getUser());
				
    	String deviceId = AppManager.getProperties().getProperty("device.id");
		if (deviceId != null) {
			request.addParam("device", deviceId);
		}  		
		
	    String url = request.buildSignedUrl(AppManager.getProperties().getProperty("api.key"), AppManager.getProperties().getProperty("api.secret"));
	    
		byte[] responseData = AppManager.httpClient().download(url, null);
		
		if(responseData == null || responseData.length == 0) {
			StringBuffer buf = new StringBuffer();
			// The track is appended through its string form, so the error message shows which
			// lookup failed.
			buf.append(UiHelper.getString("error_youtubesearch_dl")).append(" : ").append(track);
			throw new WrappedException(buf.toString());
		}
		
		if (cancelled) { return; }
		
		results = parseVideos(responseData);
	}
	
	public Vector getResults() {
		return results;
	}
	
	public Track getTrack() {
		return track;
	}

	/* parses list of videos */
	private static Vector parseVideos(byte[] data) throws WrappedException {
		Vector videos = new Vector();
		YoutubeVideo video = null;
		
        try {
            XmlPullParser parser = AppManager.createParser(data);

            while(true) {
                switch(parser.next()) {
                case XmlPullParser.START_TAG:
                	// Each video element starts a new YoutubeVideo, and its end tag appends it;
                	// the child tags fill the current object's fields as plain strings, including
                	// seconds, which is never converted to a number here.
                	if("video".equals(parser.getName())) {
                		video = new YoutubeVideo();
                	} else if("title".equals(parser.getName())) {
                		// nextText reads the element's text and moves past its end tag, so each
                		// video field is read by a single START_TAG event.
                		video.title = parser.nextText();
                	} else if("description".equals(parser.getName())) {
                		video.description = parser.nextText();
                	} else if("seconds".equals(parser.getName())) {
                		video.seconds = parser.nextText();
                	} else if("thumbnail".equals(parser.getName())) {
                		video.thumbnail = parser.nextText();
                	} else if("url_high".equals(parser.getName())) {
                		video.urlHigh = parser.nextText();
                	} else if("url_low".equals(parser.getName())) {
                		video.urlLow = parser.nextText();
                	}
                	break;

                case XmlPullParser.END_TAG:
                	if("video".equals(parser.getName())) {
                		videos.addElement(video);
                	}
                	break;

                case XmlPullParser.END_DOCUMENT:
                	// Videos are returned in document order; a reply with no video elements yields
                	// an empty Vector rather than null.
                	return videos;
                }
            }
        } catch(Exception e) {
        	throw new WrappedException(UiHelper.getString("error_youtubesearch_parsing"), e);
        }
	}
}

/*
 * Downloads the shout-wall messages posted for one song and returns them as ResultRecord entries.
 * execute sends a signed request with type song and any non-null artist, title and album of the
 * track, then hands a non-empty reply to parseMessages unless cancelled. parseMessages keeps only
 * messages that carry non-blank text and fills a missing handle with Anonymous, so every returned
 * record has both message_text and handle keys. Network outages, missing permissions, an empty
 * reply and parse errors all surface as WrappedException with localized messages.
 */
package com.pelvazo.remote;

import java.util.Hashtable;
import java.util.Vector;

import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import com.pelvazo.media.Track;

import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import appkit.j2me.base.errors.NetworkException;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

/** Shout Wall Task
 */
public final class ShoutwallTask extends Task {
	/* INPUT */
	private Track track;
	
	/* OUTPUT */
	private ResultRecord[] songs;

	public ShoutwallTask(Track track) {
		super();
		this.track = track;
	}
	
	public void execute(TaskRunner runner) throws WrappedException {
		super.execute(runner);

        if(cancelled) {
            return;
        }
		
		HttpRequest request = new HttpRequest(AppManager.getProperties().getProperty("service.url.shoutwall_list"));
        request.addParam("type", "song");

        if (track.artist != null) {
        	request.addParam("artist", track.artist);
        }
        
        if (track.title != null) {
        	// The track title travels under the parameter name song, not title.
        	request.addParam("song", track.title);
        }
        
        // Only a null album is skipped here; any other album value, whatever it holds, is sent as
        // is.
        if (track.album != null) {
        	request.addParam("album", track.album);
        }
         
		request.addParam("user", AppManager.getUser());
				
    	String deviceId = AppManager.getProperties().getProperty("device.id");
		if (deviceId != null) {
			request.addParam("device", deviceId);
		}  		
		
	    String url = request.buildSignedUrl(AppManager.getProperties().getProperty("api.key"), AppManager.getProperties().getProperty("api.secret"));
        byte[] responseData = null;
	    
		try {
			responseData = AppManager.httpClient().download(url, null);
		} catch (NetworkException ex) {
			throw new WrappedException(UiHelper.getString("network.outage"), ex);
		} catch (SecurityException ex) {
			throw new WrappedException(UiHelper.getString("network.permissions"), ex);
        }
		
		if(responseData == null || responseData.length == 0) {
			throw new WrappedException(UiHelper.getString("error_shoutwall_dl"));
		}
		
		// Cancelling after the download returns without parsing and leaves songs null.
		if (cancelled) { return; }
		
		songs = parseMessages(responseData);
	}

	/** Returns shout wall messages. */
	public ResultRecord[] getSongs() {
		return songs;
	}

	/* ShoutWallMessage is represented by a map of key-value pairs */
	private static ResultRecord[] parseMessages(byte[] data) throws WrappedException {
		Vector messages = new Vector();
		// Holds the record being built; it is null between messages, so text or handle tags
		// outside a message element are skipped by the null check below.
		Hashtable message = null;

        try {
            XmlPullParser parser = AppManager.createParser(data);

            while(true) {
                switch(parser.next()) {
                case XmlPullParser.START_TAG:
                	if(TAG_MESSAGE.equals(parser.getName())) {
                		message = new ResultRecord();
                	} else if(TAG_TEXT.equals(parser.getName()) || 
                			TAG_HANDLE.equals(parser.getName())) {
                		if(message != null) {
		                	String value = parser.nextText();
		                	// Blank or whitespace-only values are not stored, so a message whose
		                	// text is only spaces has no message_text key and is dropped at its
		                	// end tag.
		                	if (value != null && value.trim().length() > 0) {
		                		message.put(parser.getName(), value);
		                	}
                		}
                	}
                	break;

                case XmlPullParser.END_TAG:
                	if(TAG_MESSAGE.equals(parser.getName())) {
                		// Example: a message with a handle but no usable text is discarded, while
                		// one with text but no handle is kept with handle set to Anonymous.
                		if (message.get(TAG_TEXT) != null) {
                			if (message.get(TAG_HANDLE) == null) {
                				message.put(TAG_HANDLE, "Anonymous");
                			}
	                		messages.addElement(message);
                		}
                		message = null;
                	}
                	break;

                case XmlPullParser.END_DOCUMENT:
                	// Messages come back in document order, because each is appended when its end
                	// tag is reached.
                	ResultRecord[] messageArry = new ResultRecord[messages.size()];
                	messages.copyInto(messageArry);
                    return messageArry;
                }
            }
        } catch(Exception e) {
            throw new WrappedException(UiHelper.getString("error_shoutwall_parsing"), e);
        }
	}
	
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_TEXT = "message_text";
	private static final String TAG_HANDLE = "handle";
}

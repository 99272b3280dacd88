/*
 * Runs a song or album search against the configured search service and turns the XML reply into
 * an array of ResultRecord entries kept in songs. execute builds the request from the type code
 * and whichever of artist, album and title are non-null. It then signs the request with the API
 * key and secret, downloads the reply, and passes the bytes to parseResults unless the task was
 * cancelled in the meantime. The search inputs stay readable through the getters, so a caller can
 * tell which query a result belongs to. An empty reply or a parse error is raised as
 * WrappedException with a localized message.
 */
package com.pelvazo.remote;

import java.util.Vector;

import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;

import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

/** Muze Search Task
 */
public final class MuzeSearchTask extends Task {
	/* INPUT */
	private int type;
	private String artist;
	private String album;
	private String title;
	
	/* OUTPUT */
	private ResultRecord[] songs;
	
	public MuzeSearchTask(int type, String artist, String album, String title) { 
		super();
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.title = title;
	}
	
	public void execute(TaskRunner runner) throws WrappedException {
		super.execute(runner);

        if(cancelled) {
            return;
        }
		
		HttpRequest request = new HttpRequest(AppManager.getProperties().getProperty("service.url.search_songs_albums"));
        // Results always start at offset 0, and the page size comes from the configured limit, so
        // only the first page of matches is fetched.
        request.addParam("start", "0");
        request.addParam("limit", AppManager.getProperties().getProperty("service.url.search_songs_albums.limit"));
		// type 1 is an album search
		if (type == 1) {
			request.addParam("type", "album");
		} else { 
			// Any type other than 1, including 0 or a negative value, falls through to a songs
			// search.
			request.addParam("type", "songs");
		}
		request.addParam("user", AppManager.getUser());
    	String deviceId = AppManager.getProperties().getProperty("device.id");
		if (deviceId != null) {
			request.addParam("device", deviceId);
		}    	
		// Null filters are left out of the query rather than sent empty; for example, an
		// artist-only search sends start, limit, type, user, the optional device and artist.
		if (artist != null) {
        	request.addParam("artist", artist);
        }
        if (album != null) {
        	request.addParam("album", album);
        }
        if (title != null) {
        	request.addParam("title", title);
        }        
        
	    String url = request.buildSignedUrl(AppManager.getProperties().getProperty("api.key"), AppManager.getProperties().getProperty("api.secret"));
	    
		byte[] responseData = AppManager.httpClient().download(url, null);
		
		if(responseData == null || responseData.length == 0) {
			throw new WrappedException(UiHelper.getString("error_muze_search"));
		}
		
		// A cancel during the download discards the reply and leaves songs null.
		if (cancelled) { return; }
		
		songs = parseResults(responseData);
	}

        /** 
         * Returns the results of the search. Each result is a hashtable
         * that may contain album, artist, and title.
         */
	public ResultRecord[] getSongs() {
		return songs;
	}
	
	/** Type is 1 for an album search, otherwise a song search */
	public int getType() { return type; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getTitle() { return title; }
	
	/**
	 * Each result or track element starts a new record and its end tag appends that record, so the
	 * artist, album and title elements inside it fill the current record; the same record shape
	 * serves both album and song replies.
	 */
	private ResultRecord[] parseResults(byte[] data) throws WrappedException {
		Vector songs = new Vector();
		ResultRecord r = null;
		
        try {
            XmlPullParser parser = AppManager.createParser(data);
            while(true) {
                switch(parser.next()) {
                case XmlPullParser.START_TAG:
                	if("result".equals(parser.getName()) || "track".equals(parser.getName())) {
                		r = new ResultRecord();
                	} else if("artist".equals(parser.getName()) || "album".equals(parser.getName())
                			|| "title".equals(parser.getName())) {
                		// nextText moves the parser onto the field's own end tag, so the END_TAG
                		// branch below only ever acts on result and track closings.
                		r.put(parser.getName(), parser.nextText());
                	}
                	break;
                case XmlPullParser.END_TAG:
                	if("result".equals(parser.getName()) || "track".equals(parser.getName())) {
                		songs.addElement(r);
                		r = null;
                	} 
                	break;
                case XmlPullParser.END_DOCUMENT:
                	ResultRecord[] songsAry = new ResultRecord[songs.size()];
                	songs.copyInto(songsAry);
                    return songsAry;
                }
            }
        } catch(Exception e) {
        	throw new WrappedException(UiHelper.getString("error_muze_parsing"), e);
        } 
	}
}

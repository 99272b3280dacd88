package com.pelvazo.remote;

import java.util.Vector;

import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;

import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import appkit.j2me.base.errors.NetworkException;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.StringUtil;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

/** Lyrics Download Task
 */
public final class LyricsTask extends Task {
	/* INPUT */
	private Track track;
	
	private String lang;
	
	/* OUTPUT */
	private Lyrics lyrics;
	
	private byte[] rawData;
	
	public LyricsTask(Track track) {
		this.track = track;
	}
	
	public LyricsTask(Track track, String lang) {
		this(track);
		this.lang = lang;
	}
	
	public void execute(TaskRunner runner) throws WrappedException {
		super.execute(runner);
		
        if(cancelled) {
            return;
        }
		
		HttpRequest request = new HttpRequest(AppManager.getProperties().getProperty("service.url.get_lyrics"));
        request.addParam("artist", track.artist);
        request.addParam("title", track.title);
        if (track.album != null && !track.album.equals(PlaylistStore.UNKNOWN_ALBUM)) {
        	request.addParam("album", track.album);
        }
        if (lang != null) {
        	request.addParam("lang", lang);
        }
		request.addParam("user", AppManager.getUser());
    	String deviceId = AppManager.getProperties().getProperty("device.id");
		if (deviceId != null) {
			request.addParam("device", deviceId);
		}    
		// always request lyrics with the profanity flag set
		request.addParam("profanity", "1");
				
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
			StringBuffer buf = new StringBuffer();
			buf.append(UiHelper.getString("error_lyrics_for_track")).append(" : ").append(track);
			throw new WrappedException(buf.toString());
		}
		
		if (cancelled) { return; }
		
		lyrics = parseLyrics(responseData);
		// Raw data is kept only after a successful parse; a cancelled or failing run leaves it
		// null.
		rawData = responseData;
	}
	
	public Track getTrack() {
		return track;
	}
	
	public Lyrics getLyrics() {
		return lyrics;
	}
	
	/** If available, gets raw data for lyrics */
	public byte[] getRawData() {
		return rawData;
	}
	
	public String getLang() {
		return lang;
	}

	/* parses a lyrics xml document and returns a lyrics struct */
	public static Lyrics parseLyrics(byte[] data) throws WrappedException {
		Lyrics lyrics = new Lyrics();
		Vector lines = new Vector();
        try {
            XmlPullParser parser = AppManager.createParser(data);
			String s;
            parsing:
            while(true) {
                switch(parser.next()) {
                case XmlPullParser.START_TAG:
                	if(TAG_VERSION.equals(parser.getName())) {
                		// A number that will not parse leaves the field at its default instead of
                		// failing the document.
                		if ((s = parser.nextText()) != null) {
	                		try {
	                			lyrics.version = Integer.parseInt(s);
	                		} catch (NumberFormatException e) {
	                		}
                		}
                	} else if(TAG_LYRICS_LOCKED.equals(parser.getName())) {
                		if ((s = parser.nextText()) != null) {
	                		try {
	                			lyrics.lockState = Integer.parseInt(s);
	                		} catch (NumberFormatException e) {
	                		}
                		}
                	} else if(TAG_LYRICS_BLOCKED.equals(parser.getName())) {
                		if ((s = parser.nextText()) != null) {
	                		try {
	                			lyrics.status = Integer.parseInt(s);
	                		} catch (NumberFormatException e) {
	                		}
                		}
                	} else if (TAG_LYRICS_GROUPID.equals(parser.getName())) {
                		s = parser.nextText();
                		if (s != null && s.length() > 0) { 
                			// Unlike the other numeric tags, a bad groupId throws and fails the
                			// whole parse.
                			lyrics.groupId = Integer.parseInt(s);
                		}
                	} else if(TAG_LANG.equals(parser.getName())) {
                		// string
                		parser.nextText();
                	} else if(TAG_LINE.equals(parser.getName())) {
                		String timeStamp = parser.getAttributeValue(null, "timing");
                		String origLine = parser.getAttributeValue(null, "origText");
                		String line = parser.nextText();

                		// Lines without timing get -1, which marks them as untimed.
                		if(timeStamp == null || timeStamp.length() == 0) {
                			timeStamp = "-1";
                		} else { 
                			timeStamp = parseTimestamp(timeStamp);
                		}
                		// in the case of Hebrew and Arabic, words are reversed so that when
                		// rendered, they will end up in the correct order.
                		line = reverseRtlWords(line);
                		// Each entry contains 3 values: timestamp, lyrics line, and original line
                		lines.addElement(new Object[] {new Long(Long.parseLong(timeStamp)), line, origLine});
                	}
                	break;
                case XmlPullParser.END_DOCUMENT:
                	break parsing;
                }
            }
        } catch(Exception ex) {
            throw new WrappedException(UiHelper.getString("error_lyrics_parsing"), ex);
        }
        
        // The lines array is built only after the parse loop ends.
        Object[][] linesAry = new Object[lines.size()][];
        lines.copyInto(linesAry);
        lyrics.lines = linesAry;
        return lyrics;
	}
	
	/** Time stamps are encoded in a custom format */
	private static String parseTimestamp(String encoded) {
		// The string is reversed, then its last character becomes both the split length n and the
		// divisor. Example: "3...". A 0 there divides by zero, caught, giving "0"; substring
		// errors are not caught.
		String str = new StringBuffer(encoded).reverse().toString();		
		
		// the last digit is both the split position and the divisor
		int nextDigits = Integer.parseInt(str.substring(str.length()-1, str.length()));
		str = str.substring(0, str.length()-1);
		
		String head = str.substring(0, nextDigits);
		// The n characters after the head are skipped; only the head and the reversed remainder
		// form the number.
		String tail = str.substring(nextDigits+nextDigits, str.length());
		
		// join the head with the reversed tail
		str = head + new StringBuffer(tail).reverse().toString();
		
		try {
    		// Example: with n=2 and a joined string "2000", the timestamp is 1000.
    		int ts = Integer.parseInt(str) / nextDigits;
    		return "" + ts;
		} catch(Exception e) {
			return "0";
		}
	}
	
	/** 
	 * Reverses the word order of lines that start with Hebrew or Arabic letters.
	 * Lines shorter than 3 characters are always treated as right-to-left.
	 * 
	 * @param line lyrics line
	 * @return the line with reversed word order, or the line itself
	 */
	public static String reverseRtlWords(String line) {
    	// Null or empty lines are returned unchanged.
    	if (line == null || line.length() == 0) { return line; }
    	// Scan the first 3 letters to know direction
    	char c = line.charAt(0);
    	// A missing second or third character becomes '\0', which fails the non-RTL test, so lines
    	// under 3 characters are always reversed.
    	char c2 = line.length() > 1 ? line.charAt(1) : '\0';
    	char c3 = line.length() > 2 ? line.charAt(2) : '\0';
    	// Hebrew range is \u0590-\u05ff
    	if ((c < 0x0590 || c > 0x05ff) && 
    		(c2 != 0 && (c2 < 0x0590 || c2 > 0x05ff)) && 
    		(c3 != 0 && (c3 < 0x0590 || c3 > 0x05ff)) ) {
    		// now check Arabic \u0600-\u06ff
        	if ((c < 0x0600 || c > 0x06ff) && 
           		(c2 != 0 && (c2 < 0x0600 || c2 > 0x06ff)) && 
           		(c3 != 0 && (c3 < 0x0600 || c3 > 0x06ff)) ) {
        		// Not a right-to-left language that we need to reverse
        		return line;
        	}
    	}
    	// Splits by spaces and reverses lyrics. fixes Hebrew and Arabic rendering
    	String[] chunks = StringUtil.split(line, ' ');
    	StringBuffer buf = new StringBuffer();
    	// Words are joined in reverse order. Runs of spaces collapse only as far as split yields
    	// empty chunks, and the trailing space is trimmed.
    	for (int i = chunks.length-1; i >= 0; i--) {
    		String aChunk = chunks[i];
    		buf.append(aChunk).append(" ");
    	}
    	return buf.toString().trim();   		
	}
	
	private static final String TAG_VERSION = "version";
	private static final String TAG_LYRICS_BLOCKED = "lyricsBlocked";
	private static final String TAG_LYRICS_LOCKED = "lyricsLocked";
	private static final String TAG_LYRICS_GROUPID = "groupId";
	private static final String TAG_LANG = "language";
	private static final String TAG_LINE = "line";
}

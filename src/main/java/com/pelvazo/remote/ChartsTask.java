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

/** Charts Download Task
 */
public final class ChartsTask extends Task {
	/* INPUT */
	private String type;
	private int days;
	private String country;
	private String state;
	
	/* OUTPUT */
	private ResultRecord[] charts;
	
	/** Downloads the charts data for the given days, country and state (null for no region).
	 * @param type chart type, e.g. songs
	 */
	public ChartsTask(String type, int days, String country, String state) {
		this.type = type;
		this.days = days;
		this.country = country;
		this.state = state;
	}

	/* Chart is represented as an array of maps. Each map as key-value pairs: rank, title, artist */
	public void execute(TaskRunner runner) throws WrappedException {
		super.execute(runner);

        if(cancelled) {
            return;
        }
		
		HttpRequest request = new HttpRequest(AppManager.getProperties().getProperty("service.url.music_charts"));
        request.addParam("type", type);
        // Days is sent as a decimal string, for example "30".
        request.addParam("days", days + "");
        if (country != null) { 
        	request.addParam("country", country);
        }
        if (state != null) { 
        	request.addParam("state", state);
        }
		request.addParam("user", AppManager.getUser());
    	String deviceId = AppManager.getProperties().getProperty("device.id");
		if (deviceId != null) {
			request.addParam("device", deviceId);
		}  	
				
	    String url = request.buildSignedUrl(AppManager.getProperties().getProperty("api.key"), AppManager.getProperties().getProperty("api.secret"));
		byte[] responseData = AppManager.httpClient().download(url, null);
		
		if(responseData == null || responseData.length == 0) {
			throw new WrappedException(UiHelper.getString("error_dl_charts"));
		}
		
		if (cancelled) { return; }
		
		// The type is passed along because it decides how artist tags are nested.
		charts = parseCharts(responseData, type);
	}
	
	/* @return Returns the downloaded charts entries. */
	public ResultRecord[] getCharts() {
		return charts;
	}

	/* parses a charts xml document and returns its entries */
	private static ResultRecord[] parseCharts(byte[] data, String type) throws WrappedException {
		Vector chartsVect = new Vector();
        
        try {
            XmlPullParser parser = AppManager.createParser(data);
            ResultRecord item = null;
            // artist tags inside a song entry are one level deeper than top-level artist entries
            int artistDepth = type.equals("songs") ? 1 : 0;

            while(true) {
                switch(parser.next()) {
                case XmlPullParser.START_TAG:
                	if(TAG_SONG.equals(parser.getName())) {
                		item = new ResultRecord();
                	} else if(TAG_ARTIST.equals(parser.getName())) {
                		// The depth is rolled back right away for a nested field, because the
                		// matching end tag lowers it again.
                		if (++artistDepth < 2) {
                			// a top-level artist entry starts
                			item = new ResultRecord();
                		} else {
                			item.put(parser.getName(), parser.nextText());
                			artistDepth--;
                		}
                	} else if(TAG_RANK.equals(parser.getName()) || TAG_TITLE.equals(parser.getName())) {
                		String value = parser.nextText();
                		item.put(parser.getName(), value);
                	}
                	break;

                case XmlPullParser.END_TAG:
                	if(TAG_ARTIST.equals(parser.getName())) {
                		// Only an artist closing at depth 1, meaning a top-level entry, is added.
                		// Each artist end tag lowers the depth, so it returns to its starting
                		// value.
                		if (artistDepth < 2) {
                			// this means we just read an artist independent of a song
                			chartsVect.addElement(item);
                			item = null;
                		}
                		artistDepth--;
                	}
                	if(TAG_SONG.equals(parser.getName())) {
                		// Song entries are added on their own end tag whatever the type.
                		chartsVect.addElement(item);
                		item = null;
                	}
                	break;

                case XmlPullParser.END_DOCUMENT:
                	ResultRecord[] chartsArry = new ResultRecord[chartsVect.size()];
                	chartsVect.copyInto(chartsArry);
                    return chartsArry;
                }
            }
        } catch(Exception e) {
            throw new WrappedException(UiHelper.getString("error_charts_parsing"), e);
        }
	}
	
	private static final String TAG_SONG = "song";
	private static final String TAG_RANK = "rank";
	private static final String TAG_TITLE = "title";
	private static final String TAG_ARTIST = "artist";
}

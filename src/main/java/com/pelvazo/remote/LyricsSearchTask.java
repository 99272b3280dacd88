/*
 * Searches lyrics for a query. execute sends the query, a result limit from settings, an optional
 * language, and the user and device parameters as one signed request. It maps network and
 * permission failures to localized errors and parses the reply. Only result elements carrying
 * non-blank artist, title and full_line values become ResultRecords, which getResults returns in
 * document order. The one-argument constructor sends no lang parameter.
 */
package com.pelvazo.remote;

import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.errors.NetworkException;
import appkit.j2me.base.errors.WrappedException;
import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import java.util.Vector;

public final class LyricsSearchTask extends Task {
    private String query;
    private String language;
    private ResultRecord[] results;

    public LyricsSearchTask( String query, String language ) {
        this.query = query;
        this.language = language;
    }

    public LyricsSearchTask( String query ) {
        this( query, null );
    }

    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        if ( cancelled )
            return;

        HttpRequest httpRequest = new HttpRequest( AppManager.settings().get( "service.url.search_lyrics" ) );
        httpRequest.addParam( "q", query );
        // The limit is read from settings on each run and sent as the stored string.
        httpRequest.addParam( "limit", AppManager.settings().get( "service.url.search_lyrics.limit" ) );
        if ( language != null )
            httpRequest.addParam( "lang", language );

        httpRequest.addParam( "user", AppManager.user() );
        String deviceId = AppManager.settings().get( "device.id" );
        if ( deviceId != null )
            httpRequest.addParam( "device", deviceId );

        String url = httpRequest.sign( AppManager.settings().get( "api.key" ),
                AppManager.settings().get( "api.secret" ) );

        byte[] data = null;
        // NetworkException and SecurityException are the two download failures given their own
        // localized messages, each keeping the cause.
        try {
            data = AppManager.httpClient().download( url, null );
        } catch ( NetworkException e ) {
            throw new WrappedException( UiHelper.localize( "network.outage" ), e );
        } catch ( SecurityException se ) {
            throw new WrappedException( UiHelper.localize( "network.permissions" ), se );
        }

        if ( data == null || data.length == 0 ) {
            // The query is appended to the localized message, so a search for "hello" ends the
            // message with " : hello".
            throw new WrappedException( new StringBuffer().append(
                    UiHelper.localize( "error_lyrics_search_dl" ) ).append( " : " ).append( query ).toString() );
        } else {
            // A cancel during the download drops the reply, and results stays null.
            if ( cancelled )
                return;

            results = parseResults( data );
        }
    }

    public final ResultRecord[] getResults() {
        return results;
    }

    /********************************************************************************************************************
     * 
     * Parse the results from each result node
     * 
     *******************************************************************************************************************/

    private static ResultRecord[] parseResults( byte[] data ) throws WrappedException {
        Vector vector = new Vector();
        String nameString;

        try {
            XmlPullParser xmlReader = AppManager.createParser( data );
            ResultRecord fields = null;

            int event;
            while ( ( event = xmlReader.next() ) != XmlPullParser.END_DOCUMENT ) {
                switch ( event ) {
                case XmlPullParser.START_TAG:
                    nameString = xmlReader.getName();

                    // A result start tag begins a new record that the following field tags fill.
                    if ( "result".equals( nameString ) )
                        fields = new ResultRecord();
                    else if ( "artist".equals( nameString ) || "title".equals( nameString )
                            || "full_line".equals( nameString ) ) {
                        // nextText moves the parser to the matching end tag, whose getName is the
                        // same element name used as the key below.
                        String textString = xmlReader.nextText();
                        // Blank text is not stored, so a field holding only spaces counts as
                        // missing at the result end tag.
                        if ( textString != null && textString.trim().length() > 0 ) {
                            fields.put( xmlReader.getName(), textString );
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    nameString = xmlReader.getName();
                    if ( "result".equals( nameString ) ) {
                        // A record is kept only when all three fields are present; one whose
                        // full_line was blank is dropped rather than returned partly filled.
                        if ( fields.get( "artist" ) != null && fields.get( "title" ) != null
                                && fields.get( "full_line" ) != null ) {
                            vector.addElement( fields );
                        }
                    }
                    break;
                }
            }
        } catch ( Exception e ) {
            // Any parser failure, including a field tag outside a result that meets a null record,
            // is wrapped with a localized message and the cause.
            throw new WrappedException( UiHelper.localize( "error_lyrics_search_parsing" ), e );
        }

        // When no results qualify, the returned array is empty.
        ResultRecord[] fields = new ResultRecord[vector.size()];
        vector.copyInto( fields );
        return fields;
    }
}

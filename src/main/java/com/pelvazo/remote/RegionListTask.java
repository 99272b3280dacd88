/*
 * Fetches regions for the country code US. execute signs a request to the configured region list
 * URL carrying that code, the user and the device when set, downloads it, and parses each region
 * element into a ResultRecord of code and name. getRegions returns the array after execute, or
 * null if the task was cancelled before parsing.
 */
package com.pelvazo.remote;

import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.errors.WrappedException;
import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import java.util.Vector;

public final class RegionListTask extends Task {
    private ResultRecord[] regions;

    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        if ( cancelled )
            return;

        HttpRequest httpRequest = new HttpRequest( AppManager.settings().get( "service.url.region_list" ) );

        // The country code is fixed, so every run requests the regions of that one country.
        httpRequest.addParam( "countryCode", "US" );

        httpRequest.addParam( "user", AppManager.user() );
        String deviceId = AppManager.settings().get( "device.id" );

        if ( deviceId != null ) {
            httpRequest.addParam( "device", deviceId );
        }

        // Signing comes after all parameters are added, and the returned string is the URL
        // fetched.
        String url = httpRequest.sign( AppManager.settings().get( "api.key" ),
                AppManager.settings().get( "api.secret" ) );

        byte[] data = AppManager.httpClient().download( url, null );

        // An absent or empty body is reported with a localized download error.
        if ( data == null || data.length == 0 ) {
            throw new WrappedException( UiHelper.localize( "error_statelist_dl" ) );
        } else {
            // A cancel during the download skips parsing, leaving regions null.
            if ( cancelled )
                return;

            this.regions = parseRegions( data );
        }
    }

    public final ResultRecord[] getRegions() {
        return regions;
    }

    /********************************************************************************************************************
     * 
     * Parse the regions
     * 
     *******************************************************************************************************************/

    private static ResultRecord[] parseRegions( byte[] data ) throws WrappedException {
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

                    // A region start tag opens a record; code and name text is stored under the
                    // tag name. Such a tag outside a region throws on the null record and becomes
                    // the parsing error.
                    if ( "region".equals( nameString ) )
                        fields = new ResultRecord();
                    else if ( "code".equals( nameString ) || "name".equals( nameString ) ) {
                        fields.put( xmlReader.getName(), xmlReader.nextText() );
                    }
                    break;
                case XmlPullParser.END_TAG:
                    nameString = xmlReader.getName();
                    // The record is added when its region closes, and fields is cleared so the
                    // next region starts fresh.
                    if ( "region".equals( nameString ) ) {
                        vector.addElement( fields );
                        fields = null;
                    }
                    break;
                }
            }
        } catch ( Exception e ) {
            // Any failure while parsing is rethrown with a localized message and the cause.
            throw new WrappedException( UiHelper.localize( "error_statelist_parsing" ), e );
        }

        // With no region elements, an empty array is returned.
        ResultRecord[] fields = new ResultRecord[vector.size()];
        vector.copyInto( fields );
        return fields;
    }
}

package com.pelvazo.remote;

import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.errors.WrappedException;
import uikit.j2me.widgets.core.UiHelper;
import ext.xml.parser.XmlParser;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import java.util.Vector;

/******************************************************************************
 * 
 * Task that gets the country list from the service.
 * 
 *****************************************************************************/

public final class CountryListTask extends Task {
    private ResultRecord[] countries;

    public CountryListTask() {
    }

    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        if ( cancelled )
            return;

        HttpRequest httpRequest = new HttpRequest( AppManager.settings().get( "service.url.country_list" ) );

        httpRequest.addParam( "user", AppManager.user() );
        String deviceId = AppManager.settings().get( "device.id" );

        if ( deviceId != null ) {
            httpRequest.addParam( "device", deviceId );
        }

        String url = httpRequest.sign( AppManager.settings().get( "api.key" ),
                AppManager.settings().get( "api.secret" ) );

        byte[] data = AppManager.httpClient().download( url, null );

        if ( data == null || data.length == 0 ) {
            throw new WrappedException( UiHelper.localize( "error_country_list_xml" ) );
        } else {
            if ( cancelled )
                return;
            // Parse the XML
            this.countries = parseCountries( data );
        }
    }

    public final ResultRecord[] getCountries() {
        return countries;
    }

    /********************************************************************************************************************
     * 
     * Parse the countries
     * 
     *******************************************************************************************************************/

    private static ResultRecord[] parseCountries( byte[] data ) throws WrappedException {
        Vector vector = new Vector();
        String nameString;
        try {
            XmlParser xmlReader = AppManager.parser( data );
            ResultRecord fields = null;

            // parser events: 1 = end of document, 2 = start tag, 3 = end tag
            int event;
            while ( ( event = xmlReader.next() ) != 1 ) {
                switch ( event ) {
                case 2:
                    nameString = xmlReader.name();

                    if ( "country".equals( nameString ) )
                        fields = new ResultRecord();
                    else if ( "code".equals( nameString ) || "name".equals( nameString ) ) {
                        fields.put( xmlReader.name(), xmlReader.text() );
                    }
                    break;
                case 3:
                    nameString = xmlReader.name();
                    if ( "country".equals( nameString ) ) {
                        vector.addElement( fields );
                        fields = null;
                    }
                    break;
                }
            }
        } catch ( Exception e ) {
            throw new WrappedException( UiHelper.localize( "error_country_list_parsing" ),
                    e );
        }

        ResultRecord[] fields = new ResultRecord[vector.size()];
        vector.copyInto( fields );
        return fields;
    }

}

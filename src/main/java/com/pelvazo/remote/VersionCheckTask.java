/*
 * Asks the version check service about this build. execute sends the device id when set, the
 * MIDlet-Version application property and a platform name as a signed request. It downloads the
 * XML and fills a VersionInfo from the status, mandatory and upgrade_url elements. getVersionInfo
 * returns it after execute, or null when the task was cancelled before parsing or no result
 * element appeared.
 */
package com.pelvazo.remote;

import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.midlet.MidletHolder;
import appkit.j2me.base.errors.WrappedException;
import org.xmlpull.v1.XmlPullParser;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import com.pelvazo.model.VersionInfo;
import javax.microedition.midlet.MIDlet;

/******************************************************************************
 * 
 * This task will go out and query the version checker. Its results are the
 * VersionInfo object if everything was fine or an exception thrown if it wasn't
 * 
 *****************************************************************************/

public final class VersionCheckTask extends Task {
    private VersionInfo versionInfo;

    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        if ( cancelled )
            return;

        HttpRequest httpRequest = new HttpRequest( AppManager.settings().get( "service.url.version_check" ) );
        String deviceId = AppManager.settings().get( "device.id" );

        if ( deviceId != null ) {
            httpRequest.addParam( "device", deviceId );
        }

        // The version comes from the running MIDlet's application properties.
        httpRequest.addParam( "ver", ( (MIDlet) MidletHolder.instance() ).getAppProperty( "MIDlet-Version" ) );
        String platform = AppManager.settings().get( "device.platform" );
        // A missing device.platform setting falls back to "J2ME".
        if ( platform == null )
            platform = "J2ME";
        httpRequest.addParam( "platform", platform );

        String url = httpRequest.sign( AppManager.settings().get( "api.key" ),
                AppManager.settings().get( "api.secret" ) );

        byte[] data = AppManager.httpClient().download( url, null );

        if ( data == null || data.length == 0 ) {
            // This message is a fixed English string, not a localized one.
            throw new WrappedException( "Failed to download version check xml" );
        } else {
            if ( cancelled )
                return;

            // Parse the XML
            try {
                XmlPullParser xmlReader = AppManager.createParser( data );
                int event;
                // Parsing stops as soon as the task is cancelled, which may leave a partly filled
                // VersionInfo.
                while ( ( !cancelled ) && ( ( event = xmlReader.next() ) != XmlPullParser.END_DOCUMENT ) ) {
                    switch ( event ) {
                    case XmlPullParser.START_TAG:
                        // Each result element replaces versionInfo with a new object, so only the
                        // last one's fields remain. A status or other field before any result hits
                        // a null object and becomes the parsing error.
                        if ( "result".equals( xmlReader.getName() ) ) {
                            // create new object to hold data...
                            versionInfo = new VersionInfo();
                        } else if ( "status".equals( xmlReader.getName() ) ) {
                            versionInfo.status = xmlReader.nextText();
                        } else if ( "latest".equals( xmlReader.getName() ) ) {
                            // the latest version is read but not kept
                            xmlReader.nextText();
                        } else if ( "mandatory".equals( xmlReader.getName() ) ) {
                            // Mandatory is true only for the text "true" in any letter case:
                            // "TRUE" gives true, "yes" gives false.
                            versionInfo.mandatory = "true".equals( xmlReader.nextText().toLowerCase() );
                        } else if ( "upgrade_url".equals( xmlReader.getName() ) ) {
                            versionInfo.url = xmlReader.nextText();
                        }

                        break;
                    }
                }
            } catch ( Exception e ) {
                // Any failure, including that null object, is wrapped with the cause.
                throw new WrappedException( "error parsing version check xml.", e );
            }

            // A cancel during parsing returns here with whatever the loop had set.
            if ( cancelled )
                return;
        }
    }

    public final VersionInfo getVersionInfo() {
        return versionInfo;
    }
}

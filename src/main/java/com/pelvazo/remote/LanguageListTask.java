/*
 * Supplies the language list. execute uses the stored response once the static cached flag is set
 * and the stored bytes are non-empty; otherwise it downloads the list from the configured URL with
 * signed user and device parameters. Either source goes through parseLanguages, which puts a
 * default entry first. A downloaded list is saved and the flag set only when it holds more than
 * that default entry, so later instances reuse it.
 */
package com.pelvazo.remote;

import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.errors.WrappedException;
import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import com.pelvazo.player.Language;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import java.util.Vector;

/******************************************************************************
 * 
 * This task gets the list of available languages from the service, using the
 * cached list once a valid one has been stored.
 * 
 *****************************************************************************/

public final class LanguageListTask extends Task {
    private Language[] languages;
    /**
     * Static, so it is shared by all instances; it stays false until a download with at least one
     * real language has been saved.
     */
    private static boolean cached;

    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        if ( cancelled )
            return;

        byte[] data = null;
        // Until the flag is set the stored bytes are not consulted at all; a missing or empty
        // stored response also falls back to the server.
        if ( cached ) {
            data = AppManager.cachedLanguages();
        }

        if ( data == null || data.length == 0 ) {
            // Go request from the server
            HttpRequest httpRequest = new HttpRequest( AppManager.settings().get( "service.url.languages" ) );

            httpRequest.addParam( "user", AppManager.user() );
            String deviceId = AppManager.settings().get( "device.id" );

            if ( deviceId != null ) {
                httpRequest.addParam( "device", deviceId );
            }

            String url = httpRequest.sign( AppManager.settings().get( "api.key" ),
                    AppManager.settings().get( "api.secret" ) );

            data = AppManager.httpClient().download( url, null );

            if ( data == null || data.length == 0 ) {
                // Unlike the cached path, a failed download has no fallback and is reported as an
                // error.
                throw new WrappedException( UiHelper.localize( "error_language_xml" ) );
            } else {
                if ( cancelled )
                    return;

                // Parse the XML
                this.languages = parseLanguages( data );
                if ( this.languages != null ) {
                    // A length above 1 means the server sent at least one language, because the
                    // default entry is always present. A reply with none is used but neither saved
                    // nor marked cached.
                    if ( this.languages.length > 1 ) {
                        AppManager.saveLanguages( data );
                        cached = true;
                    }
                }
            }
        } else {
            // Parse the cached XML
            this.languages = parseLanguages( data );
        }
    }

    public final Language[] getLanguages() {
        return languages;
    }

    /********************************************************************************************************************
     * 
     * Parse the languages out of the response. The "default" language is
     * inserted first.
     * 
     *******************************************************************************************************************/

    private static Language[] parseLanguages( byte[] data ) throws WrappedException {
        Vector vector = new Vector();
        try {
            XmlPullParser xmlReader = AppManager.createParser( data );

            int event;
            while ( ( event = xmlReader.next() ) != XmlPullParser.END_DOCUMENT ) {
                switch ( event ) {
                case XmlPullParser.START_TAG:
                    if ( "language".equals( xmlReader.getName() ) ) {
                        // The code comes from an attribute and the name from the element text;
                        // nextText leaves the parser on the end tag.
                        String code = xmlReader.getAttributeValue( null, "code" );
                        String name = xmlReader.nextText();
                        // Entries lacking either value are skipped rather than failing the parse.
                        if ( code != null && name != null ) {
                            vector.addElement( new Language( code, name ) );
                        }
                    }
                    break;
                }
            }
        } catch ( Exception e ) {
            throw new WrappedException( UiHelper.localize( "error_language_list_parsing" ),
                    e );
        }

        // The default entry is added at index 0 even when nothing was parsed, so a returned array
        // has at least one element.
        vector.insertElementAt( new Language( "default", "default" ), 0 );

        Language[] langs = new Language[vector.size()];
        vector.copyInto( langs );
        return langs;
    }
}

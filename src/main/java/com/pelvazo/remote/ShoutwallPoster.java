/*
 * Posts a user's message about a track to a remote shoutwall service. execute builds a request to
 * a URL taken from settings with the track's artist, title and album and the user id, message and
 * optional device id. It signs the request with the API key and secret, downloads the response and
 * parses it. isPosted reports the result after execute has run. Network and permission failures,
 * an empty response and unparsable XML each raise a WrappedException with localized text.
 */
package com.pelvazo.remote;

import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import com.pelvazo.media.Track;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;
import appkit.j2me.base.errors.NetworkException;
import appkit.j2me.base.errors.WrappedException;
import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;

public final class ShoutwallPoster extends Task {
    private String message;
    private Track song;
    /**
     * Stays false until the response holds a messageId element, and also when the task is
     * cancelled.
     */
    private boolean posted;
    
    public ShoutwallPoster( Track song, String message ) {
        this.song = song;
        this.message = message;
    }
    
    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        
        if ( cancelled ) {
            return;
        }

        String url = AppManager.getSettings().get( "service.url.shoutwall_post" );
        HttpRequest request = new HttpRequest( url );
        request.addParam( "type", "song" );
        
        // Null track fields are left out of the request entirely rather than sent empty.
        if ( song.artist != null ) {
            request.addParam( "artist", song.artist );
        }
        if ( song.title != null ) {
            request.addParam( "song", song.title );
        }
        if ( song.album != null ) {
            request.addParam( "album", song.album );
        }

        request.addParam("user", AppManager.getUserId() );        
        request.addParam("message", message );        
        
        String deviceId = AppManager.getSettings().get("device.id");
        if ( deviceId != null ) {
            request.addParam("device", deviceId );        
        }
                
        // sign yields the signed URL string that is passed on to the download.
        String signed = request.sign( AppManager.getSettings().get("api.key"), AppManager.getSettings().get("api.secret") );
        
        byte[] data = null;
        try {
            data = AppManager.httpClient().download( signed, null );
        }
        catch ( NetworkException n ) {
            throw new WrappedException( UiHelper.text("network.outage"), n );
        }
        catch ( SecurityException s ) {
            throw new WrappedException( UiHelper.text("network.permissions"), s );                
        }
        
        if ( data == null || data.length == 0 ) {
            throw new WrappedException( UiHelper.text("error_shoutwall_dl") );
        }
    
        // A cancel that arrives during the download discards the response, and posted stays false.
        if ( cancelled ) {
            return;
        }
        
        posted = parseResponse( data );
    }    
    
    public final boolean isPosted() {
        return this.posted;
    }
    
    /**
     * Walks the XML events and returns true at the first start tag named messageId, at any depth.
     * Reaching the end of the document without one returns false. Any parser error is wrapped with
     * the shoutwall parsing message.
     */
    private static boolean parseResponse( byte[] data ) throws WrappedException {
        try {
            XmlPullParser parser = AppManager.createParser( data );
    
            while ( true ) {
                int tag = parser.next();
            
                if ( tag == XmlPullParser.END_DOCUMENT ) {
                    return false;
                }
                
                switch( tag ) {
                    case XmlPullParser.START_TAG:
                    {
                        String name = parser.getName();
                        if ( "messageId".equals( name ) ) {
                            return true;
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            throw new WrappedException( UiHelper.text("error_shoutwall_parsing"), e );
        }
        
    }   
}

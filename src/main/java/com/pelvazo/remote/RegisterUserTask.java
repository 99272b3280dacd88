/*
 * Registers the user with the service and stores the owner id it returns in settings. The request
 * type depends on whether handle, e-mail and password are all non-null. Reply handling depends on
 * withCredentials: the XML reply is parsed for the three-argument constructor, and the plain body
 * is used as the id for the no-argument one. Both paths add the device when it is set and sign the
 * request.
 */
package com.pelvazo.remote;

import appkit.j2me.base.tasks.Task;
import appkit.j2me.base.tasks.TaskRunner;
import appkit.j2me.base.errors.NetworkException;
import appkit.j2me.base.errors.WrappedException;
import uikit.j2me.widgets.core.UiHelper;
import org.xmlpull.v1.XmlPullParser;
import com.pelvazo.app.AppManager;
import com.pelvazo.app.HttpRequest;

/******************************************************************************
 * 
 * Registers a user with the service, either with a handle, e-mail and
 * password or as a temporary user, and stores the returned owner id.
 * 
 *****************************************************************************/

public final class RegisterUserTask extends Task {
    private String handle;
    private String email;
    private String password;
    /**
     * Set only by the three-argument constructor; it selects XML reply parsing and whether the
     * credentials are saved.
     */
    private boolean withCredentials;

    public RegisterUserTask() {
    }

    public RegisterUserTask( String handle, String email, String password ) {
        this.handle = handle;
        this.email = email;
        this.password = password;
        this.withCredentials = true;
    }

    public final void execute( TaskRunner runner ) throws WrappedException {
        super.execute( runner );
        if ( cancelled )
            return;

        String deviceId = AppManager.settings().get( "device.id" );
        HttpRequest httpRequest = null;

        if ( handle != null && email != null && password != null ) {

            if ( email.trim().length() < 6 ) {
                throw new WrappedException( UiHelper.localize( "enter_valid_email" ) );
            }

            httpRequest = new HttpRequest( AppManager.settings().get( "service.url.register_user" ) );
            httpRequest.addParam( "handle", handle );
            httpRequest.addParam( "email", email );
            httpRequest.addParam( "pass", password );
        } else {
            httpRequest = new HttpRequest( AppManager.settings().get( "service.url.register_tmp" ) );
        }

        // The device parameter is added in both modes, before signing.
        if ( deviceId != null ) {
            httpRequest.addParam( "device", deviceId );
        }
        String url = httpRequest.sign( AppManager.settings().get( "api.key" ),
                AppManager.settings().get( "api.secret" ) );
        String ownerID = null;

        if ( withCredentials ) {
            byte[] data = AppManager.httpClient().download( url, null );
            try {
                XmlPullParser xmlReader = AppManager.createParser( data );
                int event;
                // The loop also stops when the task is cancelled, leaving ownerID as found so far.
                while ( ( !cancelled ) && ( ( event = xmlReader.next() ) != XmlPullParser.END_DOCUMENT ) ) {
                    switch ( event ) {
                    case XmlPullParser.START_TAG:
                        // success="false" throws with the element text as the message. Any other
                        // value, including a missing attribute, reads the uuid attribute as the
                        // owner id.
                        if ( "response".equals( xmlReader.getName() ) ) {
                            String success = xmlReader.getAttributeValue( null, "success" );
                            if ( "false".equals( success ) ) {
                                String message = xmlReader.nextText();
                                throw new WrappedException( message );
                            }
                            ownerID = xmlReader.getAttributeValue( null, "uuid" );
                        }
                        break;
                    }
                }
            } catch ( WrappedException e ) {
                // keep the message sent by the server
                throw e;
            } catch ( Exception e ) {
                // Other failures, such as malformed XML, get a localized parsing message with the
                // cause.
                throw new WrappedException( UiHelper.localize( "error_reg_parsing" ), e );
            }
        } else {
            // the response body is the user id itself
            try {
                ownerID = AppManager.httpClient().downloadString( url, null );
            } catch ( NetworkException e ) {
                throw new WrappedException( UiHelper.localize( "network.outage" ), e );
            } catch ( SecurityException se ) {
                throw new WrappedException( UiHelper.localize( "network.permissions" ) );
            }
        }

        // A missing or blank id from either path is an error, so nothing is stored.
        if ( ownerID == null || ownerID.trim().length() == 0 ) {
            throw new WrappedException( UiHelper.localize( "error_reg_retry" ) );
        }

        // Checked after the id is obtained but before writing, so a cancelled task leaves settings
        // unchanged.
        if ( cancelled ) {
            return;
        }

        // The owner id is written first; e-mail, password and handle follow only in credential
        // mode.
        AppManager.settings().put( "ownerId", ownerID, true );
        if ( withCredentials ) {
            AppManager.settings().put( "email", email, true );
            AppManager.settings().put( "password", password, true );
            AppManager.settings().put( "username", handle, true );
        }
    }
}

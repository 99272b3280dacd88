/* Stand-in for the outside application kit: a GET that is sent and forgotten. */
package appkit.j2me.base.http;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest {
    public static void get(final String url) {
        new Thread() {
            public void run() {
                try {
                    HttpConnection c = (HttpConnection) Connector.open(url);
                    InputStream in = c.openInputStream();
                    while (in.read() != -1) {
                    }
                    in.close();
                    c.close();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public static void prefetch(String url) {
        get(url);
    }
}

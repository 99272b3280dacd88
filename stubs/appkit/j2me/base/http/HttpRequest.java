/* Stand-in for the outside application kit: a GET, or a POST of a form body, that is sent and forgotten. */
package appkit.j2me.base.http;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest {
    public static void get(String url) {
        post(url, null);
    }

    /** Sends the URL-encoded form body (none: a GET) */
    public static void post(final String url, final String body) {
        new Thread() {
            public void run() {
                try {
                    HttpConnection c = (HttpConnection) Connector.open(url);
                    if (body != null) {
                        c.setRequestMethod(HttpConnection.POST);
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = c.openOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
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

/*
 * Fetches a URL into memory with one HttpConnection per call, adding the configured User-Agent and
 * any caller headers before the response code is read. Only status 200 passes, and its body is
 * read whole by readAll, which Settings also uses for bundled resources.
 */
package com.pelvazo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import appkit.j2me.base.errors.NetworkException;

/** Downloads over MIDP's HttpConnection; a failed network or an HTTP error throws NetworkException */
public final class HttpClient {
    public byte[] download(String url, Hashtable headers) throws NetworkException {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // Set before getResponseCode, because the request is sent then and request properties
            // can no longer change.
            String agent = AppManager.getSettings().get("hardware.useragent");
            if (agent != null)
                connection.setRequestProperty("User-Agent", agent);
            if (headers != null)
                for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    connection.setRequestProperty(name, (String) headers.get(name));
                }
            int code = connection.getResponseCode();
            // Any status but 200, redirects included, fails with its code in the message.
            if (code != HttpConnection.HTTP_OK)
                throw new NetworkException("HTTP " + code, null);
            return readAll(connection.openInputStream());
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } finally {
            try {
                // The connection is closed on every path; a failure while closing is dropped so it
                // cannot hide the result.
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
            }
        }
    }

    /** Reads the stream to its end and closes it */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public String downloadString(String url, Hashtable headers) throws NetworkException {
        return AppManager.text(download(url, headers));
    }
}

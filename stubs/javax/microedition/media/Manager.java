/* Stand-in for the phone's media device (MicroEmulator's own gives no player for a locator):
   opens a file:// locator through FileConnection, or takes a stream URL, in a ClockPlayer that
   keeps time and plays no sound. It comes before MicroEmulator on the class path. */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
    private static final String[] PROTOCOLS = { "file", "http" };

    /**
     * The content type is ignored, unlike MMAPI, which answers for that type.
     */
    public static String[] getSupportedProtocols(String contentType) {
        return PROTOCOLS;
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null)
            throw new IllegalArgumentException();
        if (locator.startsWith("file://"))
            return new ClockPlayer(locator, ClockPlayer.readDuration(locator));
        if (locator.startsWith("http://"))
            return new ClockPlayer(locator, Player.TIME_UNKNOWN);
        throw new MediaException("unsupported locator " + locator);
    }
}

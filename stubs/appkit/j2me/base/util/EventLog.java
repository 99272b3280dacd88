/* Stand-in for the outside application kit: an event log written to standard output. */
package appkit.j2me.base.util;

public final class EventLog {
    public static void log(String category, String message) {
        System.out.println("[" + category + "] " + message);
    }
}

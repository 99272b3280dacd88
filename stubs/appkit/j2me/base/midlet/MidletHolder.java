/* Stand-in for the outside application kit: the MIDlet base class that holds the running MIDlet. */
package appkit.j2me.base.midlet;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MidletHolder extends MIDlet {
    private static MidletHolder instance;

    public static void register(MidletHolder midlet) {
        instance = midlet;
    }

    public static MidletHolder getInstance() {
        return instance;
    }

    public static MidletHolder get() {
        return getInstance();
    }

    public static MidletHolder getMidlet() {
        return getInstance();
    }

    public static MidletHolder instance() {
        return getInstance();
    }

    /** Ends the MIDlet */
    public void exit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        notifyDestroyed();
    }
}

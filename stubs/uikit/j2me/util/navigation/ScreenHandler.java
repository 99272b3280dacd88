/* Stand-in for the outside UI toolkit: a frame on the frame stack that receives commands. */
package uikit.j2me.util.navigation;

public interface ScreenHandler {
    void show();

    /** Returns false when the command was consumed, true to pass it down the stack */
    boolean handleCommand(Object command, Object[] data);
}

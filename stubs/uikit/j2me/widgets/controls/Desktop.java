/* Stand-in for the outside UI toolkit: the display and the frame stack. Commands go to the top
   frame, then down the stack until a handler returns false; "!exit" ends the MIDlet. It shows the
   current view, or the last opened popup over it. */
package uikit.j2me.widgets.controls;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import appkit.j2me.base.midlet.MidletHolder;
import uikit.j2me.util.navigation.ScreenHandler;
import uikit.j2me.widgets.core.model.ParamMap;

public final class Desktop implements CommandListener {
    private static final Desktop DESKTOP = new Desktop();

    private final Vector frames = new Vector();
    private final Vector popups = new Vector();
    private View current;
    /** Set while what shows is read or drawn, when a changed value needs no refresh */
    boolean updating;
    private static final int MESSAGE_TIME = 2500;
    private static final Timer TIMER = new Timer(true);
    private Alert message;
    /** The screen last handed to the display (handing it again takes the focus off its items) */
    private Displayable shown;

    public static Desktop get() {
        return DESKTOP;
    }

    //
    // Frame stack
    //

    public synchronized ScreenHandler getTopFrame() {
        return frames.isEmpty() ? null : (ScreenHandler) frames.lastElement();
    }

    public ScreenHandler currentScreen() {
        return getTopFrame();
    }

    /** Puts a frame on top and shows it; its bound values are read once show() has run */
    public void push(ScreenHandler frame) {
        synchronized (this) {
            frames.addElement(frame);
        }
        frame.show();
        refresh();
    }

    /** Takes a frame off the stack; its back() (where it has one) shows the frame below */
    public void remove(ScreenHandler frame) {
        synchronized (this) {
            if (!frames.removeElement(frame))
                return;
        }
        try {
            frame.getClass().getMethod("back", new Class[0]).invoke(frame, new Object[0]);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends a command down the frame stack until a frame consumes it */
    public boolean handleCommand(Object command, Object[] data) {
        if ("!exit".equals(command)) {
            MidletHolder.getInstance().exit();
            return false;
        }
        Vector stack;
        synchronized (this) {
            stack = (Vector) frames.clone();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!((ScreenHandler) stack.elementAt(i)).handleCommand(command, data))
                return false;
        }
        return true;
    }

    //
    // Display
    //

    /** The current view */
    public View getDesktop() {
        return current;
    }

    public View getCurrentScreen() {
        return getDesktop();
    }

    void setCurrent(View view) {
        current = view;
        showTop();
    }

    public void open(PopupBox popup) {
        popups.addElement(popup);
        showTop();
    }

    void close(PopupBox popup) {
        if (popups.removeElement(popup))
            showTop();
    }

    public void closeAll() {
        popups.removeAllElements();
        showTop();
    }

    Widget findInPopups(String id) {
        for (int i = popups.size() - 1; i >= 0; i--) {
            Widget found = ((PopupBox) popups.elementAt(i)).findWidget(id);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Shows a message that is due, else the last opened popup, else the current view */
    void showTop() {
        Display display = display();
        Displayable top = message != null ? message : !popups.isEmpty() ? ((PopupBox) popups.lastElement()).screen
                : current == null ? null : current.form;
        if (display != null && top != null && top != shown) {
            shown = top;
            display.setCurrent(top);
        }
    }

    /** A message over what shows, which goes by itself after a while (or when dismissed) */
    public void message(String text) {
        final Alert alert = new Alert("", text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        message = alert;
        showTop();
        TIMER.schedule(new TimerTask() {
            public void run() {
                if (message == alert) {
                    message = null;
                    showTop();
                }
            }
        }, MESSAGE_TIME);
    }

    private static Display display() {
        MidletHolder midlet = MidletHolder.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet);
    }

    /** Reads the bound values of the current view and open popups again, drawing anew what changed shape */
    public synchronized void refresh() {
        if (updating)
            return;
        updating = true;
        boolean rebuilt = false;
        try {
            if (current != null && !current.refresh()) {
                current.build();
                rebuilt = true;
            }
            for (Enumeration e = popups.elements(); e.hasMoreElements();) {
                PopupBox popup = (PopupBox) e.nextElement();
                if (!popup.refresh()) {
                    popup.build();
                    rebuilt = true;
                }
            }
        } finally {
            updating = false;
        }
        if (rebuilt)
            showTop();
    }

    /** A value changed: what shows is read again */
    public void changed(ParamMap map, String key) {
        refresh();
    }

    //
    // Commands
    //

    /** A command of the current view or of an open popup (commands stay the same when redrawn) */
    public void commandAction(Command command, Displayable screen) {
        if (screen == message) {
            message = null;
            showTop();
            return;
        }
        for (Enumeration e = popups.elements(); e.hasMoreElements();) {
            PopupBox popup = (PopupBox) e.nextElement();
            if (popup.contentButtons.containsKey(command)) {
                press((Widget) popup.contentButtons.get(command));
                return;
            } else if (popup.actions.containsKey(command)) {
                close(popup);
                fire((String) popup.actions.get(command), popup);
                return;
            }
        }
        Widget button = current == null ? null : (Widget) current.commands.get(command);
        if (button != null)
            press(button);
    }

    /** A button fires its action; a list fires its action for the selected item */
    void press(Widget widget) {
        if (!"list".equals(widget.tag()))
            fire(widget.getAction(), widget);
        else if (widget.getSelected() != null)
            fire(widget.getAction(), widget.getSelected());
    }

    /**
     * Fires "name(arg,...)". An argument that names a widget gives the widget (a text field gives
     * its text); one that names a bound value gives the value; anything else is itself.
     */
    public void fire(String action, Widget context) {
        if (action == null || action.length() == 0)
            return;
        String name = action;
        Vector args = new Vector();
        int open = action.indexOf('(');
        if (open != -1 && action.endsWith(")")) {
            name = action.substring(0, open);
            String list = action.substring(open + 1, action.length() - 1);
            int start = 0;
            while (list.length() > 0) {
                int comma = list.indexOf(',', start);
                String arg = (comma == -1 ? list.substring(start) : list.substring(start, comma)).trim();
                args.addElement(argument(arg, context));
                if (comma == -1)
                    break;
                start = comma + 1;
            }
        }
        Object[] data = new Object[args.size()];
        args.copyInto(data);
        handleCommand(name, data);
    }

    private Object argument(String arg, Widget context) {
        Widget widget = current == null ? findInPopups(arg) : current.findWidget(arg);
        if (widget != null)
            return "textfield".equals(widget.tag()) ? (Object) widget.getValue() : widget;
        Object value = context == null ? null : context.value(arg);
        return value != null ? value.toString() : arg;
    }
}

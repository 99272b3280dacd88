/* Stand-in for the outside UI toolkit: the display and the frame stack. Commands go to the top
   frame, then down the stack until a handler returns false; "!exit" ends the MIDlet. It shows the
   current view, or the last opened popup over it. */
package uikit.j2me.widgets.controls;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import appkit.j2me.base.midlet.MidletHolder;
import uikit.j2me.util.navigation.ScreenHandler;
import uikit.j2me.widgets.core.model.ParamMap;

public final class Desktop implements CommandListener, ItemCommandListener {
    private static final Desktop DESKTOP = new Desktop();

    private final Vector frames = new Vector();
    private final Vector popups = new Vector();
    private View current;
    /** The widget that drew each item, for the item commands */
    final Hashtable itemOwner = new Hashtable();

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

    private void showTop() {
        Display display = display();
        if (display == null)
            return;
        if (!popups.isEmpty())
            display.setCurrent(((PopupBox) popups.lastElement()).screen);
        else if (current != null)
            display.setCurrent(current.form);
    }

    /** A message that closes by itself */
    public void message(String text) {
        Display display = display();
        if (display == null)
            return;
        Alert alert = new Alert("", text, null, AlertType.INFO);
        alert.setTimeout(2500);
        Displayable under = popups.isEmpty() ? (current == null ? null : current.form)
                : ((PopupBox) popups.lastElement()).screen;
        if (under == null || under instanceof Alert)
            display.setCurrent(alert);
        else
            display.setCurrent(alert, under);
    }

    private static Display display() {
        MidletHolder midlet = MidletHolder.getInstance();
        return midlet == null ? null : Display.getDisplay(midlet);
    }

    /** Reads the bound values of the current view and open popups again */
    public void refresh() {
        if (current != null)
            current.build();
        for (Enumeration e = popups.elements(); e.hasMoreElements();)
            ((PopupBox) e.nextElement()).build();
        showTop();
    }

    /** Updates the widgets that show a changed value */
    public void changed(ParamMap map, String key) {
        if (current != null && !update(current, map, key))
            current.build();
        for (Enumeration e = popups.elements(); e.hasMoreElements();) {
            PopupBox popup = (PopupBox) e.nextElement();
            if (!update(popup, map, key))
                popup.build();
        }
    }

    /** Updates in place; false when the widget tree must be drawn again */
    private static boolean update(Widget widget, ParamMap map, String key) {
        if (widget.getDataProvider() == map && widget.binds(key) && !widget.refresh())
            return false;
        for (Enumeration e = widget.children().elements(); e.hasMoreElements();)
            if (!update((Widget) e.nextElement(), map, key))
                return false;
        return true;
    }

    //
    // Commands
    //

    public void commandAction(Command command, Displayable screen) {
        for (Enumeration e = popups.elements(); e.hasMoreElements();) {
            PopupBox popup = (PopupBox) e.nextElement();
            if (popup.screen == screen) {
                String action = (String) popup.actions.get(command);
                close(popup);
                fire(action, popup);
                return;
            }
        }
        if (current != null && screen == current.form) {
            Widget button = (Widget) current.commands.get(command);
            if (button != null)
                fire(button.getAction(), button);
        }
    }

    public void commandAction(Command command, Item item) {
        Widget list = (Widget) itemOwner.get(item);
        Widget selected = list == null ? null : list.getSelected();
        if (selected != null)
            fire(list.getAction(), selected);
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

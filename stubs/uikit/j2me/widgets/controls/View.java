/* Stand-in for the outside UI toolkit: a loaded screen view, shown as a MIDP Form. */
package uikit.j2me.widgets.controls;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;

public class View extends Widget {
    Form form;
    Hashtable commands = new Hashtable();

    public View(String tag) {
        super(tag);
    }

    /** Makes this the current view and shows it, under any open popup */
    public void display() {
        build();
        Desktop.get().setCurrent(this);
    }

    public void open() {
        display();
    }

    public void render() {
        display();
    }

    public void cleanUp() {
    }

    /** MIDP forms have no transitions; the view is simply shown */
    public void setTransition(String transition) {
    }

    /** Finds a widget in this view or in one of the open popups */
    public Widget findWidget(String id) {
        Widget found = super.findWidget(id);
        return found != null ? found : Desktop.get().findInPopups(id);
    }

    /** Draws a new form from the bound values, keeping what the user entered */
    void build() {
        synchronized (Desktop.get()) {
            boolean updating = Desktop.get().updating;
            Desktop.get().updating = true;
            try {
                String title = (String) attributes.get("title");
                Form fresh = new Form(title == null ? "" : resolve(title));
                fresh.setCommandListener(Desktop.get());
                Hashtable shown = new Hashtable();
                for (int i = 0; i < children.size(); i++)
                    ((Widget) children.elementAt(i)).render(fresh, shown);
                for (java.util.Enumeration e = shown.keys(); e.hasMoreElements();)
                    fresh.addCommand((javax.microedition.lcdui.Command) e.nextElement());
                form = fresh;
                commands = shown;
            } finally {
                Desktop.get().updating = updating;
            }
        }
    }

    boolean refresh() {
        String title = (String) attributes.get("title");
        if (form != null && title != null)
            form.setTitle(resolve(title));
        return form != null && refreshChildren();
    }
}

/* Stand-in for the outside UI toolkit: a popup (its content and buttons on a MIDP Form) or an
   alert (a MIDP Alert with OK, Yes and No). It stays over the current view until closed. */
package uikit.j2me.widgets.controls;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import uikit.j2me.widgets.core.UiHelper;

public class PopupBox extends Widget {
    /** Alert option bits: OK, Yes, No, information */
    public static final int OK = 64, YES = 256, NO = 512, INFO = 2;

    final Widget content;
    final Hashtable actions = new Hashtable();
    /** The content's buttons and lists, which stay open when used */
    Hashtable contentButtons = new Hashtable();
    Displayable screen;

    /** A popup showing a widget, with up to two buttons (label and action; a null action just closes) */
    public PopupBox(Widget content, String label1, String action1, String label2, String action2) {
        super("popup");
        this.content = content;
        if (content != null)
            add(content);
        screen = new Form("");
        addButton(label1, action1);
        addButton(label2, action2);
        build();
    }

    /** An alert: OK (64) or Yes (256) fires action1, No (512) fires action2 */
    public PopupBox(String message, int options, String action1, String action2) {
        super("alert");
        this.content = null;
        Alert alert = new Alert("", message, null, (options & INFO) != 0 ? AlertType.INFO : AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        screen = alert;
        if ((options & OK) != 0)
            addButton("ok", action1);
        if ((options & YES) != 0)
            addButton("yes", action1);
        if ((options & NO) != 0)
            addButton("no", action2);
    }

    private void addButton(String label, String action) {
        screen.setCommandListener(Desktop.get());
        if (label == null)
            return;
        Command command = new Command(UiHelper.getMessage(label), actions.size() == 0 ? Command.OK : Command.CANCEL, actions.size() + 1);
        actions.put(command, action == null ? "" : action);
        screen.addCommand(command);
    }

    /** Draws a new form with the popup's content and buttons from the bound values */
    void build() {
        if (!(screen instanceof Form))
            return;
        synchronized (Desktop.get()) {
            boolean updating = Desktop.get().updating;
            Desktop.get().updating = true;
            try {
                Form form = new Form("");
                form.setCommandListener(Desktop.get());
                Hashtable shown = new Hashtable();
                if (content != null)
                    content.render(form, shown);
                for (java.util.Enumeration e = shown.keys(); e.hasMoreElements();)
                    form.addCommand((Command) e.nextElement());
                for (java.util.Enumeration e = actions.keys(); e.hasMoreElements();)
                    form.addCommand((Command) e.nextElement());
                contentButtons = shown;
                screen = form;
            } finally {
                Desktop.get().updating = updating;
            }
        }
    }

    boolean refresh() {
        return content == null || content.refresh();
    }

    public void close() {
        Desktop.get().close(this);
    }

    public void dismiss() {
        close();
    }

    public Widget getWidget(String id) {
        return findWidget(id);
    }
}

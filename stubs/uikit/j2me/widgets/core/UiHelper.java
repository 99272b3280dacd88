/* Stand-in for the outside UI toolkit: the facade the screens call. Views are XML resources in
   the jar (a bare name is looked up under /xml/); messages come from /messages.properties (key=value
   lines, the value taken as it stands), where an unknown key shows as itself. */
package uikit.j2me.widgets.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import uikit.j2me.widgets.controls.CheckBox;
import uikit.j2me.widgets.controls.Desktop;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.controls.Slider;
import uikit.j2me.widgets.controls.View;
import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.widgets.core.model.ParamMap;

public final class UiHelper {
    private static Hashtable messages;

    //
    // Messages
    //

    public static synchronized String getMessage(String key) {
        if (messages == null)
            messages = readMessages();
        String text = (String) messages.get(key);
        return text == null ? key : text;
    }

    public static String getText(String key) {
        return getMessage(key);
    }

    public static String text(String key) {
        return getMessage(key);
    }

    public static String getString(String key) {
        return getMessage(key);
    }

    public static String localize(String key) {
        return getMessage(key);
    }

    private static Hashtable readMessages() {
        Hashtable table = new Hashtable();
        try {
            InputStream in = UiHelper.class.getResourceAsStream("/messages.properties");
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); ; c = reader.read()) {
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    if (eq > 0 && !s.startsWith("#"))
                        table.put(s.substring(0, eq), s.substring(eq + 1));
                    line.setLength(0);
                    if (c == -1)
                        break;
                } else if (c != '\r')
                    line.append((char) c);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    //
    // Messages and alerts
    //

    public static void showMessage(String message) {
        Desktop.get().message(message);
    }

    public static void alert(String message) {
        showMessage(message);
    }

    /** Options: 64 OK, 256 Yes, 512 No (the positive button fires action1, No fires action2), 2 info */
    public static PopupBox alert(String message, int options, String action1, String action2) {
        PopupBox alert = new PopupBox(message, options, action1, action2);
        Desktop.get().open(alert);
        return alert;
    }

    public static PopupBox showAlert(String message, int options, String action1, String action2) {
        return alert(message, options, action1, action2);
    }

    public static PopupBox showActionMessage(String message, int options, String action1, String action2) {
        return alert(message, options, action1, action2);
    }

    //
    // Popups
    //

    /**
     * Shows a widget in a popup until it is closed. The style and duration (-1, until closed) are
     * not drawn; label1/action1 and label2/action2 are its buttons.
     */
    public static PopupBox showPopup(String style, int duration, Widget content, String label1, String action1,
            String label2, String action2, String onClose) {
        PopupBox popup = new PopupBox(content, label1, action1, label2, action2);
        Desktop.get().open(popup);
        return popup;
    }

    public static PopupBox showPopup(String style, int duration, String text, String label1, String action1,
            String label2, String action2, String onClose) {
        return showTextPopup(style, duration, text, label1, action1, label2, action2, onClose);
    }

    public static PopupBox showTextPopup(String style, int duration, String text, String label1, String action1,
            String label2, String action2, String onClose) {
        Widget content = new Widget("text");
        content.setText(text);
        return showPopup(style, duration, content, label1, action1, label2, action2, onClose);
    }

    public static PopupBox progress(String style, int duration, String text, String label1, String action1,
            String label2, String action2, String onClose) {
        return showTextPopup(style, duration, text, label1, action1, label2, action2, onClose);
    }

    /** Shows the widget for the given time, then fires the action */
    public static void splash(int delay, Widget content, final String action) {
        ((View) content).display();
        new Timer().schedule(new TimerTask() {
            public void run() {
                Desktop.get().fire(action, null);
            }
        }, delay);
    }

    //
    // Views
    //

    /** Loads a view from its XML resource and binds it to the data map (which may be null) */
    public static Widget loadWidget(String name, ParamMap data) {
        String path = name.startsWith("/") ? name : "/xml/" + name;
        try {
            InputStream in = UiHelper.class.getResourceAsStream(path);
            KXmlParser parser = new KXmlParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            Widget root = read(parser);
            in.close();
            root.setDataProvider(data);
            return root;
        } catch (Exception e) {
            throw new RuntimeException("view " + path + ": " + e);
        }
    }

    public static Widget loadLayout(String name, ParamMap data) {
        return loadWidget(name, data);
    }

    private static Widget read(KXmlParser parser) throws Exception {
        String tag = parser.getName();
        Widget widget = "view".equals(tag) ? new View(tag) : "checkbox".equals(tag) ? new CheckBox(tag)
                : "slider".equals(tag) ? new Slider(tag) : new Widget(tag);
        for (int i = 0; i < parser.getAttributeCount(); i++)
            widget.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        StringBuffer text = new StringBuffer();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG)
                widget.add(read(parser));
            else if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
        }
        widget.setText(text.toString().trim());
        return widget;
    }

    //
    // Display and frames
    //

    public static Desktop getFrameHandler() {
        return Desktop.get();
    }

    public static Desktop getCommandListener() {
        return getFrameHandler();
    }

    public static Desktop navigator() {
        return getFrameHandler();
    }

    public static Desktop getCanvas() {
        return Desktop.get();
    }

    public static Desktop getDisplay() {
        return getCanvas();
    }
}

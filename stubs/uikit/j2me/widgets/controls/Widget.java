/* Stand-in for the outside UI toolkit: one element of a view, drawn with MIDP's own items.
   Tags: text, image, textfield, checkbox, choice (with option), slider, list, button; any other
   tag only holds children. Text and attributes bind to the data map through ${key}; "visible"
   names a key whose value must be "true" for the widget to show. */
package uikit.j2me.widgets.controls;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import uikit.j2me.widgets.core.model.ParamMap;

public class Widget {
    protected final String tag;
    protected final Hashtable attributes = new Hashtable();
    protected String text = "";
    protected final Vector children = new Vector();
    protected Widget parent;
    protected ParamMap data;
    protected Item item;
    /** Input kept across redraws: a text field's text, a choice's or list's selected index */
    protected String input;
    protected int selected = -1;
    private Font font;
    private Command command;
    /** Whether the widget showed when last drawn */
    protected boolean shown;

    public Widget(String tag) {
        this.tag = tag;
    }

    public void add(Widget child) {
        child.parent = this;
        children.addElement(child);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setId(String id) {
        attributes.put("id", id);
    }

    public void setDataProvider(ParamMap data) {
        this.data = data;
    }

    public void setData(ParamMap data) {
        setDataProvider(data);
    }

    public void setBinding(ParamMap data) {
        setDataProvider(data);
    }

    public ParamMap getDataProvider() {
        return data != null || parent == null ? data : parent.getDataProvider();
    }

    public ParamMap getData() {
        return getDataProvider();
    }

    /** A list item's value, a choice's selected value (null when none) or a text field's text */
    public String getValue() {
        capture();
        if ("textfield".equals(tag))
            return input != null ? input : resolve(text);
        if ("choice".equals(tag))
            return selected < 0 ? null : ((Widget) children.elementAt(selected)).getValue();
        String value = (String) attributes.get("value");
        return value == null ? null : resolve(value);
    }

    public Widget getList() {
        return this;
    }

    /** The list item the user is on */
    public Widget getSelected() {
        capture();
        return selected < 0 || selected >= children.size() ? null : (Widget) children.elementAt(selected);
    }

    public Widget getSelectedItem() {
        return getSelected();
    }

    /** Draws the text in a small, medium or large font */
    public void setFontSize(String size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, "small".equals(size) ? Font.SIZE_SMALL
                : "large".equals(size) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        item = null;
        Desktop.get().refresh();
    }

    public Widget findWidget(String id) {
        if (id.equals(attributes.get("id")))
            return this;
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            Widget found = ((Widget) e.nextElement()).findWidget(id);
            if (found != null)
                return found;
        }
        return null;
    }

    public Widget findById(String id) {
        return findWidget(id);
    }

    /** Replaces each ${key} with the bound value; a value that can't be read gives "" */
    public String resolve(String template) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int open = template.indexOf("${"); open != -1; open = template.indexOf("${", start)) {
            int close = template.indexOf('}', open);
            out.append(template.substring(start, open));
            Object value = value(template.substring(open + 2, close));
            out.append(value == null ? "" : value.toString());
            start = close + 1;
        }
        return out.append(template.substring(start)).toString();
    }

    /** A bound value, or null when there is none or it can't be read */
    public Object value(String key) {
        ParamMap map = getDataProvider();
        try {
            return map == null ? null : map.getValue(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    boolean isVisible() {
        String key = (String) attributes.get("visible");
        return key == null || "true".equals(String.valueOf(value(key)));
    }

    /** Keeps what the user entered before the items are drawn again */
    void capture() {
        if (item instanceof TextField)
            input = ((TextField) item).getString();
        else if (item instanceof ChoiceGroup)
            selected = ((ChoiceGroup) item).getSelectedIndex();
    }

    /** Appends this widget's items to the form, and its buttons to the commands */
    public void render(Form form, Hashtable commands) {
        capture();
        item = null;
        shown = isVisible();
        if (!shown)
            return;
        String label = (String) attributes.get("label");
        label = label == null ? null : resolve(label);
        if ("text".equals(tag)) {
            item = font == null ? (Item) new StringItem(label, resolve(text)) : new FontText(label, resolve(text), font);
        } else if ("image".equals(tag)) {
            Object image = value((String) attributes.get("src"));
            if (image instanceof Image)
                item = new ImageItem(label, (Image) image, Item.LAYOUT_CENTER, "");
        } else if ("textfield".equals(tag)) {
            item = new TextField(label, input != null ? input : resolve(text), 500,
                    "true".equals(attributes.get("password")) ? TextField.PASSWORD : TextField.ANY);
        } else if ("choice".equals(tag) || "list".equals(tag)) {
            if ("list".equals(tag))
                fillList();
            ChoiceGroup choice = new ChoiceGroup(label, Choice.EXCLUSIVE);
            for (Enumeration e = children.elements(); e.hasMoreElements();)
                {
                Widget child = (Widget) e.nextElement();
                choice.append(child.resolve(child.text), null);
            }
            if (selected >= 0 && selected < choice.size())
                choice.setSelectedIndex(selected, true);
            if (attributes.get("action") != null) {
                if (command == null)
                    command = new Command(uikit.j2me.widgets.core.UiHelper.getMessage("open"), Command.SCREEN, 0);
                commands.put(command, this);
            }
            item = choice;
        } else if ("button".equals(tag)) {
            if (command == null)
                command = new Command(label == null ? resolve(text) : label, Command.SCREEN, commands.size() + 1);
            commands.put(command, this);
        } else {
            for (Enumeration e = children.elements(); e.hasMoreElements();)
                ((Widget) e.nextElement()).render(form, commands);
        }
        if (item != null)
            form.append(item);
    }

    /** A list repeats one item for each ParamMap under its "items" key */
    private void fillList() {
        children.removeAllElements();
        Object items = value((String) attributes.get("items"));
        if (!(items instanceof Vector))
            return;
        for (Enumeration e = ((Vector) items).elements(); e.hasMoreElements();) {
            Object element = e.nextElement();
            if (!(element instanceof ParamMap))
                continue;
            Widget child = new Widget("item");
            child.text = text;
            child.data = (ParamMap) element;
            if (attributes.get("value") != null)
                child.attributes.put("value", attributes.get("value"));
            add(child);
        }
    }

    /** Reads the bound values again in place; false when the form must be drawn again */
    boolean refresh() {
        if (isVisible() != shown)
            return false;
        if (!shown)
            return true;
        if ("text".equals(tag)) {
            if (item instanceof FontText)
                ((FontText) item).setText(resolve(text));
            else if (item instanceof StringItem && font == null)
                ((StringItem) item).setText(resolve(text));
            else
                return false;
        } else if ("image".equals(tag)) {
            Object image = value((String) attributes.get("src"));
            if (!(image instanceof Image) || item == null)
                return image instanceof Image == (item != null);
            ((ImageItem) item).setImage((Image) image);
        } else if ("list".equals(tag)) {
            capture();
            ChoiceGroup list = (ChoiceGroup) item;
            fillList();
            if (list.size() != children.size())
                return false;
            for (int i = 0; i < list.size(); i++) {
                Widget child = (Widget) children.elementAt(i);
                if (!list.getString(i).equals(child.resolve(child.text)))
                    return false;
            }
        } else if (item == null && !"button".equals(tag)) {
            return refreshChildren();
        }
        return true;
    }

    boolean refreshChildren() {
        for (Enumeration e = children.elements(); e.hasMoreElements();)
            if (!((Widget) e.nextElement()).refresh())
                return false;
        return true;
    }

    /** The action this widget fires, "name(arg,...)" */
    public String getAction() {
        return (String) attributes.get("action");
    }

    Vector children() {
        return children;
    }

    String tag() {
        return tag;
    }
}

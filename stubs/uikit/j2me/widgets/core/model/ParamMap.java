/* Stand-in for the outside UI toolkit: the data map that views bind to. A value set to a ParamMap
   is appended to the list under its key; any other value replaces the key's value. */
package uikit.j2me.widgets.core.model;

import java.util.Hashtable;
import java.util.Vector;

import uikit.j2me.widgets.controls.Desktop;

public class ParamMap {
    private final Hashtable values = new Hashtable();

    /** Subclasses compute values here; null falls back to the stored value */
    public Object lookupValue(String key) {
        return null;
    }

    public Object getValue(String key) {
        Object value = lookupValue(key);
        return value != null ? value : values.get(key);
    }

    public Object get(String key) {
        return getValue(key);
    }

    public void setValue(String key, Object value) {
        if (value instanceof ParamMap) {
            Vector list = values.get(key) instanceof Vector ? (Vector) values.get(key) : new Vector();
            list.addElement(value);
            values.put(key, list);
        } else if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        notifyChanged(key);
    }

    public void addItem(String key, Object value) {
        setValue(key, value);
    }

    public void put(String key, Object value) {
        setValue(key, value);
    }

    public void add(String key, Object value) {
        setValue(key, value);
    }

    /** Tells the widgets bound to this map that a value changed */
    public void notifyChanged(String key) {
        Desktop.get().changed(this, key);
    }
}

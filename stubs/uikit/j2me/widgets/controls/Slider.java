/* Stand-in for the outside UI toolkit: a slider from 0 to 1 ("value" binds its position). */
package uikit.j2me.widgets.controls;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class Slider extends Widget {
    /** The bound value when the gauge was last set from it */
    private String drawn;

    public Slider(String tag) {
        super(tag);
    }

    /** The position as a decimal string, 0 to 1 */
    public String getValue() {
        if (item != null)
            return String.valueOf(((Gauge) item).getValue() / 100f);
        return resolve((String) attributes.get("value"));
    }

    public void render(Form form, Hashtable commands) {
        shown = true;
        int level = 0;
        drawn = resolve((String) attributes.get("value"));
        try {
            level = (int) (Float.parseFloat(drawn) * 100);
        } catch (RuntimeException e) {
        }
        Gauge gauge = new Gauge((String) attributes.get("label"), true, 100, Math.max(0, Math.min(100, level)));
        item = gauge;
        form.append(gauge);
    }

    /** Moves the gauge only when the bound value changed since it was drawn, so what the user set stays */
    boolean refresh() {
        if (item == null)
            return false;
        String value = resolve((String) attributes.get("value"));
        if (value.equals(drawn))
            return true;
        drawn = value;
        try {
            ((Gauge) item).setValue((int) (Float.parseFloat(value) * 100));
        } catch (RuntimeException e) {
        }
        return true;
    }
}

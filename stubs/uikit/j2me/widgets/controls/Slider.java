/* Stand-in for the outside UI toolkit: a slider from 0 to 1 ("value" binds its position). */
package uikit.j2me.widgets.controls;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class Slider extends Widget {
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
        try {
            level = (int) (Float.parseFloat(resolve((String) attributes.get("value"))) * 100);
        } catch (RuntimeException e) {
        }
        Gauge gauge = new Gauge((String) attributes.get("label"), true, 100, Math.max(0, Math.min(100, level)));
        item = gauge;
        form.append(gauge);
    }

    boolean refresh() {
        if (item == null)
            return false;
        try {
            ((Gauge) item).setValue((int) (Float.parseFloat(resolve((String) attributes.get("value"))) * 100));
        } catch (RuntimeException e) {
        }
        return true;
    }
}

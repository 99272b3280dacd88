/* Stand-in for the outside UI toolkit: a check box; "checked" binds its first state. */
package uikit.j2me.widgets.controls;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

public class CheckBox extends Widget {
    private Boolean checked;

    public CheckBox(String tag) {
        super(tag);
    }

    public boolean isSelected() {
        if (item != null)
            checked = new Boolean(((ChoiceGroup) item).isSelected(0));
        if (checked == null)
            checked = new Boolean("true".equals(resolve((String) attributes.get("checked"))));
        return checked.booleanValue();
    }

    public boolean isChecked() {
        return isSelected();
    }

    public void render(Form form, Hashtable commands) {
        boolean state = isSelected();
        item = null;
        shown = isVisible();
        if (!shown)
            return;
        ChoiceGroup box = new ChoiceGroup(null, Choice.MULTIPLE);
        box.append(resolve(text), null);
        box.setSelectedIndex(0, state);
        item = box;
        form.append(box);
    }

    boolean refresh() {
        return isVisible() == shown;
    }
}

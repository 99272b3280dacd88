/*
 * Supplies the about screen's bound values on demand: getValue maps three keys to the running
 * MIDlet's vendor, name and version properties read from its descriptor, and returns null for
 * every other key.
 */
package com.pelvazo.screens;

import javax.microedition.midlet.MIDlet;

import appkit.j2me.base.midlet.MidletHolder;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

final class AboutInfo extends ParamMap {
    AboutInfo(AboutScreen SELF) {
    }

    public final Object getValue(String key) {
        if ("about.vendor".equals(key)) {
            return ((MIDlet) MidletHolder.getMidlet()).getAppProperty("MIDlet-Vendor");

        } else if ("about.appname".equals(key)) {
            return ((MIDlet) MidletHolder.getMidlet()).getAppProperty("MIDlet-Name");

        } else if ("about.version".equals(key)) {
            // The text is built as the localized "version" label, then ": ", then the
            // MIDlet-Version property.
            StringBuffer sb = new StringBuffer();
            sb.append(UiHelper.getMessage("version")).append(": ")
                    .append(((MIDlet) MidletHolder.getMidlet()).getAppProperty("MIDlet-Version"));
            return sb.toString();
        }

        return null;
    }
}

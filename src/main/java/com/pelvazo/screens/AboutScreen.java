/*
 * Loads about.xml bound to an AboutInfo built from this screen, displays it, and reports every
 * command as handled.
 */
package com.pelvazo.screens;

import com.pelvazo.app.AppManager;

/** Shows the app's vendor, name and version */
public final class AboutScreen extends BaseScreen {
    public void show() {
        view = AppManager.loadScreen("about.xml", new AboutInfo(this));
        view.display();
    }

    public boolean handleCommand(Object command, Object[] args) {
        return true;
    }
}

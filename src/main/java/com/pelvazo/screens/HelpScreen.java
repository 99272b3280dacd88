/*
 * Loads help.xml with no data, displays it, and reports every command as handled.
 */
package com.pelvazo.screens;

import com.pelvazo.app.AppManager;

/** Shows the help text */
public final class HelpScreen extends BaseScreen {
    public void show() {
        view = AppManager.loadScreen("help.xml", null);
        view.display();
    }

    public boolean handleCommand(Object command, Object[] args) {
        return true;
    }
}

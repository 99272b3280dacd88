package com.pelvazo.screens;

import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.app.AppManager;

/** Shows a view with its data; its commands pass on to the screens below */
public final class ResultsScreen extends BaseScreen {
    private final String xmlName;
    private final ParamMap data;

    public ResultsScreen(String xmlName) {
        // Without data the view gets a null map.
        this(xmlName, null);
    }

    public ResultsScreen(String xmlName, ParamMap data) {
        this.xmlName = xmlName;
        this.data = data;
    }

    public void show() {
        // The view is built anew from its XML each time the screen shows.
        view = AppManager.loadScreen(xmlName, data);
        view.display();
    }

    public boolean handleCommand(Object command, Object[] args) {
        return true;
    }
}

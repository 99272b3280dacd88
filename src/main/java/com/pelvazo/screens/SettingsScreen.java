/*
 * Shows the settings form. show() copies the stored shake, lights and autoscan strings into a
 * model, always marks shake as unavailable, and loads settings.xml on that model. The save command
 * expects exactly three non-null CheckBoxes in the order shake, lights, autoscan. It writes each
 * state as "true" or "false", then stops the lights and starts them again only if that box is
 * selected.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.CheckBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.app.AppManager;

public final class SettingsScreen extends BaseScreen {
    /** Screen fields */
    private ParamMap settingValues;
    
    public SettingsScreen() {
    }
    
    public final void show() {
        settingValues = new ParamMap();
        
        String shake = AppManager.getSettings().get("shake.enabled");
        // Keys with no stored value are left out of the model rather than set to null.
        if(shake != null)
            settingValues.setValue("shake.enabled", shake);
        
        settingValues.setValue("shake.available", "false");
        
        String lights = AppManager.getSettings().get("lights.enabled");
        if(lights != null)
            settingValues.setValue("lights.enabled", lights);

        String autoscan = AppManager.getSettings().get("autoscan.enabled");
        if(autoscan != null)
            settingValues.setValue("autoscan.enabled", autoscan);

        view = AppManager.loadScreen("/xml/settings.xml",
                settingValues);
        view.display();
    }

    /**
     * Commands other than save return true; this override does not call the base class, so the
     * playlist commands are not handled here.
     */
    public final boolean handleCommand(Object command, Object[] data) {
        if("save".equals(command)) {
            // Any other data shape returns without saving or showing a message.
            if(data.length == 3 &&
                    data[0] != null && data[1] != null && data[2] != null) {
                CheckBox shake = (CheckBox) data[0];
                CheckBox lights = (CheckBox) data[1];
                CheckBox autoscan = (CheckBox) data[2];

                AppManager.getSettings().set("shake.enabled", shake.isSelected()
                        + "", true);
                
                AppManager.getSettings().set("lights.enabled", lights.isSelected()
                        + "", true);

                AppManager.getSettings().set("autoscan.enabled", autoscan.isSelected()
                        + "", true);
                
                if(lights.isSelected()) {
                    AppManager.stopLights();
                    AppManager.startLights();
                }
                else
                    AppManager.stopLights();
                
                UiHelper.showMessage(UiHelper.getMessage("settings_saved"));
                return false;
            }
            return false;
        }
        else
            return true;
    }
}

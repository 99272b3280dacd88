package com.pelvazo.app;

import appkit.j2me.base.midlet.MidletHolder;
import uikit.j2me.widgets.core.UiHelper;

import com.pelvazo.screens.RootFrame;

/**
 * The MIDlet: registers itself, loads the settings and puts RootFrame at the bottom of the frame
 * stack, whose show() brings the splash and then the home screen.
 */
public final class LyricsMidlet extends MidletHolder {
    private boolean started;

    protected void startApp() {
        // startApp runs again after each pause; setup happens only the first time.
        if (started)
            return;
        started = true;
        // Registered before the settings are read, since Settings.get looks up descriptor
        // attributes through MidletHolder.getInstance().
        MidletHolder.register(this);
        if (AppManager.getSettings().getBoolean("lights.enabled"))
            AppManager.startLights();
        UiHelper.getFrameHandler().push(new RootFrame());
    }

    protected void pauseApp() {
        // Reads the field directly so pausing never creates a player.
        if (AppManager.player != null)
            AppManager.player.pausePlayback();
    }

    protected void destroyApp(boolean unconditional) {
        AppManager.stopLights();
        if (AppManager.player != null) {
            AppManager.getSettings().set("last.volume", "" + AppManager.player.getVolume(), true);
            AppManager.releasePlayer();
        }
    }
}

/*
 * Base class for the screens. It keeps the screen's view and one popup, redisplays the frame
 * handler's top screen in back(), and handles three playlist commands. Adding tracks to a new
 * playlist starts with playlist_createnew_pop, which opens a popup whose "pop" widget carries the
 * track Vector. playlist_addto then reads those tracks back from that popup, checks the name and
 * saves them, while playlist_close dismisses the popup instead. handleCommand returns false for
 * the commands it handles and true for any other.
 */
package com.pelvazo.screens;

import uikit.j2me.util.navigation.ScreenHandler;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.controls.View;
import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;

import java.util.Vector;

import com.pelvazo.media.PlaylistStore;

/**
 * A generic screen with a view
 */
public abstract class BaseScreen implements ScreenHandler {
    /** The current screen view */
    protected View view;
    
    /** The current generic popup */
    protected PopupBox popup;
    
    /**
     * Displays this screen
     */
    public abstract void show();
    
    /**
     * Go back to the previous screen
     */
    public void back() {
        // The view being left is cleaned up first. Only a top frame that is a BaseScreen with a
        // non-null view is redisplayed, using the "back" transition.
        if(view != null)
            view.cleanUp();

        // Focuses back to the previous screen
        if(UiHelper.getFrameHandler().getTopFrame() != null &&
                UiHelper.getFrameHandler().getTopFrame() instanceof BaseScreen) {
            BaseScreen prevScreen = (BaseScreen) UiHelper.getFrameHandler().getTopFrame();

            if(prevScreen.view != null) {
                prevScreen.view.setTransition("back");
                prevScreen.view.display();
            }
        }
    }

    public boolean handleCommand(Object command, Object[] data) {
        if("playlist_createnew_pop".equals(command)) {
            if(popup != null)
                popup.close();
            
            // Creates a new "create a new playlist" popup
            Vector tracks = null;
            
            // Tracks come from the command data when given; otherwise they are read back from the
            // "pop" widget of the popup field, which still refers to the popup closed just above.
            if(data.length > 0)
                tracks = (Vector) data[0];
            else
                tracks = (Vector) popup.getWidget("pop").getDataProvider().getValue("tracks");
            
            ParamMap target = new ParamMap();
            target.setValue("tracks", tracks);

            Widget view = UiHelper.loadWidget("playlist_addto_new.xml", target);
            // The "pop" id and the data provider are what playlist_addto later uses to find the
            // tracks again.
            view.setId("pop"); // View save ID
            view.setDataProvider(target);

            popup = UiHelper.showPopup("", -1, view,
                    "cancel", "playlist_close", null, null, null);
            return false;
        }
        
        if("playlist_addto".equals(command)) {
            if(popup != null)
                popup.close();
            
            String playlistName = null;
            
            if(data.length > 0)
                playlistName = ((String) data[0]).trim();
            
            // Names under three characters after trimming are rejected: " ab " becomes "ab"
            // (length 2), so the hint is shown and the same "pop" widget is reopened with its
            // tracks; empty data gives a null name and takes the same path.
            if(playlistName != null && playlistName.length() >= 3) {
                // Saves the playlist
                Vector tracks = (Vector) popup.getWidget("pop").getDataProvider().getValue("tracks");

                // Forgets the popup screen
                popup = null;

                PlaylistStore.addTracks(playlistName, tracks);

                UiHelper.showMessage(tracks.size() + " " + 
                        UiHelper.getMessage("tracks_added_to") + " " + playlistName);
                return false;
            }
            else {
                UiHelper.showMessage(UiHelper.getMessage("enter_playlist_name"));

                // Re-opening the popup screen
                popup = UiHelper.showPopup("", -1, popup.getWidget("pop"),
                        "cancel", "playlist_close", null, null, null);
            }
            
            return false;
        }

        if("playlist_close".equals(command)) {
            if(popup != null) {
                popup.close();
                popup = null;
            }
            return false;
        }
        
        return true;
    }
}

/*
 * Lists the saved playlists by name and lets the user open or delete one. loadPlaylists rebuilds
 * playlistsParams from PlaylistStore, and show binds that map to viewplaylists.xml. After a
 * confirmed delete, the map is rebuilt and the layout loaded again so the list is redrawn from the
 * store.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import com.pelvazo.app.AppManager;
import com.pelvazo.media.PlaylistStore;

public final class PlaylistsScreen extends BaseScreen {
    
    private ParamMap playlistsParams;
    
    public PlaylistsScreen() {
        loadPlaylists();
    }
    
    private void loadPlaylists() {
        
        // A new map is made on every call, so when there are no stored names the view gets an
        // empty map instead of old entries.
        playlistsParams = new ParamMap();
        
        String[] playlistNames = PlaylistStore.getPlaylistNames();
        if (playlistNames == null || playlistNames.length < 1)
            return;

        for (int i=0; i<playlistNames.length; i++) {
            ParamMap playlistParams = new ParamMap();
            playlistParams.setValue("name", playlistNames[i]);
            playlistsParams.setValue("playlists", playlistParams);
        }
        
    }

    public void show() {
        
        view = AppManager.loadScreen("viewplaylists.xml", playlistsParams);
        if (view != null)
            view.display();
    }
    
    public boolean handleCommand(Object token, Object[] params) {
        
        if ("playlistsongs".equals(token)) {
            
            // The first argument must be the playlist name, which opens that playlist's own
            // screen.
            String playlistName = (String)params[0];
 
            AppManager.showScreen( new PlaylistScreen(playlistName) );

            return false;

        } else if ("deleteplaylist".equals(token)) {
            
            // get selected playlist
            Widget playlistsListContainer = UiHelper.getCanvas().getDesktop().findWidget("playlists");
            Widget playlistsListItem = playlistsListContainer.getList().getSelected();

            // get playlist name
            String playlistName = playlistsListItem.getValue();
            // Nothing is deleted here: the alert names deleteplaylist_confirmed, and an item with
            // no value gets no prompt at all.
            if (playlistName != null) {

                UiHelper.alert(UiHelper.getMessage("sure_you_want_to_delete_playlist") +
                    " '" + playlistName + "'?", PopupBox.YES | PopupBox.NO, "deleteplaylist_confirmed", null);

            }
            
            return false;
            
        } else if ("deleteplaylist_confirmed".equals(token)) {
            
            // get selected playlist
            Widget playlistsListContainer = UiHelper.getCanvas().getDesktop().findWidget("playlists");
            // The name is read again from the current selection rather than passed on from the
            // prompt.
            Widget playlistsListItem = playlistsListContainer.getList().getSelected();

            // get playlist name
            String playlistName = playlistsListItem.getValue();
            PlaylistStore.deletePlaylist(playlistName);
            
            // reload the playlist names
            loadPlaylists();
            
            view = AppManager.loadScreen("viewplaylists.xml", playlistsParams);
            if (view != null)
                view.display();
            
            
            return false;
        }
        
        return true;
    }
}

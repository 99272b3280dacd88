package com.pelvazo.screens;

import b.a.a.a.z;
import b.a.a.d.d;
import b.a.a.d.a.a_2;
import com.pelvazo.app.AppManager;
import com.pelvazo.library.PlaylistStore;

public final class PlaylistsScreen extends BaseScreen {
    
    private a_2 playlistsParams;
    
    public PlaylistsScreen() {
        loadPlaylists();
    }
    
    private void loadPlaylists() {
        
        playlistsParams = new a_2();
        
        String[] playlistNames = PlaylistStore.getPlaylistNames();
        if (playlistNames == null || playlistNames.length < 1)
            return;

        for (int i=0; i<playlistNames.length; i++) {
            a_2 playlistParams = new a_2();
            playlistParams.a("name", playlistNames[i]);
            playlistsParams.a("playlists", playlistParams);
        }
        
    }

    public void show() {
        
        view = AppManager.loadScreen("viewplaylists.xml", playlistsParams);
        if (view != null)
            view.w();
    }
    
    public boolean handleCommand(Object token, Object[] params) {
        
        if ("playlistsongs".equals(token)) {
            
            String playlistName = (String)params[0];
 
            AppManager.showScreen( new PlaylistScreen(playlistName) );

            return false;

        } else if ("deleteplaylist".equals(token)) {
            
            // get selected playlist
            z playlistsListContainer = d.c().b().j("playlists");
            z playlistsListItem = playlistsListContainer.b().a();

            // get playlist name
            String playlistName = playlistsListItem.y();
            if (playlistName != null) {

                d.a(d.e("sure_you_want_to_delete_playlist") +
                    " '" + playlistName + "'?", 768, "deleteplaylist_confirmed", null);

            }
            
            return false;
            
        } else if ("deleteplaylist_confirmed".equals(token)) {
            
            // get selected playlist
            z playlistsListContainer = d.c().b().j("playlists");
            z playlistsListItem = playlistsListContainer.b().a();

            // get playlist name
            String playlistName = playlistsListItem.y();
            PlaylistStore.deletePlaylist(playlistName);
            
            // reload the playlist names
            loadPlaylists();
            
            view = AppManager.loadScreen("viewplaylists.xml", playlistsParams);
            if (view != null)
                view.w();
            
            
            return false;
        }
        
        return true;
    }
}

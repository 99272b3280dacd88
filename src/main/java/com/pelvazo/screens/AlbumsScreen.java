package com.pelvazo.screens;

import b.a.a.a.z;
import b.a.a.d.d;
import b.a.a.d.a.a_2;
import com.pelvazo.app.AppManager;
import com.pelvazo.player.AlbumList;
import com.pelvazo.library.Album;
import com.pelvazo.library.PlaylistStore;
import com.pelvazo.library.Track;
import java.util.Enumeration;
import java.util.Vector;

public final class AlbumsScreen extends BaseScreen {

    private AlbumList albumList;

    public AlbumsScreen() {
        this(new AlbumList());
    }

    public AlbumsScreen(a_2 params) {

        this.albumList = (AlbumList) params;
    }

    public void show() {

        view = AppManager.loadScreen("viewalbums.xml", albumList);
        view.w();
    }

    public boolean handleCommand(Object token, Object[] params) {

        if (!super.handleCommand(token, params))
            return false;

        if ("prevpage".equals(token)) {

            albumList.previousPage();
            return false;

        } else if ("nextpage".equals(token)) {

            albumList.nextPage();
            return false;

        } else if ("playlistoptions".equals(token)) {

            a_2 popupParams = new a_2();

            if (albumList.source == null) {
                popupParams.a("all.enabled", "false");
            } else {
                popupParams.a("all.enabled", "true");
            }

            z topItem = d.b(
                "playlist_options_pop.xml", popupParams);

            popup = d.a("", -1, topItem,
                "cancel",
                "playlist_close",
                null, null, null);
            return false;

        } else if ("playlist_addselected".equals(token)) {

            if (popup != null) {
                popup.aa();
                popup = null;
            }

            // get selected album
            z albumListContainer = d.c().b().j("albumlist");
            z albumListItem = albumListContainer.b().a();

            // get selected album index
            String selectedIndexStr = albumListItem.y();
            if (selectedIndexStr == null)
                return false;

            int selectedIndex = Integer.parseInt(selectedIndexStr);
            Album selectedAlbum = (Album) AppManager.getMusicLibrary()
                .getAlbums().elementAt(
                    selectedIndex);

            d.a(d.e("add")
                + " '" + selectedAlbum.name + "' " + d.e("to_a_playlist"),
                768, "playlist_addselected_confirmed", "");
            return false;

        } else if ("playlist_addselected_confirmed".equals(token)) {

            if (popup != null) {
                popup.aa();
                popup = null;
            }

            z albumListContainer = d.c().b().j("albumlist");
            z albumListItem = albumListContainer.b().a();

            // get selected album index
            String selectedIndexStr = albumListItem.y();
            if (selectedIndexStr == null)
                return false;

            int selectedIndex = Integer.parseInt(selectedIndexStr);
            Album selectedAlbum = (Album) AppManager.getMusicLibrary()
                .getAlbums().elementAt(
                    selectedIndex);

            // collect the tracks of the selected album
            a_2 popupParams = new a_2();
            Vector selectedTracksParamList = new Vector();
            Enumeration tracksIt = selectedAlbum.getTracks().elements();
            while (tracksIt.hasMoreElements()) {

                Track track = (Track) tracksIt.nextElement();
                
                selectedTracksParamList.addElement(track);

            }

            // get playlist names
            String[] playlistNames = PlaylistStore.getPlaylistNames();

            if (playlistNames == null || playlistNames.length < 1) {

                // empty, no prompt needed to ask which playlist we are adding
                // to
                d.a().a("playlist_createnew_pop",
                    new Object[] { selectedTracksParamList });
                return false;
            }

            popupParams.a("tracks", selectedTracksParamList);
            for (int i = 0; i < playlistNames.length; i++) {
                a_2 playlistParams = new a_2();
                playlistParams.a("name", playlistNames[i]);
                popupParams.a("playlists", playlistParams);
            }

            z topItem = d.b("playlist_addto_pop.xml", popupParams);

            // attach popupParams to the top level widget
            topItem.g("pop");
            topItem.a(popupParams);

            popup = d.a("", -1, topItem,
                "cancel",
                "playlist_close",
                null, null, null);

            return false;

        } else if ("playlist_addall".equals(token)) {

            if (popup != null) {
                popup.aa();
                popup = null;
            }

            d.a(d.e("add_all_albums_pl"),
                768, "playlist_addall_confirmed", "");

            return false;

        } else if ("playlist_addall_confirmed".equals(token)) {

            if (popup != null) {
                popup.aa();
                popup = null;
            }

            // collect the tracks of all albums
            a_2 popupParams = new a_2();
            Vector selectedTracksParamList = new Vector();
            Enumeration albumsIt = albumList.source.getAllAlbums().elements();
            while (albumsIt.hasMoreElements()) {
                Album album = (Album) albumsIt.nextElement();
                Enumeration tracksIt = album.getTracks().elements();
                while (tracksIt.hasMoreElements()) {
                    
                    Track track = (Track) tracksIt.nextElement();
                    selectedTracksParamList.addElement(track);
                    
                }
            }
            
            // get playlist names
            String[] playlistNames = PlaylistStore.getPlaylistNames();

            if (playlistNames == null || playlistNames.length < 1) {

                // empty, no prompt needed to ask which playlist we are adding
                // to
                d.a().a("playlist_createnew_pop",
                    new Object[] { selectedTracksParamList });
                return false;
            }

            popupParams.a("tracks", selectedTracksParamList);
            for (int i = 0; i < playlistNames.length; i++) {
                a_2 playlistParams = new a_2();
                playlistParams.a("name", playlistNames[i]);
                popupParams.a("playlists", playlistParams);
            }

            z topItem = d.b("playlist_addto_pop.xml", popupParams);

            // attach popupParams to the top level widget
            topItem.g("pop");
            topItem.a(popupParams);

            popup = d.a("", -1, topItem,
                "cancel",
                "playlist_close",
                null, null, null);

            return false;
        }

        return true;
    }
}

/*
 * Shows the library's albums a page at a time and lets the user add the tracks of one album, or of
 * every album, to a playlist. The AlbumList is both the paging model and the data bound to
 * viewalbums.xml. Adding takes two commands. A first token shows a yes/no alert that names a
 * matching *_confirmed token. That second token collects the Track objects into a Vector, then
 * either sends them to playlist_createnew_pop when no playlists exist or opens
 * playlist_addto_pop.xml with the tracks and playlist names attached.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import com.pelvazo.app.AppManager;
import com.pelvazo.player.AlbumList;
import com.pelvazo.data.Album;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;
import java.util.Enumeration;
import java.util.Vector;

public final class AlbumsScreen extends BaseScreen {

    /**
     * Paging model given to the view; when its source is null, the add-all option is disabled, and
     * playlist_addall_confirmed reads its source.
     */
    private AlbumList albumList;

    public AlbumsScreen() {
        this(new AlbumList());
    }

    public AlbumsScreen(ParamMap params) {

        // The argument must really be an AlbumList, because it is cast straight to one; any other
        // ParamMap throws ClassCastException here.
        this.albumList = (AlbumList) params;
    }

    public void show() {

        // The layout is bound to albumList itself, so later previousPage and nextPage calls change
        // the data the view shows.
        view = AppManager.loadScreen("viewalbums.xml", albumList);
        view.display();
    }

    public boolean handleCommand(Object token, Object[] params) {

        // A false result from the base screen means the token was consumed, so this screen stops
        // and passes that result on.
        if (!super.handleCommand(token, params))
            return false;

        if ("prevpage".equals(token)) {

            albumList.previousPage();
            return false;

        } else if ("nextpage".equals(token)) {

            albumList.nextPage();
            return false;

        } else if ("playlistoptions".equals(token)) {

            ParamMap popupParams = new ParamMap();

            // The popup layout reads all.enabled as a string flag: with no source there is nothing
            // to collect for add-all, so that entry is turned off.
            if (albumList.source == null) {
                popupParams.setValue("all.enabled", "false");
            } else {
                popupParams.setValue("all.enabled", "true");
            }

            Widget topItem = UiHelper.loadWidget(
                "playlist_options_pop.xml", popupParams);

            // The popup is kept in the inherited popup field so that the later add branches can
            // close it before they open their own dialog.
            popup = UiHelper.showPopup("", -1, topItem,
                "cancel",
                "playlist_close",
                null, null, null);
            return false;

        } else if ("playlist_addselected".equals(token)) {

            if (popup != null) {
                popup.close();
                popup = null;
            }

            // get selected album
            Widget albumListContainer = UiHelper.getCanvas().getDesktop().findWidget("albumlist");
            // The list item's value holds the album's position as text; for example, "3" selects
            // the fourth element of the library's album Vector.
            Widget albumListItem = albumListContainer.getList().getSelected();

            // get selected album index
            String selectedIndexStr = albumListItem.getValue();
            // An item with no value gives nothing to add, so the command is dropped without a
            // message.
            if (selectedIndexStr == null)
                return false;

            int selectedIndex = Integer.parseInt(selectedIndexStr);
            Album selectedAlbum = (Album) AppManager.getMusicLibrary()
                .getAlbums().elementAt(
                    selectedIndex);

            // Only a confirmation is shown here; the alert is given the token
            // playlist_addselected_confirmed, and that branch reads the selection again instead of
            // receiving the album.
            UiHelper.alert(UiHelper.getMessage("add")
                + " '" + selectedAlbum.name + "' " + UiHelper.getMessage("to_a_playlist"),
                PopupBox.YES | PopupBox.NO, "playlist_addselected_confirmed", "");
            return false;

        } else if ("playlist_addselected_confirmed".equals(token)) {

            if (popup != null) {
                popup.close();
                popup = null;
            }

            // The selection is looked up again because the alert carries no album; whatever item
            // is selected at that moment is the one added.
            Widget albumListContainer = UiHelper.getCanvas().getDesktop().findWidget("albumlist");
            Widget albumListItem = albumListContainer.getList().getSelected();

            // get selected album index
            String selectedIndexStr = albumListItem.getValue();
            if (selectedIndexStr == null)
                return false;

            int selectedIndex = Integer.parseInt(selectedIndexStr);
            Album selectedAlbum = (Album) AppManager.getMusicLibrary()
                .getAlbums().elementAt(
                    selectedIndex);

            // collect the tracks of the selected album
            ParamMap popupParams = new ParamMap();
            // Tracks are copied one by one, in album order, into a new Vector, so the list passed
            // on is a separate Vector from the album's own.
            Vector selectedTracksParamList = new Vector();
            Enumeration tracksIt = selectedAlbum.getTracks().elements();
            while (tracksIt.hasMoreElements()) {

                Track track = (Track) tracksIt.nextElement();
                
                selectedTracksParamList.addElement(track);

            }

            // get playlist names
            String[] playlistNames = PlaylistStore.getPlaylistNames();

            // With no saved playlists there is nothing to choose from, so the tracks go straight
            // to the create-new-playlist command as its only argument.
            if (playlistNames == null || playlistNames.length < 1) {

                // empty, no prompt needed to ask which playlist we are adding
                // to
                UiHelper.getFrameHandler().handleCommand("playlist_createnew_pop",
                    new Object[] { selectedTracksParamList });
                return false;
            }

            popupParams.setValue("tracks", selectedTracksParamList);
            // Each name is wrapped in its own ParamMap under the key name and set under playlists,
            // the entries the add-to layout is loaded with.
            for (int i = 0; i < playlistNames.length; i++) {
                ParamMap playlistParams = new ParamMap();
                playlistParams.setValue("name", playlistNames[i]);
                popupParams.setValue("playlists", playlistParams);
            }

            Widget topItem = UiHelper.loadWidget("playlist_addto_pop.xml", popupParams);

            // attach popupParams to the top level widget
            topItem.setId("pop");
            // The id pop and the data provider make popupParams, including its tracks, reachable
            // from the popup's top widget after it is shown.
            topItem.setDataProvider(popupParams);

            popup = UiHelper.showPopup("", -1, topItem,
                "cancel",
                "playlist_close",
                null, null, null);

            return false;

        } else if ("playlist_addall".equals(token)) {

            if (popup != null) {
                popup.close();
                popup = null;
            }

            // No selection is needed for add-all, so this branch only asks for confirmation under
            // playlist_addall_confirmed.
            UiHelper.alert(UiHelper.getMessage("add_all_albums_pl"),
                PopupBox.YES | PopupBox.NO, "playlist_addall_confirmed", "");

            return false;

        } else if ("playlist_addall_confirmed".equals(token)) {

            if (popup != null) {
                popup.close();
                popup = null;
            }

            // collect the tracks of all albums
            ParamMap popupParams = new ParamMap();
            Vector selectedTracksParamList = new Vector();
            // Walks every album of albumList.source and flattens the tracks of each into one
            // Vector, in album order and then track order; the options popup sets all.enabled to
            // false when source is null.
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
                UiHelper.getFrameHandler().handleCommand("playlist_createnew_pop",
                    new Object[] { selectedTracksParamList });
                return false;
            }

            popupParams.setValue("tracks", selectedTracksParamList);
            for (int i = 0; i < playlistNames.length; i++) {
                ParamMap playlistParams = new ParamMap();
                playlistParams.setValue("name", playlistNames[i]);
                popupParams.setValue("playlists", playlistParams);
            }

            Widget topItem = UiHelper.loadWidget("playlist_addto_pop.xml", popupParams);

            // attach popupParams to the top level widget
            topItem.setId("pop");
            topItem.setDataProvider(popupParams);

            popup = UiHelper.showPopup("", -1, topItem,
                "cancel",
                "playlist_close",
                null, null, null);

            return false;
        }

        // Tokens not matched here return true, the opposite of every handled branch.
        return true;
    }
}

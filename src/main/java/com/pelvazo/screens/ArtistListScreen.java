/*
 * Shows the artist list screen and turns its commands into paging and into adding an artist's
 * whole discography to a playlist. handleCommand passes every tag to BaseScreen first and
 * continues only when that returns true. The paging tags move the ArtistListBinding that the
 * screen layout is loaded with. Adding takes two steps: a YES/NO alert, then, on the confirmed
 * tag, the selected artist's tracks go either to a new-playlist popup or to a chooser listing the
 * stored playlists.
 */
package com.pelvazo.screens;

import java.util.Enumeration;
import java.util.Vector;

import com.pelvazo.app.AppManager;
import com.pelvazo.data.Album;
import com.pelvazo.data.Artist;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;
import com.pelvazo.model.ArtistListBinding;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import uikit.j2me.widgets.controls.Widget;

public final class ArtistListScreen extends BaseScreen {
    private ArtistListBinding artists;

    public ArtistListScreen() {
        this(new ArtistListBinding());
    }

    /**
     * The map passed in must be an ArtistListBinding; the cast throws ClassCastException
     * otherwise.
     */
    private ArtistListScreen(ParamMap artists) {
        this.artists = (ArtistListBinding) artists;
    }

    public void show() {
        // The view is loaded with the same binding object that the paging commands below move.
        view = AppManager.loadScreen("viewartists.xml", artists);
        view.open();
    }

    public boolean handleCommand(Object tag, Object[] args) {
        // A false result from BaseScreen stops handling here; the tags handled below also return
        // false, while unknown tags return true.
        if (!super.handleCommand(tag, args)) {
            return false;
        }

        if ("prevpage".equals(tag)) {
            //iterator for paging
            artists.previousPage();
            return false;
        } else if ("nextpage".equals(tag)) {
            //iterator for paging
            artists.nextPage();
            return false;
        } else if ("playlist_addselected".equals(tag)) {
            // Closes any popup still open on this screen before a new alert is raised.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }

            Widget listView = UiHelper.getCanvas().getDesktop().findWidget("artistlist");
            Widget selectedItem;
            String sIndex;

            // The selected row's value is the artist's index as a decimal string, parsed below and
            // used as a position in the library's artist vector.
            if ((sIndex = (selectedItem = listView.getList().getSelected()).getValue()) == null) {
                // Malformed
                return false;
            }

            int index = Integer.parseInt(sIndex);

            // Look up the selected artist
            Artist artist;
            StringBuffer sb =
                    new StringBuffer();

            artist = (Artist)
                    AppManager.getLibrary().getArtists().elementAt(index);

            sb.append(UiHelper.getMessage("add_all_albums_from")).append(" '").append(artist.name).
                    append("' ").append(UiHelper.getMessage("to_a_playlist"));

            // The confirmed tag handled next reads the current selection again instead of keeping
            // this artist.
            UiHelper.alert(sb.toString(), PopupBox.YES | PopupBox.NO,
                    "playlist_addselected_confirmed", "");

            return false;
        } else if ("playlist_addselected_confirmed".equals(tag)) {
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }

            Widget listView = UiHelper.getCanvas().getDesktop().findWidget("artistlist");
            Widget selectedItem;
            String sIndex;

            if ((sIndex = (selectedItem = listView.getList().getSelected()).getValue()) == null) {
                // Malformed
                return false;
            }

            int index = Integer.parseInt(sIndex);

            // Look up the selected artist
            Artist artist;

            artist = (Artist)
                    AppManager.getLibrary().getArtists().elementAt(index);

            ParamMap p = new ParamMap();
            // Flattens the artist's albums into one vector, album by album in stored order, with
            // each album's tracks in their own order.
            Vector allTracks = new Vector();
            Enumeration e = artist.getAlbums().elements();
            while (e.hasMoreElements())
            {
                Album alb = (Album)e.nextElement();
                Enumeration e2 = alb.getTracks().elements();
                while (e2.hasMoreElements())
                {
                    Track trk = (Track)e2.nextElement();
                    allTracks.addElement(trk);
                }
            }

            String[] playlistNames = PlaylistStore.getPlaylistNames();

            // With no stored playlists the tracks go as the sole argument of
            // playlist_createnew_pop; otherwise a chooser popup is built.
            if (playlistNames == null || playlistNames.length < 1) {
                //forward to pop with any needed information
                UiHelper.getFrameHandler().handleCommand("playlist_createnew_pop",
                        new Object[]{allTracks});
            } else {
                p.add("tracks", allTracks);

                // Each name is added under the same "playlists" key, giving one child map per
                // playlist for the popup layout to list.
                for (int i = 0; i < playlistNames.length; i++) {
                    ParamMap pmap = new ParamMap();
                    pmap.add("name", playlistNames[i]);
                    p.add("playlists", pmap);
                }

                Widget view = UiHelper.loadWidget("playlist_addto_pop.xml", p);
                view.setId("pop");
                view.setBinding(p);

                // Kept in popup so the next playlist command dismisses it first.
                popup = UiHelper.showPopup("", -1, view, "cancel", "playlist_close", null, null, null);
            }

            return false;
        }

        return true;
    }
}

/*
 * Handles application-wide commands at the root of the screen stack: showing the splash once, home
 * and back navigation, exit confirmation, opening library albums and tracks, the player, and
 * paging. Each command tag is matched in turn. Navigation tags push screens through AppManager or
 * pop the top frame through the frame handler. Tags it consumes return false, while paging tags
 * and unknown ones return true, and unknown tags are logged with their arguments.
 */
package com.pelvazo.screens;

import com.pelvazo.app.AppManager;
import com.pelvazo.data.Album;
import com.pelvazo.data.Artist;
import com.pelvazo.media.TrackListModel;
import com.pelvazo.player.AlbumList;
import com.pelvazo.model.IPaginatable;
import com.pelvazo.player.LyricsPlayer;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.util.navigation.ScreenHandler;

public final class RootFrame implements ScreenHandler {
    /**
     * Static, so the splash appears once per class load even if RootFrame is shown again or
     * rebuilt.
     */
    private static boolean splashShown;

    public final void show() {
        if (!splashShown) {
            Widget splashView = UiHelper.loadWidget("/xml/splash.xml", null);
            // The delay comes from the splash.delay setting, and firsthome is the command named
            // for after the splash, handled below.
            UiHelper.splash(AppManager.getSettings().getInt("splash.delay"), splashView, "firsthome");
            splashShown = true;
        }
    }

    public final boolean handleCommand(Object tag, Object[] args) {
        if ("exit".equals(tag)) {
            //ask for confirmation
            UiHelper.alert(UiHelper.getMessage("exit.prompt"),
                    PopupBox.YES | PopupBox.NO, "!exit", null);
            return false;
        } else if ("home".equals(tag)) {

            // Go to home screen
            AppManager.clearScreens();
            AppManager.showScreen(new HomeScreen());
            return false;

        } else if ("firsthome".equals(tag)) {

            // First home screen
            AppManager.showScreen(new HomeScreen());
            return false;

        } else if ("back".equals(tag)) {

            // Go back one screen
            UiHelper.getFrameHandler().remove(UiHelper.getFrameHandler().getTopFrame());
            return false;

        } else if ("load".equals(tag)) {

            // Load a pre-made screen
            if (args == null || args.length == 0 || args[0] == null) {
                return false;
            } else {
                AppManager.showScreen(new ResultsScreen((String) args[0]));
                return false;
            }
        } else if ("viewalbumsbyartist".equals(tag)) {
            // args[0] must be a decimal index into the library's artist vector, so "3" selects its
            // fourth artist; the same holds for albums below.
            int artistIndex = Integer.parseInt((String) args[0]);

            Artist artist;

            if ((artist = (Artist) AppManager.getLibrary().getArtists().elementAt(artistIndex)) == null) {
                UiHelper.showMessage(UiHelper.getMessage("artist_data_not_found"));
            }

            AppManager.showScreen(new AlbumsScreen(new AlbumList(
                    artist)));

            return false;

        } else if ("viewsongsbyalbum".equals(tag)) {
            int albumIndex = Integer.parseInt((String) args[0]);

            Album album;
            if ((album = (Album) AppManager.getLibrary().getAlbums().elementAt(albumIndex)) == null) {
                UiHelper.showMessage(UiHelper.getMessage("album_data_not_found"));
            }

            AppManager.showScreen(new TrackListScreen(new TrackListModel(album)));

            return false;
        } else if ("currentplayer".equals(tag)) {
            //push player onto the dialog stack
            LyricsPlayer player = AppManager.getPlayer();

            // The player screen opens only when the player has tracks.
            if (player.hasTracks()) {
                AppManager.showScreen(new PlayerScreen(player));
            } else {
                UiHelper.showMessage(UiHelper.getMessage("havent_selected_music"));
            }

            return false;

        } else if ("playpause".equals(tag)) {
            LyricsPlayer player;
            (player = AppManager.getPlayer()).togglePlayback();

            return false;

        } else if ("prevpage".equals(tag)) {

            // Prev action for current page
            ParamMap map;
            // Paging acts on the desktop's current data provider only when it implements
            // IPaginatable; otherwise nothing happens.
            if ((map = UiHelper.getCanvas().getDesktop().getDataProvider()) != null &&
                    (map instanceof IPaginatable)) {

                ((IPaginatable) map).previousPage();
            }

        } else if ("nextpage".equals(tag)) {

            // Next action for current page
            ParamMap map;

            if ((map = UiHelper.getCanvas().getDesktop().getDataProvider()) != null &&
                    (map instanceof IPaginatable)) {

                ((IPaginatable) map).nextPage();
            }

        } else {
            // Unknown tags are logged with each argument and still return true.
            System.out.println("[rootframe] unhandled event message: " + tag);
            if (args != null) {
                System.out.println("args: " + args.length);
                for (int i = 0; i < args.length; i++) {
                    System.out.println("    arg " + i + ": " + args[i]);
                }
            }
        }
        return true;
    }

    public final void onHide() {
    }
}

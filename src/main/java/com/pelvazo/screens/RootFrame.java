package com.pelvazo.screens;

import com.pelvazo.core.App;
import com.pelvazo.data.Album;
import com.pelvazo.data.Artist;
import com.pelvazo.model.AlbumTracksBinding;
import com.pelvazo.model.ArtistAlbumsBinding;
import com.pelvazo.model.IPaginatable;
import com.pelvazo.model.Player;
import ui.toolkit.core.display.UiToolkit;
import ui.toolkit.core.display.binding.ParamMap;
import ui.toolkit.core.widget.Widget;
import ui.toolkit.screen.api.Screen;

/**
 * Root command handler: it covers navigation, library drill-down, the player and paging, and logs
 * any tag it does not recognise.
 */
public final class RootFrame implements Screen {
    /**
     * Static, so the splash appears at most once per process even if a new frame is shown.
     */
    private static boolean splashShown;

    public final void show() {
        if (!splashShown) {
            Widget splashView = UiToolkit.buildView("/xml/splash.xml", null);
            // The splash dispatches "firsthome" when it ends, which opens the first home screen
            // without clearing the stack.
            UiToolkit.splash(App.settings().getInt("splash.delay"), splashView, "firsthome");
            splashShown = true;
        }
    }

    public final boolean handleCommand(Object tag, Object[] args) {
        if ("exit".equals(tag)) {
            //ask for confirmation
            UiToolkit.notice(UiToolkit.localize("exit.prompt"),
                    768, "!exit", null);
            return false;
        } else if ("home".equals(tag)) {

            // Go to home screen
            App.clearScreens();
            App.showScreen(new HomeScreen());
            return false;

        } else if ("firsthome".equals(tag)) {

            // First home screen
            App.showScreen(new HomeScreen());
            return false;

        } else if ("back".equals(tag)) {

            // Go back one screen
            UiToolkit.screens().remove(UiToolkit.screens().current());
            return false;

        } else if ("load".equals(tag)) {

            // Load a pre-made screen
            if (args == null || args.length == 0 || args[0] == null) {
                return false;
            } else {
                App.showScreen(new ResultsScreen((String) args[0]));
                return false;
            }
        } else if ("viewalbumsbyartist".equals(tag)) {
            // args[0] is a decimal index string. A non-numeric value throws NumberFormatException,
            // and an out-of-range value makes elementAt throw.
            int artistIndex = Integer.parseInt((String) args[0]);

            Artist artist;

            if ((artist = (Artist) App.library().getArtists().elementAt(artistIndex)) == null) {
                UiToolkit.alert(UiToolkit.localize("artist_data_not_found"));
            }

            // Runs even when the artist is null, after the alert.
            App.showScreen(new AlbumsScreen(new ArtistAlbumsBinding(
                    artist)));

            return false;

        } else if ("viewsongsbyalbum".equals(tag)) {
            int albumIndex = Integer.parseInt((String) args[0]);

            Album album;
            if ((album = (Album) App.library().getAlbums().elementAt(albumIndex)) == null) {
                UiToolkit.alert(UiToolkit.localize("album_data_not_found"));
            }

            App.showScreen(new TrackListScreen(new AlbumTracksBinding(album)));

            return false;
        } else if ("currentplayer".equals(tag)) {
            //push player onto the dialog stack
            Player player = App.player();

            if (player.hasTrack()) {
                App.showScreen(new PlayerScreen(player));
            } else {
                UiToolkit.alert(UiToolkit.localize("havent_selected_music"));
            }

            return false;

        } else if ("playpause".equals(tag)) {
            Player player;
            (player = App.player()).togglePlay();

            return false;

        } else if ("prevpage".equals(tag)) {

            // Prev action for current page
            ParamMap map;
            // Paging applies only when the current content's binding supports it; otherwise the
            // command does nothing. Both branches fall through to return true.
            if ((map = UiToolkit.desktop().currentFrame().getContent().getBinding()) != null &&
                    (map instanceof IPaginatable)) {

                ((IPaginatable) map).previousPage();
            }

        } else if ("nextpage".equals(tag)) {

            // Next action for current page
            ParamMap map;

            if ((map = UiToolkit.desktop().currentFrame().getContent().getBinding()) != null &&
                    (map instanceof IPaginatable)) {

                ((IPaginatable) map).nextPage();
            }

        } else {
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

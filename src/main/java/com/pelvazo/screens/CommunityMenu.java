/*
 * Drives the community menu: handleCommand turns lyrics searches, translation, chart and font
 * commands into background tasks run through TaskRunner, and onEvent, called back for those tasks,
 * turns their results into ResultsScreen views. Fields carry state between the two: the last
 * search terms are kept so a translated search can be rerun, translateView holds whichever
 * translation popup is open, and showInline tells the lyrics result whether to replace the top
 * screen or open a new one. Translation runs in the order translate, translate_confirmed, the
 * language list result, then select_translate_language.
 */
package com.pelvazo.screens;

import com.pelvazo.app.AppManager;
import com.pelvazo.media.Track;
import com.pelvazo.lyrics.Lyrics;
import com.pelvazo.model.CountryListBinding;
import com.pelvazo.player.Language;
import com.pelvazo.model.RecordBinding;
import com.pelvazo.model.RegionListBinding;
import com.pelvazo.remote.ChartsTask;
import com.pelvazo.remote.CountryListTask;
import com.pelvazo.remote.LanguageListTask;
import com.pelvazo.remote.LyricsSearchTask;
import com.pelvazo.remote.LyricsTask;
import com.pelvazo.remote.MuzeSearchTask;
import com.pelvazo.remote.RegionListTask;
import appkit.j2me.base.tasks.TaskListener;
import appkit.j2me.base.tasks.ResultRecord;
import appkit.j2me.base.tasks.TaskEvent;
import appkit.j2me.base.tasks.TaskRunner;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.util.navigation.ScreenHandler;

/**
 * Registers itself as the listener of every task it starts, and onEvent has a branch for each of
 * those seven task classes.
 */
public final class CommunityMenu extends BaseScreen implements TaskListener {

    private String searchQuery;     //free-text query used for the lyrics search
    private String searchArtist;    //If querying by artist/title, this is query artist
    private String searchTitle;     //If querying by artist/title, this is query title
    private PopupBox translateView;      //Dialog shown while loading or choosing a translation language
    /**
     * Set false by a direct artist-and-title search and true by a translated rerun; read when
     * LyricsTask results arrive to choose between replacing the top screen and pushing a new one.
     */
    private boolean showInline;

    public void show() {
        view = AppManager.loadScreen("community_menu.xml", null);
        view.open();
    }

    public boolean handleCommand(Object tag, Object[] args) {

        if ("lyricssearch".equals(tag)) {
            // args holds the artist, then an optional title and query; a missing trailing argument
            // counts as null, so a one-element array searches by artist only.
            String artist = (String) args[0];
            String title = (args.length > 1 ? (String) args[1] : null);
            String query = (args.length > 2 ? (String) args[2] : null);

            //Fix empty-string vs null-string to make following logic easier
            if (artist != null && artist.length() == 0) artist = null;
            if (title != null && title.length() == 0) title = null;
            if (query != null && query.length() == 0) query = null;

            // Stored even when no search starts, so a later translation reruns the most recent
            // terms.
            searchArtist = artist;
            searchTitle = title;
            searchQuery = query;

            // Dispatch order: any query wins; then artist alone, title alone, or both. For {"",
            // "Hello", null} the empty artist became null, so a title search runs as
            // MuzeSearchTask(2, null, null, "Hello").
            if (query != null) {
                //Text search
                TaskRunner.run(new LyricsSearchTask(query), this);
            } else if (artist != null && title == null) {
                //Artist search
                TaskRunner.run(new MuzeSearchTask(1,
                        artist, null, null), this);
            } else if (title != null && artist == null) {
                //Song search
                TaskRunner.run(new MuzeSearchTask(2,
                        artist, null, title), this);
            } else if (artist != null && title != null) {
                //Query for lyrics directly
                Track track = new Track();
                track.artist = artist;
                track.title = title;
                showInline = false;
                TaskRunner.run(new LyricsTask(track), this);
            } else {
                // Reached only when artist, title and query are all null or empty.
                UiHelper.showMessage(UiHelper.getMessage("comm.enter_artist_title_phrase"));
            }

            return false;
        } else if ("search_songs_by_album".equals(tag)) {
            String artist = (String) args[0];
            String album = (String) args[1];

            TaskRunner.run(new MuzeSearchTask(2,
                    artist, album, null), this);

            return false;
        } else if ("translate".equals(tag)) {
            //display a confirmation notice for the user
            UiHelper.alert(UiHelper.getMessage("translate.notice"), PopupBox.OK, "translate_confirmed", "");
            return false;
        } else if ("translate_confirmed".equals(tag)) {
            //put up a temporary notice until the language list request is done
            translateView = UiHelper.showTextPopup(null, -1, UiHelper.getMessage("loading.languages"), null, null, null, null, null);
            AppManager.refresh();

            TaskRunner.run(new LanguageListTask(), this);
            return false;
        } else if ("select_translate_language".equals(tag)) {
            // Closes the language chooser opened from the language list result.
            if (translateView != null) translateView.dismiss();

            String targetLang = (String) args[0];
            if (targetLang != null) {
                // The "default" entry, ignoring surrounding spaces, becomes a null target
                // language.
                if ("default".equals(targetLang.trim())) {
                    targetLang = null;
                }

                // Reruns the last saved search with the chosen language: a text query first, else
                // artist plus title; nothing runs when only an artist or only a title was saved.
                if (searchQuery != null && searchQuery.length() > 0) {
                    TaskRunner.run(new LyricsSearchTask(searchQuery, targetLang), this);
                } else if (searchArtist != null && searchTitle != null) {
                    //Query for lyrics directly
                    Track track = new Track();
                    track.artist = searchArtist;
                    track.title = searchTitle;
                    // Marks the coming lyrics result to replace the current top screen rather than
                    // stack another on it.
                    showInline = true;
                    TaskRunner.run(new LyricsTask(track, targetLang), this);
                }
            }

            return false;

        } else if ("top50".equals(tag)) {

            // Chart requests differ only in kind and place: songs with no place here, artists for
            // a country code, or artists for "US" plus a state.
            TaskRunner.run(new ChartsTask("songs", 30, null, null), this);
            return false;
        } else if ("top50_countries".equals(tag)) {
            TaskRunner.run(new CountryListTask(), this);
            return false;
        } else if ("top50_states".equals(tag)) {
            TaskRunner.run(new RegionListTask(), this);
            return false;
        } else if ("top50_country".equals(tag)) {
            // A chosen country (or a US state) charts its top artists
            TaskRunner.run(new ChartsTask("artists", 30, (String) args[0], null), this);
            return false;
        } else if ("top50_state".equals(tag)) {
            // A state chart is always requested under the "US" country code, with the state taken
            // from args[0].
            TaskRunner.run(new ChartsTask("artists", 30, "US", (String) args[0]), this);
            return false;
        } else if ("fontsm".equals(tag)) {
            // Font commands resize the widget with id lyricsview on the current desktop.
            Widget lyricsView = UiHelper.getCanvas().getDesktop().findWidget("lyricsview");
            lyricsView.setFontSize("small");
            return false;
        } else if ("fontmed".equals(tag)) {
            Widget lyricsView = UiHelper.getCanvas().getDesktop().findWidget("lyricsview");
            lyricsView.setFontSize("medium");
            return false;
        } else if ("fontlrg".equals(tag)) {
            Widget lyricsView = UiHelper.getCanvas().getDesktop().findWidget("lyricsview");
            lyricsView.setFontSize("large");
            return false;
        }
        return true;
    }

    /**
     * Each branch checks the task class, then its status. In every branch but the language list,
     * 200 is passed to AppManager.handleTaskEvent, 300 shows the timeout message, 600 and 700 show
     * and hide the loading indicator, and 400 does nothing.
     */
    public void onEvent(TaskEvent event) {
        if (event.getTask() instanceof LyricsSearchTask) {
            switch (event.getStatus()) {
                case 100: {
                    LyricsSearchTask task = (LyricsSearchTask) event.getTask();
                    // Each result record is wrapped in a RecordBinding and added under the
                    // repeated "results" key for the results layout.
                    ResultRecord[] results = task.getResults();

                    ParamMap bindings = new ParamMap();
                    for (int i=0;i<results.length;i++) {
                        bindings.add("results", new RecordBinding(results[i]));
                    }

                    AppManager.showScreen(new ResultsScreen("community_lyrics_results.xml", bindings));
                    AppManager.refresh();

                }
                break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 400:
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        } else if (event.getTask() instanceof LyricsTask) {
            switch (event.getStatus()) {
                case 100: {
                    LyricsTask task = (LyricsTask) event.getTask();

                    Lyrics cXrayed;
                    String xray = "";
                    // Builds markup from the second entry of each lyrics line, each followed by
                    // <br/>; lines {{a,"Hi"},{b,"There"}} give "Hi<br/>There<br/>".
                    if ((cXrayed = task.getLyrics()) != null &&
                            cXrayed.lines != null && cXrayed.lines.length != 0) {
                        for (int i=0;i<cXrayed.lines.length;i++) {
                            xray += cXrayed.lines[i][1] + "<br/>";
                        }
                        System.out.println("lyrics to display:\n" + xray);
                        String lyricsText = xray;
                        Track track = task.getTrack();
                        // The view screen takes this menu, the markup text and the track the task
                        // returns.
                        final LyricsViewScreen lvs = new LyricsViewScreen(this, lyricsText, track);
                        ScreenHandler currScreen = UiHelper.getFrameHandler().getTopFrame();
                        // For a translated rerun the new view is pushed first, and the screen that
                        // was on top is removed after it, so the new view takes that screen's
                        // place on the stack.
                        if (showInline)
                        {
                            ResultsScreen rs = new ResultsScreen("community_lyrics_view.xml", lvs);
                            UiHelper.getFrameHandler().push(rs);
                            UiHelper.getFrameHandler().remove(currScreen);
                        }
                        else
                        {
                            AppManager.showScreen(new ResultsScreen("community_lyrics_view.xml", lvs));
                        }
                        AppManager.refresh();
                    } else {
                        // A null lyrics object, null lines or zero lines all lead to the no-lyrics
                        // message.
                        UiHelper.showMessage(UiHelper.getMessage("comm.no_lyrics"));
                        AppManager.refresh();
                        return;
                    }

                }
                break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 400:
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        } else if (event.getTask() instanceof LanguageListTask) {
            switch (event.getStatus()) {
                case 100: {
                    // Dismisses the loading notice from translate_confirmed; translateView is then
                    // reused for the language chooser.
                    translateView.dismiss();
                    LanguageListTask task = (LanguageListTask) event.getTask();
                    Language[] langs = task.getLanguages();
                    if (langs != null && langs.length > 0) {
                        ParamMap p = new ParamMap();
                        // Each language goes under the repeated "languages" key for
                        // language_selection_pop.xml to list.
                        for (int i= 0;i<langs.length;i++) p.add("languages", langs[i]);
                        translateView = UiHelper.showPopup("scroll", -1, UiHelper.loadWidget("language_selection_pop.xml", p), null, null, "cancel", null, null);
                        AppManager.refresh();
                    } else {
                        UiHelper.showMessage(UiHelper.getMessage("comm.translation_unavail"));
                    }
                    AppManager.refresh();
                }
                break;
                // For the language list, statuses 200, 300 and 400 all close the loading notice
                // and report translation as unavailable; other statuses are ignored.
                case 200:
                case 300:
                case 400:
                    translateView.dismiss();
                    UiHelper.showMessage(UiHelper.getMessage("comm.translation_unavail"));
                    AppManager.refresh();
                    break;
            }
        } else if (event.getTask() instanceof ChartsTask) {
            switch (event.getStatus()) {
                case 100: {
                    ChartsTask task = (ChartsTask) event.getTask();
                    // Chart records are bound like search results and are shown with the top-songs
                    // layout, whatever kind of chart was requested.
                    ResultRecord[] results = task.getCharts();

                    ParamMap bindings = new ParamMap();
                    for (int i=0;i<results.length;i++) {
                        bindings.add("results", new RecordBinding(results[i]));
                    }
                    ResultsScreen newScreen = new ResultsScreen("community_top50_songs_results.xml", bindings);
                    AppManager.showScreen(newScreen);
                    AppManager.refresh();
                }
                break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 400:
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        } else if (event.getTask() instanceof MuzeSearchTask) {
            switch (event.getStatus()) {
                case 100: {
                    MuzeSearchTask task = (MuzeSearchTask) event.getTask();

                    int mode = task.getType();
                    ResultRecord[] results = task.getSongs();
                    // The binding's own record holds whichever query fields are non-null, and the
                    // matches are added to it under "results".
                    ResultRecord searchValue = new ResultRecord();

                    if (task.getArtist() != null) {
                        searchValue.put("artist",
                                task.getArtist());
                    }

                    if (task.getAlbum() != null) {
                        searchValue.put("album",
                                task.getAlbum());
                    }

                    if (task.getTitle() != null) {
                        searchValue.put("title",
                                task.getTitle());
                    }

                    ParamMap bindings = new RecordBinding(searchValue);

                    for (int i=0;i<results.length;i++) {
                        bindings.add("results", new RecordBinding(results[i]));
                    }

                    // Type 1, used only by the artist-only search, opens the album view; type 2
                    // opens the song view when no title was given, as from search_songs_by_album,
                    // and the song-and-artist view for a title search.
                    if (mode == 1) {

                        AppManager.showScreen(new ResultsScreen("community_view_albums.xml", bindings));
                        AppManager.refresh();

                    } else {
                        if (task.getTitle() == null) {
                            AppManager.showScreen(new ResultsScreen("community_view_songs.xml", bindings));
                        } else {
                            //the track/artist search
                            AppManager.showScreen(new ResultsScreen("community_view_songsartist.xml", bindings));
                        }
                        AppManager.refresh();
                    }
                }
                break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                // Unlike the other branches, this one also refreshes after its 300, 600 and 700
                // handling.
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    AppManager.refresh();
                    break;
                case 400:
                    break;
                case 600:
                    AppManager.showLoading();
                    AppManager.refresh();
                    break;
                case 700:
                    AppManager.hideLoading();
                    AppManager.refresh();
                    break;
            }
        } else if (event.getTask() instanceof CountryListTask) {

            switch (event.getStatus()) {
                case 100: {
                    CountryListTask task = (CountryListTask) event.getTask();
                    ResultRecord[] results = task.getCountries();

                    // Country and region lists are wrapped in their own binding classes rather
                    // than in per-record RecordBindings.
                    CountryListBinding rdisp =
                            new CountryListBinding(results);

                    AppManager.showScreen(new ResultsScreen(
                            "community_top50_artists_by_country_menu.xml",
                            rdisp));
                    AppManager.refresh();
                }
                break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 400:
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        } else if (event.getTask() instanceof RegionListTask) {

            switch (event.getStatus()) {
                case 100: {
                    RegionListTask task = (RegionListTask) event.getTask();
                    ResultRecord[] results = task.getRegions();

                    RegionListBinding rdisp =
                            new RegionListBinding(results);

                    AppManager.showScreen(new ResultsScreen(
                            "community_top50_artists_by_state_menu.xml",
                            rdisp));
                    AppManager.refresh();
                }
                break;
                case 200:
                    AppManager.handleTaskEvent(event);
                    break;
                case 300:
                    UiHelper.showMessage(UiHelper.getMessage("timeout.alert"));
                    break;
                case 400:
                    break;
                case 600:
                    AppManager.showLoading();
                    break;
                case 700:
                    AppManager.hideLoading();
                    break;
            }
        }
    }
}

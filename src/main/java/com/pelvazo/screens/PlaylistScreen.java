/*
 * Displays the tracks of one named playlist and turns the list's commands into playback, removal
 * and add-to-playlist actions. The constructor loads the playlist through PlaylistStore into a
 * TrackListModel, and show binds that model to the viewsongs.xml view. Playing or shuffling clears
 * the shared library from AppManager and refills it with this playlist's tracks. It then hands the
 * library's playlist to the shared player and opens a PlayerScreen. Adding tracks runs as a chain
 * of popups: each popup's root widget gets the id "pop" and carries a ParamMap whose "tracks"
 * entry later commands read back through popupDialog. So playlist_addall has to run before
 * playlist_createnew_pop, playlist_createnew_add or playlist_addto.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.controls.Widget;
import uikit.j2me.widgets.controls.PopupBox;
import uikit.j2me.widgets.core.UiHelper;
import uikit.j2me.widgets.core.model.ParamMap;
import com.pelvazo.player.LyricsPlayer;
import com.pelvazo.media.TrackListModel;
import com.pelvazo.media.PlaylistStore;
import com.pelvazo.media.Track;
import com.pelvazo.app.AppManager;

import java.util.Vector;

/**
 * Shows the tracks of one playlist and handles the playlist commands.
 */
public final class PlaylistScreen extends BaseScreen {

	/**
	 * Model behind the view; loadTracks replaces this object, so the view has to be loaded again
	 * afterwards, as the confirmed removal does.
	 */
	private TrackListModel trackList;
	
	private String playlistName;
	
	//generic popup
	private PopupBox popupDialog;
	
	public PlaylistScreen(String playlistName) {
		this.playlistName = playlistName;
		loadTracks();
	}
	
	/**
	 * Reads the stored playlist, passing true as the second argument to PlaylistStore.loadTracks,
	 * and wraps it in a new model with playlistMode set, replacing the previous model object.
	 */
	private void loadTracks() {
		Vector jsonTracks = PlaylistStore.loadTracks(playlistName, true);		
		trackList = new TrackListModel(jsonTracks);
		trackList.playlistMode = true;
	}
	
	
	@Override
	public void show() {
		// loadView may return null, in which case nothing is displayed but the empty-list check
		// below still runs.
		view = AppManager.loadView("viewsongs.xml", trackList);
		if (view != null)
			view.display();
		
		// The null test comes first so size() is never called on a missing list; OK on the alert
		// issues the "back" command.
		if (trackList.getTracks() == null || trackList.getTracks().size() == 0) {
			UiHelper.showAlert(UiHelper.getText("no_tracks_in_playlist"), PopupBox.OK, "back", null);
		}
	}

	@Override
	public boolean handleCommand(Object commandName, Object[] params) {
		// Handled commands return false; names not matched here fall through to the final return
		// true.
		if ("shuffleall".equals(commandName)) {
			if (trackList.getTracks().size() == 0) {
				UiHelper.showMessage(UiHelper.getText("no_tracks_to_play"));
				return false;
			}
			// The library is cleared before the shuffled tracks are added, so the player gets only
			// this playlist's tracks.
			AppManager.getLibrary().clear();

			Vector tracks = trackList.getShuffledTracks();
			
			AppManager.getLibrary().addTracks(tracks);
			LyricsPlayer player = AppManager.getPlayer();
			
			player.setPlaylist(AppManager.getLibrary().getPlaylist());
			AppManager.showScreen(new PlayerScreen(player));
			return false;
		} else if ("playsongs".equals(commandName)) {
			Widget items = UiHelper.getDisplay().getCurrentScreen().findById("tracklist");
			Widget selectedTrackItem = items.getList().getSelectedItem();
			// The selected item's value is a position in the shared library, not in this playlist;
			// parseInt throws NumberFormatException if it is not a decimal integer.
			int trackPosition = Integer.parseInt(selectedTrackItem.getValue());
			Track trackToPlay = AppManager.getLibrary().getTrack(trackPosition);
			
			// The index is taken before the library is cleared, because getTrack read the
			// library's old contents; for example, value "7" naming the third track of this list
			// gives index 2, and indexOf gives -1 if the track is not in the list.
			int index = trackList.getTracks().indexOf(trackToPlay);
			AppManager.getLibrary().clear();
			AppManager.getLibrary().addTracks(trackList.getTracks());

			LyricsPlayer player = AppManager.getPlayer();
			
			player.setPlaylist(AppManager.getLibrary().getPlaylist());
			player.setTrackIndex(index);
			AppManager.showScreen(new PlayerScreen(player));
			return false;

		} else if ("prevpage".equals(commandName)) {
			trackList.previousPage();
			return false;
		} else if ("nextpage".equals(commandName)) {
			trackList.nextPage();
			return false;
		}else if ("playlistoptions".equals(commandName)) {
			ParamMap paramMap = new ParamMap();
			// all.enabled tells the options layout whether allTracks is set, passed as the string
			// "true" or "false".
			if (trackList.allTracks == null) {
				paramMap.put("all.enabled", "false");
			} else {
				paramMap.put("all.enabled", "true");
			}	
			Widget options = UiHelper.loadLayout("playlist_options_pop.xml", paramMap);
	
			// Kept so the later add-to commands can close this popup.
			popupDialog = UiHelper.showPopup("", -1, options, null, null, null, null, null);
			return false;
		} else if ("playlistremove".equals(commandName)) {
			// Only asks for confirmation; YES issues playlistremove_confirmed, and this branch
			// itself reaches the final return true.
			Widget items = UiHelper.getDisplay().getCurrentScreen().findById("tracklist");
			Widget selectedTrackItem = items.getList().getSelectedItem();
			if (selectedTrackItem.getValue() == null)
				return false;
		
			int trackPosition = Integer.parseInt(selectedTrackItem.getValue());
			Track track = AppManager.getLibrary().getTrack(trackPosition);
			
			UiHelper.showAlert(UiHelper.getText("sure_you_want_to_delete_track") + 
					" '" + track.title + "' " + UiHelper.getText("from_this_playlist"), 
					PopupBox.YES | PopupBox.NO, "playlistremove_confirmed", null);
		} else if ("playlistremove_confirmed".equals(commandName)) {
			// The selection is read again because the alert carries no track, so it depends on the
			// list selection staying where it was when the question was asked.
			Widget items = UiHelper.getDisplay().getCurrentScreen().findById("tracklist");
			Widget selectedTrackItem = items.getList().getSelectedItem();
			if (selectedTrackItem.getValue() == null)
				return false;
		
			int trackPosition = Integer.parseInt(selectedTrackItem.getValue());
			Track track = AppManager.getLibrary().getTrack(trackPosition);
			
			// After the store removes the track, the playlist is read back and the view rebuilt so
			// the list on screen matches the stored playlist.
			PlaylistStore.removeTrack(track, playlistName, trackList.getTracks());
			loadTracks();
			view = AppManager.loadView("viewsongs.xml", trackList);
			if (view != null)
				view.display();
			
		} else if ("playlist_addselected".equals(commandName)) {
			return false;
		} 
		else if ("playlist_addall".equals(commandName)) {
			// Closes and forgets the options popup before the add-to popup replaces it.
			if (popupDialog != null) {
				popupDialog.close();
				popupDialog = null;
			}
			
			//get the playlist names
			ParamMap paramMap = new ParamMap();
			
			// The tracks stored here are the ones every later step of the add chain adds.
			paramMap.put("tracks", trackList.getTracks());
			
			String[] playlistNames = PlaylistStore.getPlaylistNames();
			for (int i=0; i<playlistNames.length; i++){
				ParamMap pMap = new ParamMap();
				pMap.put("name", playlistNames[i]);
				// Each playlist name is wrapped in its own ParamMap and put under the same key
				// "playlists".
				paramMap.put("playlists", pMap);
			}
			Widget options = UiHelper.loadLayout("playlist_addto_pop.xml", paramMap);
			// The id "pop" and the attached data are how playlist_createnew_pop and playlist_addto
			// find the tracks again.
			options.setId("pop");
			options.setData(paramMap);
			
			popupDialog = UiHelper.showPopup(
					"", -1, options, "cancel",
					"playlist_close", null, null, null);
	        return false;
		} else if ("playlist_createnew_pop".equals(commandName)) {
			if (popupDialog != null) {
				popupDialog.close();
			}
			
			// The popup is already closed but still referenced, so its "pop" widget data can be
			// read; this needs popupDialog set by an earlier step of the chain.
			Vector tracks = (Vector)popupDialog.findById("pop").getData().get("tracks");				
			System.out.println("add tracks to a new playlist... prompt for the name");

			ParamMap popupParams = new ParamMap();
			popupParams.put("tracks", tracks);
			Widget pOptions = UiHelper.loadLayout("playlist_addto_new.xml", popupParams);
			pOptions.setId("pop");
			pOptions.setData(popupParams);
			
			popupDialog = UiHelper.showPopup(
					"", -1, pOptions, "cancel",
					"playlist_close", null, null, null);
			return false;
		} else if ("playlist_createnew_add".equals(commandName)) {
			if (popupDialog != null) {
				popupDialog.close();
			}
				
			// This local shadows the field, so the screen's own playlist name is left unchanged.
			String playlistName = null;
			if (params.length > 0)
			  playlistName = ((String)params[0]).trim();
				
			// Names under three characters after trimming are rejected; for example "  ab " trims
			// to "ab", length 2. The same "pop" widget is then shown in a new popup so its tracks
			// are kept.
			if (playlistName == null || playlistName.length() < 3){
				UiHelper.showMessage(UiHelper.getText("enter_playlist_name"));
				popupDialog = UiHelper.showPopup(
						"", -1, popupDialog.findById("pop"), "cancel",
						"playlist_close", null, null, null);
				return false;					
			}
				
			Vector tracks = (Vector)popupDialog.findById("pop").getData().get("tracks");	
			// Cleared once the tracks are taken, ending the chain.
			popupDialog = null;
				
			System.out.println("Creating playlist '" + playlistName + "' with " + tracks.size() + " tracks");
			PlaylistStore.addTracks(playlistName, tracks);
																			
			return false;
		} else if ("playlist_addto".equals(commandName)) {	
			if (popupDialog != null) {
				popupDialog.close();
			}
				
			// params[0] carries the chosen playlist name.
			String playlistName = ((String)params[0]).trim();
				
			Vector tracks = (Vector)popupDialog.findById("pop").getData().get("tracks");
			popupDialog = null;
			System.out.println("adding to playlist '" + playlistName + "' with " + tracks.size() + " tracks");
			PlaylistStore.addTracks(playlistName, tracks);
			return false;
				
		} else if ("playlist_close".equals(commandName)) {
			if (popupDialog != null) {
				popupDialog.close();
				popupDialog = null;
			}
		}
		
		return true;
	}

}

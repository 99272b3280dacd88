/*
 * Shows a TrackListModel in the viewsongs.xml view and handles playback, paging and adding tracks
 * to stored playlists. Commands first go to BaseScreen's handler and are examined here only if it
 * returns true. Playing replaces the shared library's contents with this list and passes the
 * library's playlist to the shared player before opening a PlayerScreen. Adding to a playlist uses
 * the inherited popup field, with each step closing the previous popup. When no playlist exists
 * yet, the tracks are handed to the global command listener as playlist_createnew_pop.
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

public final class TrackListScreen extends BaseScreen {

	/**
	 * Supplied by the caller, or created empty by the no-argument constructor.
	 */
	private TrackListModel trackList; 
		
	public TrackListScreen() {
		this(new TrackListModel());
		
	}

	public TrackListScreen(TrackListModel trackMetaDataProvider) {
		trackList = trackMetaDataProvider;
		
	}


	public void show() {
		
		view = AppManager.loadView("viewsongs.xml", trackList);
		if (view != null)
			view.display();
		
	}

	public boolean handleCommand(Object commandName, Object[] params) {
		// A false result from BaseScreen means the command was consumed there.
		if (!super.handleCommand(commandName, params))
			return false;
		
		if ("shuffleall".equals(commandName)) {
			if (trackList.getTracks().size() == 0) {
				UiHelper.showMessage(UiHelper.getText("no_tracks_to_play"));
				return false;
			}
			AppManager.getLibrary().clear();

			Vector tracks = trackList.getShuffledTracks();
			
			AppManager.getLibrary().addTracks(tracks);
			LyricsPlayer player = AppManager.getPlayer();
			
			player.setPlaylist(AppManager.getLibrary().getPlaylist());
			AppManager.showScreen(new PlayerScreen(player));
			return false;
		} else if ("playsongs".equals(commandName)) {
			// Unlike the selection lookups below, the library position arrives as the first
			// parameter; parseInt throws NumberFormatException on non-numeric text.
			int trackPosition = Integer.parseInt((String) params[0]);
			Track trackToPlay = AppManager.getLibrary().getTrack(trackPosition);
			
			// Looked up before clear(), since getTrack read the library's old contents; indexOf
			// returns -1 when the track is not in this list.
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
		}
		else if ("playlistoptions".equals(commandName)) {
			ParamMap paramMap = new ParamMap();
			// all.enabled is "true" only when allTracks is set.
			if (trackList.allTracks == null) {
				paramMap.put("all.enabled", "false");
			} else {
				paramMap.put("all.enabled", "true");
			}
			Widget options = UiHelper.loadLayout("playlist_options_pop.xml",
					paramMap);
	
			// Cancel issues playlist_close, which is not matched here and so is left to
			// BaseScreen's handler, which sees every command first.
			popup = UiHelper.showPopup(
					"", -1, options, "cancel",
					"playlist_close", null, null, null);
			return false;
		} else if ("playlist_addselected".equals(commandName)) {
			if (popup != null) {
				popup.close();
				popup = null;
			}
			Widget items = UiHelper.getDisplay().getCurrentScreen()
					.findById("tracklist");
			Widget selectedTrackItem = items.getList().getSelectedItem();
			if (selectedTrackItem.getValue() == null)
				return false;
			int trackPosition = Integer.parseInt(selectedTrackItem.getValue());
			Track track = AppManager.getLibrary().getTrack(trackPosition);
			
			// YES issues playlist_addselected_confirmed.
			UiHelper.showAlert(
					UiHelper.getText("add") + " '" + track.title + "' " + UiHelper.getText("to_a_playlist"), PopupBox.YES | PopupBox.NO, "playlist_addselected_confirmed",
					"");
			return false;
		} else if ("playlist_addselected_confirmed".equals(commandName)) {
			if (popup != null) {
				popup.close();
				popup = null;
			}
			// The selection is read again because the alert carries no track.
			Widget items = UiHelper.getDisplay().getCurrentScreen()
					.findById("tracklist");
			Widget selectedTrackItem = items.getList().getSelectedItem();
			if (selectedTrackItem.getValue() == null)
				return false;
			int trackPosition = Integer.parseInt(selectedTrackItem.getValue());
			Track track = AppManager.getLibrary().getTrack(trackPosition);
			
			//get the playlist names
			ParamMap params1 = new ParamMap();
			// A one-element Vector lets a single track go through the same popups as the whole
			// list.
			Vector tracks = new Vector();
			tracks.addElement(track);
			
			String[] playlistNames = PlaylistStore.getPlaylistNames();
			// The null check covers getPlaylistNames returning no array; with no names the
			// create-new dialog is opened instead.
			if (playlistNames != null && playlistNames.length >= 1){
				
				params1.put("tracks", tracks);
				for (int i=0; i<playlistNames.length; i++){
					ParamMap pMap = new ParamMap();
					pMap.put("name", playlistNames[i]);
					params1.put("playlists", pMap);
				}
				Widget pOptions = UiHelper.loadLayout("playlist_addto_pop.xml",
						params1);
				// The id "pop" and the attached data let the next command in the chain find the
				// tracks again.
				pOptions.setId("pop");
				pOptions.setData(params1);
				popup = UiHelper.showPopup(
						"", -1, pOptions, "cancel",
						"playlist_close", null, null, null);						
			} else {
				//if no playlists exist, then open up the dialog for create a new playlist
				UiHelper.getCommandListener().handleCommand("playlist_createnew_pop", new Object[]{tracks});					
			}
			return false;
		}
		else if ("playlist_addall".equals(commandName)) {
			if (popup != null) {
				popup.close();
				popup = null;
			}
			
			//get the playlist names
			ParamMap paramMap = new ParamMap();
			String[] playlistNames = PlaylistStore.getPlaylistNames();
			// Same flow as the confirmed single add, but offering every track from getTracks.
			if (playlistNames != null && playlistNames.length >= 1){
				paramMap.put("tracks", trackList.getTracks());
				for (int i=0; i<playlistNames.length; i++){
					ParamMap pMap = new ParamMap();
					pMap.put("name", playlistNames[i]);
					paramMap.put("playlists", pMap);
				}
				Widget options = UiHelper.loadLayout("playlist_addto_pop.xml",
						paramMap);
				options.setId("pop");
				options.setData(paramMap);
				
				popup = UiHelper.showPopup(
						"", -1, options, "cancel",
						"playlist_close", null, null, null);						
			} else {
				//if no playlists exist, then open up the dialog for create a new playlist
				UiHelper.getCommandListener().handleCommand("playlist_createnew_pop", new Object[]{trackList.getTracks()});					
			}
	        return false;
		}
		
		return true;
	}
	
}

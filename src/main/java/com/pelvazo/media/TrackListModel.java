package com.pelvazo.media;

import java.util.Vector;

import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.app.AppManager;
import com.pelvazo.data.Album;
import com.pelvazo.model.PagedList;

/**
 * A list of tracks: the whole library, or the tracks given (an album's, a playlist's). An item's
 * "index" is the track's place in the library's tracks.
 */
public class TrackListModel extends PagedList {
    /** The tracks given, or null for the whole library */
    public Vector allTracks;
    /** Set for a playlist, whose view can remove a track */
    public boolean playlistMode;

    public TrackListModel() {
    }

    public TrackListModel(Vector tracks) {
        allTracks = tracks;
    }

    /** The tracks of one album */
    public TrackListModel(Album album) {
        this(album.getTracks());
    }

    public Vector getTracks() {
        // With no tracks given, the library's list is read on every call, so the pages follow its
        // changes.
        return allTracks != null ? allTracks : AppManager.getLibrary().getTracks();
    }

    public Vector getShuffledTracks() {
        return PlaylistStore.shuffle(getTracks());
    }

    protected Vector elements() {
        return getTracks();
    }

    public Object lookupValue(String key) {
        // The flag goes out as the text "true" or "false"; every other key is a paged-list key.
        return "playlist.mode".equals(key) ? "" + playlistMode : super.lookupValue(key);
    }

    protected ParamMap item(Object element) {
        Track track = (Track) element;
        ParamMap item = new ParamMap();
        item.put("title", track.title);
        item.put("artist", track.artist);
        item.put("album", track.album);
        // The index is into the library's tracks, not this list; a track not found there gives
        // "-1".
        item.put("index", "" + AppManager.getLibrary().getTracks().indexOf(track));
        return item;
    }
}

package com.pelvazo.player;

import java.util.Vector;

import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.app.AppManager;
import com.pelvazo.data.Album;
import com.pelvazo.data.Artist;
import com.pelvazo.model.PagedList;

/**
 * The library's albums, or one artist's; an item's "index" is the album's place in the library's
 * albums.
 */
public class AlbumList extends PagedList {
    /** The artist whose albums show, or null for all */
    public Artist source;

    public AlbumList() {
    }

    public AlbumList(Artist artist) {
        source = artist;
    }

    protected Vector elements() {
        // Without an artist, the music library's albums; the index below is into those in both
        // cases.
        return source == null ? AppManager.getMusicLibrary().getAlbums() : source.getAllAlbums();
    }

    protected ParamMap item(Object element) {
        Album album = (Album) element;
        ParamMap item = new ParamMap();
        item.put("name", album.name);
        item.put("artist", album.artist);
        // A search of the library's albums for each item; an album not found there gives "-1".
        item.put("index", "" + AppManager.getMusicLibrary().getAlbums().indexOf(album));
        return item;
    }
}

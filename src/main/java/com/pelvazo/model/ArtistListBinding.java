package com.pelvazo.model;

import java.util.Vector;

import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.app.AppManager;
import com.pelvazo.data.Artist;

/** The library's artists; an item's "index" is its place in the library's artists */
public class ArtistListBinding extends PagedList {
    protected Vector elements() {
        return AppManager.getLibrary().getArtists();
    }

    protected ParamMap item(Object element) {
        ParamMap item = new ParamMap();
        item.put("name", ((Artist) element).name);
        // The index comes from a search of the artists for each item; a repeated artist gets its
        // first place.
        item.put("index", "" + elements().indexOf(element));
        return item;
    }
}

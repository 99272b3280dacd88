package com.pelvazo.data;

import java.util.Vector;

/** An artist in the library */
public class Artist {
    public String name;
    private final Vector albums = new Vector();

    public Artist(String name) {
        this.name = name;
    }

    /** The artist's albums (of Album) */
    public Vector getAlbums() {
        // Albums in the order first seen, not sorted like the library's album list.
        return albums;
    }

    public Vector getAllAlbums() {
        return getAlbums();
    }
}

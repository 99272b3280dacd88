package com.pelvazo.data;

import java.util.Vector;

/** An album of one artist in the library */
public class Album {
    public String name;
    public String artist;
    private final Vector tracks = new Vector();

    public Album(String name, String artist) {
        this.name = name;
        this.artist = artist;
    }

    /** The album's tracks (of Track) */
    public Vector getTracks() {
        // The live Vector; PlaylistStore.add appends to it in the order tracks are added.
        return tracks;
    }
}

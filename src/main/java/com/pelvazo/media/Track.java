package com.pelvazo.media;

/** One piece of music on the phone, with its tags and where its file is */
public class Track {
    public String title;
    public String artist;
    public String album;
    public String genre;
    /** -1 until a tag gives it */
    public int trackNumber = -1;
    /** The file's path, such as "/e/Music/song.mp3" */
    public String path;
    /** The file's URL */
    public String url;

    /**
     * Used as the list label; a missing artist or title shows as "null".
     */
    public String toString() {
        return artist + " - " + title;
    }
}

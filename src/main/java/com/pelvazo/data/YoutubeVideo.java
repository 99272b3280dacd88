package com.pelvazo.data;

/** A video found for a song */
public class YoutubeVideo {
    public String title;
    public String description;
    /**
     * The length is kept as text, not a number.
     */
    public String seconds;
    public String thumbnail;
    public String urlHigh;
    public String urlLow;
}

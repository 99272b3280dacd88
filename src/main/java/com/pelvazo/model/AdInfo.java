package com.pelvazo.model;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** An ad to show in the player */
public class AdInfo {
    /**
     * The "id" attribute of the reply's ad element; null when it has none.
     */
    public String adId;
    public String text;
    public Image image;
    /** Where a click leads */
    public String url;
    /** Addresses fetched when the ad shows (of String) */
    public Vector trackingUrls;
}

/*
 * Pages through a fixed vector of videos found for a song and turns each video into a list item
 * that carries its fields under string keys; PagedList supplies the paging and the "items" page.
 */
package com.pelvazo.player;

import java.util.Vector;

import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.data.YoutubeVideo;
import com.pelvazo.model.PagedList;

/** Videos found for a song, as items with their title, description, length, thumbnail and URLs */
public class VideoList extends PagedList {
    private final Vector videos;

    /**
     * The vector is kept, not copied, so later changes to it show on the next lookup.
     */
    public VideoList(Vector videos) {
        this.videos = videos;
    }

    protected Vector elements() {
        return videos;
    }

    protected ParamMap item(Object element) {
        YoutubeVideo video = (YoutubeVideo) element;
        ParamMap item = new ParamMap();
        item.put("title", video.title);
        item.put("description", video.description);
        item.put("seconds", video.seconds);
        item.put("thumbnail", video.thumbnail);
        item.put("url_low", video.urlLow);
        item.put("url_high", video.urlHigh);
        return item;
    }
}

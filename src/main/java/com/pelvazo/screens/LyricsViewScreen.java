/*
 * Builds the community lyrics view's data once: each "<br/>" in the lyrics becomes a line break,
 * and the track's artist and title are added.
 */
package com.pelvazo.screens;

import uikit.j2me.widgets.core.model.ParamMap;

import com.pelvazo.media.Track;

/** What the community lyrics view shows: "lyrics.text" (a line each), "track.artist", "track.title" */
final class LyricsViewScreen extends ParamMap {
    LyricsViewScreen(CommunityMenu SELF, String lyricsText, Track track) {
        StringBuffer text = new StringBuffer();
        int start = 0;
        for (int br = lyricsText.indexOf("<br/>"); br != -1; br = lyricsText.indexOf("<br/>", start)) {
            text.append(lyricsText.substring(start, br)).append('\n');
            // Five is the length of "<br/>", so the next search starts after it; for example,
            // "a<br/>b" gives "a\nb".
            start = br + 5;
        }
        put("lyrics.text", text.append(lyricsText.substring(start)).toString());
        put("track.artist", track.artist);
        put("track.title", track.title);
    }
}

package com.pelvazo.player;

import uikit.j2me.widgets.core.model.ParamMap;

/** What the scanning view shows: the device, the folder or file, and the track just found */
public class ScanConfig extends ParamMap {
    public void setHeader(String header) {
        put("scan.header", header);
    }

    public void setStatus(String status) {
        put("scan.status", status);
    }

    public void setCurrent(String title, String artist) {
        // Both keys are set together, so the title and artist shown belong to one track.
        put("scan.title", title);
        put("scan.artist", artist);
    }
}

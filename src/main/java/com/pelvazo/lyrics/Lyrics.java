package com.pelvazo.lyrics;

/** A song's lyrics */
public class Lyrics {
    /** Each line is {Long start time in ms (-1 when untimed), String text, String original text} */
    public Object[][] lines;
    /**
     * AppManager's lyrics cache saves and restores this with the three fields below, in this
     * order.
     */
    public int version;
    /** Below 0 when the timing is locked */
    public int lockState;
    /** Below 0 when the lyrics are blocked (the value tells why) */
    public int status;
    /** The song's group on the service, -1 when none */
    public int groupId = -1;
}

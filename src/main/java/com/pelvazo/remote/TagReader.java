package com.pelvazo.remote;

import java.io.InputStream;

import com.pelvazo.media.Track;

/** Reads the tags of an audio file into a track; implementations have a public no-argument constructor */
public interface TagReader {
    /** Fills in the given track from the stream of a file of the given size, and closes the stream */
    Track read(InputStream in, long size, Track track);
}

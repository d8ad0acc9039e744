package com.briroza.freeresso;

/** Receives a station's track info on the main thread; null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

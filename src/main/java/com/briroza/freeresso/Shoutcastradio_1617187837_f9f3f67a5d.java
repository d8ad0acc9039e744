package com.briroza.freeresso;

import android.content.Intent;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187837_f9f3f67a5d extends PlayerActivity {
    String trackError;
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";

    static void applyFetchResult(Shoutcastradio_1617187837_f9f3f67a5d a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187837_f9f3f67a5d a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void updateTrackView(Shoutcastradio_1617187837_f9f3f67a5d a) {
        a.stationName = a.trackTitle;
        a.trackTitle = "";
        a.trackDetails = a.trackGenre;
        a.stationUrl = a.trackDescription;
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187837_f9f3f67a5d a) {
        a.resetTrackInfoDialog();
    }

    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new Shoutcastradio_1617187837_f9f3f67a5d$15(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Shoutcastradio_1617187837_f9f3f67a5d$16(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new Shoutcastradio_1617187837_f9f3f67a5d$17(this, item); }

    @Override Runnable createErrorRunnable() { return new Shoutcastradio_1617187837_f9f3f67a5d$18(this); }

    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.getActionPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.getLoadedPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.setLoadedPlaylist(playlist); }
}

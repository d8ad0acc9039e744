package com.briroza.freeresso;

import android.content.Intent;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617188005_1721a4ed08 extends PlayerActivity {
    String lastError;
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    boolean showingTrackInfo;

    void onTrackParsed(AudioItem item, FetchResult result) {
        onTrackResolved(item, result);
    }

    void hideProgress() {
        cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    void storeTrackInfo() {
        stationName = trackTitle;
        trackTitle = "";
        trackDetails = trackGenre;
        stationUrl = trackUrl;
        updateTrackInfo();
    }

    void updateViews() {
        resetTrackInfoDialog();
    }

    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new Shoutcastradio_1617188005_1721a4ed08$15(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Shoutcastradio_1617188005_1721a4ed08$16(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new Shoutcastradio_1617188005_1721a4ed08$17(this, item); }

    @Override Runnable createErrorRunnable() { return new Shoutcastradio_1617188005_1721a4ed08$18(this); }

    @Override Intent createLoadIntent(String filename) { return PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return PlaylistManager.getNamespace(); }

    @Override Playlist getCurrentPlaylist() { return PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { PlaylistManager.setCurrentPlaylist(playlist); }
}

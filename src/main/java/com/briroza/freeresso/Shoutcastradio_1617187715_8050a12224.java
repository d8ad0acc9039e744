package com.briroza.freeresso;

import android.content.Intent;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187715_8050a12224 extends PlayerActivity {
    String errorMessage;
    String itemTitle = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoExtra = "";
    String itemUrl = "";
    boolean infoReady;

    static void applyFetchResult(Shoutcastradio_1617187715_8050a12224 a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187715_8050a12224 a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void updateTrackView(Shoutcastradio_1617187715_8050a12224 a) {
        a.stationName = a.itemTitle;
        a.trackTitle = a.infoTitle;
        a.trackArtist = a.infoArtist;
        a.trackAlbum = a.infoAlbum;
        a.trackDetails = a.infoExtra;
        a.stationUrl = a.itemUrl;
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187715_8050a12224 a) {
        a.resetTrackInfoDialog();
    }

    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new Shoutcastradio_1617187715_8050a12224$15(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Shoutcastradio_1617187715_8050a12224$16(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new Shoutcastradio_1617187715_8050a12224$17(this, item); }

    @Override Runnable createErrorRunnable() { return new Shoutcastradio_1617187715_8050a12224$18(this); }

    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187715_8050a12224_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187715_8050a12224_PlaylistManager.getActionPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187715_8050a12224_PlaylistManager.getLastPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187715_8050a12224_PlaylistManager.setLastPlaylist(playlist); }
}

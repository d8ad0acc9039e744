package com.briroza.freeresso;

import android.content.Intent;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187187_ed880a2cb3 extends PlayerActivity {
    String errorMessage;
    String infoTitle = "";
    String infoTrackTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoDescription = "";
    boolean infoReady;

    static void applyFetchResult(Shoutcastradio_1617187187_ed880a2cb3 a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187187_ed880a2cb3 a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void updateTrackView(Shoutcastradio_1617187187_ed880a2cb3 a) {
        a.stationName = a.infoTitle;
        a.trackTitle = a.infoTrackTitle;
        a.trackArtist = a.infoArtist;
        a.trackAlbum = a.infoAlbum;
        a.trackDetails = a.infoComment;
        a.stationUrl = a.infoDescription;
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187187_ed880a2cb3 a) {
        a.resetTrackInfoDialog();
    }

    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new Shoutcastradio_1617187187_ed880a2cb3$15(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Shoutcastradio_1617187187_ed880a2cb3$16(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new Shoutcastradio_1617187187_ed880a2cb3$17(this, item); }

    @Override Runnable createErrorRunnable() { return new Shoutcastradio_1617187187_ed880a2cb3$18(this); }

    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.getKeyPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.setCurrentPlaylist(playlist); }
}

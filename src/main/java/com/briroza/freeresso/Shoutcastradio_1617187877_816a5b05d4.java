package com.briroza.freeresso;

import android.content.Intent;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187877_816a5b05d4 extends PlayerActivity {
    String errorMessage;
    String trackGenre = "";
    String trackArtUrl = "";
    String trackPath = "";
    boolean trackInfoChanged;

    static void applyFetchResult(Shoutcastradio_1617187877_816a5b05d4 a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187877_816a5b05d4 a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void updateTrackView(Shoutcastradio_1617187877_816a5b05d4 a) {
        a.stationName = a.trackTitle;
        a.trackTitle = "";
        a.trackDetails = a.trackGenre;
        a.stationUrl = a.trackPath;
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187877_816a5b05d4 a) {
        a.resetTrackInfoDialog();
    }

    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new Shoutcastradio_1617187877_816a5b05d4$15(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Shoutcastradio_1617187877_816a5b05d4$16(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new Shoutcastradio_1617187877_816a5b05d4$17(this, item); }

    @Override Runnable createErrorRunnable() { return new Shoutcastradio_1617187877_816a5b05d4$18(this); }

    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.getActionPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.setCurrentPlaylist(playlist); }
}

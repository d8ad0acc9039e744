/*
 * Runs the PlayerActivity station list and track lookup through this screen's own playlist manager
 * and its own copies of the fetch helpers. The helpers write this screen's staging fields, then
 * updateTrackView copies them into the inherited display fields and shows the panel. Both the
 * full-result path and the station-only path remove progress dialog 3, clear the fetcher, rebuild
 * dialog 2 and show it. An error with the no-stream or connection code keeps its message in
 * errorMessage.
 */
package com.briroza.freeresso;

import android.content.Intent;
import android.widget.Toast;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187715_8050a12224 extends PlayerActivity {
    /**
     * Holds the message of the last handled error; a later handled error overwrites it.
     */
    String errorMessage;
    /**
     * Staging fields that updateTrackView copies over: itemTitle to stationName, infoExtra to
     * trackDetails, itemUrl to stationUrl, the rest to the matching track fields.
     */
    String itemTitle = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoExtra = "";
    String itemUrl = "";
    /**
     * Set to true once the fields are filled; nothing in this class sets it back to false.
     */
    boolean infoReady;

    /**
     * Static entry points the nested helpers use to reach the screen's inherited methods.
     */
    static void applyFetchResult(Shoutcastradio_1617187715_8050a12224 a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187715_8050a12224 a) {
        // Both display paths call this once a result is in, so the finished fetcher is cancelled
        // and forgotten.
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
        // Shows the panel with stationName on the first line and getTrackInfoText below it.
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187715_8050a12224 a) {
        // Removes dialog 2, so the next showDialog(2) builds it again from the fields just copied.
        a.resetTrackInfoDialog();
    }

    /**
     * Each factory returns this screen's nested helper, so the base class's flow writes into this
     * screen's fields.
     */
    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new ResolveTrackCallback(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoLoadCallback(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

    @Override Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }

    /**
     * The playlist hooks all point at this screen's own manager, so its actions, load intents and
     * current playlist come from that one place.
     */
    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187715_8050a12224_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187715_8050a12224_PlaylistManager.getActionPrefix(); }

    /**
     * The current playlist is the manager's last playlist, read when PLAYLIST_LOADED arrives and
     * replaced by the empty placeholder when the file is not found.
     */
    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187715_8050a12224_PlaylistManager.getLastPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187715_8050a12224_PlaylistManager.setLastPlaylist(playlist); }

    static final class ResolveTrackCallback implements TrackFetcher.ResolveCallback {
        final Shoutcastradio_1617187715_8050a12224 outer;
        final AudioItem item;

        ResolveTrackCallback(Shoutcastradio_1617187715_8050a12224 outer, AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(FetchResult track) {
            // Hands the result to onTrackResolved, which picks the error, station-only or
            // track-info path.
            Shoutcastradio_1617187715_8050a12224.applyFetchResult(outer, item, track);
        }

        @Override
        public final void onError(String msg, int code) {
            // Only failure codes ERROR_NO_STREAM and ERROR_CONNECTION store the message on the outer
            // activity; any other code is ignored.
            if (code == TrackFetcher.ERROR_NO_STREAM || code == TrackFetcher.ERROR_CONNECTION) {
                outer.errorMessage = msg;
            }
        }
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Shoutcastradio_1617187715_8050a12224 outer;
        final AudioItem item;

        TrackInfoLoadCallback(Shoutcastradio_1617187715_8050a12224 outer, AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // Dialog 3 is removed before dialog 2 is filled and shown. A null track leaves title,
            // artist and album as empty strings, never null.
            outer.removeDialog(3);
            Shoutcastradio_1617187715_8050a12224.clearTrackInfo(outer);
            // The station title comes from the item, whatever the track result.
            outer.itemTitle = item.title;
            if (track != null) {
                outer.infoTitle = track.title;
                outer.infoArtist = track.artist;
                outer.infoAlbum = track.album;
            } else {
                outer.infoTitle = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
            }
            // infoExtra is always emptied, so trackDetails drops out of the info text.
            outer.infoExtra = "";
            // The item's url becomes stationUrl and so the last line of the info text.
            outer.itemUrl = item.url;
            Shoutcastradio_1617187715_8050a12224.updateTrackView(outer);
            // infoReady is set before prepareTrackDialog runs and before dialog 2 is shown.
            outer.infoReady = true;
            Shoutcastradio_1617187715_8050a12224.prepareTrackDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1617187715_8050a12224 outer;
        final AudioItem item;

        ShowTrackInfoRunnable(Shoutcastradio_1617187715_8050a12224 outer, AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows dialog 2 with only the item's title and url; all info fields are emptied. Unlike
            // the listener path, prepareTrackDialog runs before the fields are filled.
            outer.removeDialog(3);
            Shoutcastradio_1617187715_8050a12224.clearTrackInfo(outer);
            Shoutcastradio_1617187715_8050a12224.prepareTrackDialog(outer);
            outer.itemTitle = item.title;
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoExtra = "";
            // itemUrl becomes stationUrl, so dialog 2 shows the station title and its url with no
            // track lines.
            outer.itemUrl = item.url;
            Shoutcastradio_1617187715_8050a12224.updateTrackView(outer);
            outer.infoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1617187715_8050a12224 outer;

        TrackInfoErrorRunnable(Shoutcastradio_1617187715_8050a12224 outer) {
            super();
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The display fields keep their earlier values on this path; only the progress dialog
            // goes and a long toast reports the failure.
            outer.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

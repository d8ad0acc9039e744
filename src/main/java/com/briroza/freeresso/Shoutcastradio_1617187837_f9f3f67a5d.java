/*
 * Supplies PlayerActivity with this screen's callbacks and runnables for stream resolution and
 * track info, and routes the load intent, action prefix and playlist through
 * Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager. A resolved FetchResult goes on to
 * onTrackResolved together with the item it was made for. Track info, or its absence, is written
 * into the track fields; updateTrackView then moves the item title into stationName, the genre
 * into trackDetails and the description into stationUrl before dialog 2 replaces dialog 3. The
 * error runnable only removes dialog 3 and shows a toast.
 */
package com.briroza.freeresso;

import android.content.Intent;
import android.widget.Toast;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187837_f9f3f67a5d extends PlayerActivity {
    /**
     * Holds the message of the last ERROR_CONNECTION or ERROR_NO_STREAM resolve error; errors with
     * other codes leave it unchanged.
     */
    String trackError;
    /**
     * trackGenre and trackDescription are staging values that updateTrackView reads into the
     * display fields.
     */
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
        // Order matters: stationName takes trackTitle before trackTitle is emptied. Example: a
        // callback that sets trackTitle to the item title "X" ends with stationName "X" and
        // trackTitle "". Artist and album are written by the callers straight into the display
        // fields.
        a.stationName = a.trackTitle;
        a.trackTitle = "";
        a.trackDetails = a.trackGenre;
        a.stationUrl = a.trackDescription;
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187837_f9f3f67a5d a) {
        a.resetTrackInfoDialog();
    }

    /**
     * Each factory call makes a new object bound to this screen and, where given, the item, so a
     * late result still reaches the item it was made for.
     */
    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new ResolveTrackCallback(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoLoadCallback(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

    @Override Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }

    /**
     * The load intent, action prefix and playlist all come from this screen's own PlaylistManager
     * through its static methods.
     */
    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.getActionPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.getLoadedPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187837_f9f3f67a5d_PlaylistManager.setLoadedPlaylist(playlist); }

    /**
     * Load callback for a single track. Parsed results go to applyFetchResult together with the item
     * this callback was made for.
     */
    static final class ResolveTrackCallback implements TrackFetcher.ResolveCallback {
        final Shoutcastradio_1617187837_f9f3f67a5d activity;
        final AudioItem item;
        ResolveTrackCallback(Shoutcastradio_1617187837_f9f3f67a5d activity, AudioItem audioitem) { this.activity = activity; item = audioitem; }
        @Override
        public final void onResult(FetchResult result) {
            Shoutcastradio_1617187837_f9f3f67a5d.applyFetchResult(activity, item, result);
        }
        @Override
        public final void onError(String message, int code) {
            // Only ERROR_CONNECTION and ERROR_NO_STREAM store the message in trackError. All other codes are ignored.
            switch (code) {
            case TrackFetcher.ERROR_CONNECTION:
            case TrackFetcher.ERROR_NO_STREAM:
                activity.trackError = message;
                break;
            default:
                break;
            }
        }
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Shoutcastradio_1617187837_f9f3f67a5d activity;
        final AudioItem item;
        TrackInfoLoadCallback(Shoutcastradio_1617187837_f9f3f67a5d activity, AudioItem audioitem) { this.activity = activity; item = audioitem; }
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Dialog 3 goes first and the pending info request is cancelled before any field is
            // written.
            activity.removeDialog(3);
            Shoutcastradio_1617187837_f9f3f67a5d.clearTrackInfo(activity);
            // trackTitle holds the item title only until updateTrackView moves it into stationName
            // and empties it.
            activity.trackTitle = item.title;
            if (trackinfo == null) {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                // With no info the genre is empty, so trackDetails ends up empty as well.
                activity.trackGenre = "";
            } else {
                activity.trackArtist = trackinfo.artist;
                activity.trackAlbum = trackinfo.album;
                // The genre from the track info reaches the display as trackDetails through
                // updateTrackView.
                activity.trackGenre = trackinfo.genre;
            }
            activity.trackComment = "";
            activity.trackDescription = item.description;
            Shoutcastradio_1617187837_f9f3f67a5d.updateTrackView(activity);
            // Set after the view update and before the dialog reset, which is the reverse of the
            // order in ShowTrackInfoRunnable.
            activity.trackInfoReady = true;
            Shoutcastradio_1617187837_f9f3f67a5d.prepareTrackDialog(activity);
            activity.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1617187837_f9f3f67a5d activity;
        final AudioItem item;
        ShowTrackInfoRunnable(Shoutcastradio_1617187837_f9f3f67a5d activity, AudioItem audioitem) { this.activity = activity; item = audioitem; }
        @Override
        public final void run() {
            activity.removeDialog(3);
            Shoutcastradio_1617187837_f9f3f67a5d.clearTrackInfo(activity);
            // Unlike TrackInfoLoadCallback, prepareTrackDialog is called here before the track fields
            // are set.
            Shoutcastradio_1617187837_f9f3f67a5d.prepareTrackDialog(activity);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            // The item description becomes stationUrl through updateTrackView, the same as in the
            // callback path.
            activity.trackDescription = item.description;
            Shoutcastradio_1617187837_f9f3f67a5d.updateTrackView(activity);
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1617187837_f9f3f67a5d activity;
        TrackInfoErrorRunnable(Shoutcastradio_1617187837_f9f3f67a5d activity) { this.activity = activity; }
        @Override
        public final void run() {
            // Only dialog 3 is removed; the track fields and the display keep their previous
            // values.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

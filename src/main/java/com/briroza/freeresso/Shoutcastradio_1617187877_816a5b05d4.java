/*
 * Supplies PlayerActivity with this screen's callbacks and runnables for stream resolution and
 * track info, and routes the load intent, action prefix and current playlist through
 * Shoutcastradio_1617187877_816a5b05d4_PlaylistManager. A resolved FetchResult goes on to
 * onTrackResolved together with the item it was made for. Track info, or its absence, fills the
 * track fields; the item's url is kept in trackPath, and updateTrackView turns the title into
 * stationName, the genre into trackDetails and the path into stationUrl. Dialog 2 then replaces
 * dialog 3, while the error runnable only removes dialog 3 and shows a toast.
 */
package com.briroza.freeresso;

import android.content.Intent;
import android.widget.Toast;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187877_816a5b05d4 extends PlayerActivity {
    /**
     * Holds the message of the last ERROR_NO_STREAM or ERROR_CONNECTION resolve error; errors with
     * other codes leave it unchanged.
     */
    String errorMessage;
    String trackGenre = "";
    String trackArtUrl = "";
    /**
     * Takes the item's url on both info paths and reaches the display as stationUrl.
     */
    String trackPath = "";
    /**
     * Both info paths set this to true after the view update; nothing in this class sets it back
     * to false.
     */
    boolean trackInfoChanged;

    static void applyFetchResult(Shoutcastradio_1617187877_816a5b05d4 a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187877_816a5b05d4 a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void updateTrackView(Shoutcastradio_1617187877_816a5b05d4 a) {
        // stationName must take trackTitle before trackTitle is emptied. Example: with trackTitle
        // "X" and trackPath "u", the display ends with stationName "X", trackTitle "" and
        // stationUrl "u".
        a.stationName = a.trackTitle;
        a.trackTitle = "";
        a.trackDetails = a.trackGenre;
        a.stationUrl = a.trackPath;
        a.updateTrackInfo();
    }

    static void prepareTrackDialog(Shoutcastradio_1617187877_816a5b05d4 a) {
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
     * The load intent, action prefix and current playlist all come from this screen's own
     * PlaylistManager through its static methods.
     */
    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.getActionPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187877_816a5b05d4_PlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * Forwards a resolved stream, together with the item it was made for, to onTrackResolved;
     * keeps only matching error messages.
     */
    static final class ResolveTrackCallback implements TrackFetcher.ResolveCallback {
        final Shoutcastradio_1617187877_816a5b05d4 outer;
        final AudioItem item;

        ResolveTrackCallback(final Shoutcastradio_1617187877_816a5b05d4 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(final FetchResult result) {
            Shoutcastradio_1617187877_816a5b05d4.applyFetchResult(this.outer, this.item, result);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only ERROR_NO_STREAM and ERROR_CONNECTION store the message. Other errors are ignored here.
            if (code == TrackFetcher.ERROR_NO_STREAM || code == TrackFetcher.ERROR_CONNECTION) {
                this.outer.errorMessage = message;
            }
        }
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Shoutcastradio_1617187877_816a5b05d4 outer;
        final AudioItem item;

        TrackInfoLoadCallback(
                final Shoutcastradio_1617187877_816a5b05d4 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is removed first. The title always comes from the item, never from info. Art is
            // cleared, trackInfoChanged is set before prepareTrackDialog, then dialog 2 is shown.
            outer.removeDialog(3);
            // Cancels the pending info request before any field is written.
            Shoutcastradio_1617187877_816a5b05d4.clearTrackInfo(this.outer);

            if (info != null) {

                outer.trackTitle = item.title;
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackGenre = info.genre;
            } else {
                // No track info, so only the title is set and the rest cleared
                outer.trackTitle = item.title;
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            // Reset album art
            outer.trackArtUrl = "";
            // The item's url, not its description, is what becomes stationUrl here.
            outer.trackPath = item.url;

            Shoutcastradio_1617187877_816a5b05d4.updateTrackView(this.outer);
            // Set after the view update and before the dialog reset, which is the reverse of the
            // order in ShowTrackInfoRunnable.
            outer.trackInfoChanged = true;
            Shoutcastradio_1617187877_816a5b05d4.prepareTrackDialog(this.outer);

            outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1617187877_816a5b05d4 outer;
        final AudioItem item;

        ShowTrackInfoRunnable(final Shoutcastradio_1617187877_816a5b05d4 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike the callback path, prepareTrackDialog runs here before the track fields are reset and
            // before trackInfoChanged is set.
            outer.removeDialog(3);
            Shoutcastradio_1617187877_816a5b05d4.clearTrackInfo(this.outer);
            Shoutcastradio_1617187877_816a5b05d4.prepareTrackDialog(this.outer);

            // No track info, so only the title is set and the rest cleared
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            // Reset album art
            outer.trackArtUrl = "";
            // The item url goes into trackPath here as well, so both paths leave the same
            // stationUrl.
            outer.trackPath = item.url;

            Shoutcastradio_1617187877_816a5b05d4.updateTrackView(this.outer);
            outer.trackInfoChanged = true;

            outer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1617187877_816a5b05d4 outer;

        TrackInfoErrorRunnable(
                final Shoutcastradio_1617187877_816a5b05d4 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only dialog 3 is removed; the track fields, trackInfoChanged and the display keep
            // their previous values.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

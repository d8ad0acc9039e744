/*
 * A PlayerActivity screen that supplies its own resolve, track-info, station-only and error
 * callbacks through factory overrides, and routes playlist loading and the current playlist
 * through its playlist manager. ShowTrackInfoRunnable fills this screen's fields from an
 * AudioItem. refreshTrackView then moves those fields into the inherited display fields and calls
 * updateTrackInfo. The error runnable only closes dialog 3 and shows a toast. The static helpers
 * take the activity as an argument, which lets the nested classes drive it.
 */
package com.briroza.freeresso;

import android.content.Intent;
import android.widget.Toast;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187774_60c00a5053 extends PlayerActivity {
    String lastError;
    String artist = "";
    String album = "";
    String genre = "";
    String coverUrl = "";
    /**
     * Set to the item's url and copied into stationUrl by refreshTrackView.
     */
    String uri = "";

    void applyFetchResult(AudioItem item, FetchResult result) {
        onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187774_60c00a5053 a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void refreshTrackView(Shoutcastradio_1617187774_60c00a5053 a) {
        // The title moves to stationName and trackTitle is blanked, so an item titled "Jazz FM"
        // ends with stationName "Jazz FM" and trackTitle "".
        a.stationName = a.trackTitle;
        a.trackTitle = "";
        a.trackArtist = a.artist;
        a.trackAlbum = a.album;
        a.trackDetails = a.genre;
        a.stationUrl = a.uri;
        // Runs only after every display field above has been assigned.
        a.updateTrackInfo();
    }

    static void updateTrackDisplay(Shoutcastradio_1617187774_60c00a5053 a) {
        a.resetTrackInfoDialog();
    }

    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new TrackLoadListenerImpl(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoCallbackImpl(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

    @Override Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }

    /**
     * The four playlist overrides hand off to static methods of the playlist manager instead of
     * fields on this activity.
     */
    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187774_60c00a5053_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187774_60c00a5053_PlaylistManager.getActionPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187774_60c00a5053_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187774_60c00a5053_PlaylistManager.setCurrentPlaylist(playlist); }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1617187774_60c00a5053 owner;

        final AudioItem item;

        ShowTrackInfoRunnable(Shoutcastradio_1617187774_60c00a5053 activity,
                AudioItem audioitem) {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Shoutcastradio_1617187774_60c00a5053.clearTrackInfo(owner);
            // Called here before the fields are filled, unlike TrackInfoCallbackImpl, which calls it
            // after.
            Shoutcastradio_1617187774_60c00a5053.updateTrackDisplay(owner);
            // These are the same values TrackInfoCallbackImpl sets for null track info.
            owner.trackTitle = item.title;
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
            owner.coverUrl = "";
            owner.uri = item.url;
            Shoutcastradio_1617187774_60c00a5053.refreshTrackView(owner);
            // Set after the view is refreshed and before dialog 2 is shown.
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1617187774_60c00a5053 owner;

        TrackInfoErrorRunnable(Shoutcastradio_1617187774_60c00a5053 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            // The track fields and trackInfoReady are left as they were, and only dialog 3 closes.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

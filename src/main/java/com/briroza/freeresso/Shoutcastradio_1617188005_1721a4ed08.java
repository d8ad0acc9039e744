/*
 * Supplies PlayerActivity with this screen's callbacks and playlist access, and turns a station's
 * track lookup into the track-info dialog. PlayerActivity gets each callback through the factory
 * overrides; each one is a static nested class that holds this activity as owner and writes its
 * fields directly. On a result, or on the station-only path, the fields are filled, storeTrackInfo
 * moves them into the display fields, showingTrackInfo is set and dialog 2 replaces dialog 3. On
 * an error, dialog 3 is removed and a toast is shown.
 */
package com.briroza.freeresso;

import android.content.Intent;
import android.widget.Toast;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617188005_1721a4ed08 extends PlayerActivity {
    String lastError;
    /**
     * Filled by the track-info callbacks just before storeTrackInfo runs: trackGenre ends up in
     * trackDetails and trackUrl in stationUrl.
     */
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    /**
     * Set true by both track-info paths just before dialog 2 is shown.
     */
    boolean showingTrackInfo;

    void onTrackParsed(AudioItem item, FetchResult result) {
        onTrackResolved(item, result);
    }

    void hideProgress() {
        cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    void storeTrackInfo() {
        // trackTitle must be read here before the next line clears it; swapping the two lines
        // would leave stationName empty. For example, a title of "Jazz FM" gives stationName "Jazz
        // FM" and trackTitle "".
        stationName = trackTitle;
        trackTitle = "";
        trackDetails = trackGenre;
        stationUrl = trackUrl;
        updateTrackInfo();
    }

    void updateViews() {
        resetTrackInfoDialog();
    }

    /**
     * Each factory returns a new callback bound to this activity and the given item, so a later
     * reply still carries the item it was made for.
     */
    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new ResolveTrackCallback(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoLoadCallback(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

    @Override Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }

    /**
     * Loading and the current playlist go through PlaylistManager's static methods, so that state
     * is kept there and not in this activity.
     */
    @Override Intent createLoadIntent(String filename) { return PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return PlaylistManager.getNamespace(); }

    @Override Playlist getCurrentPlaylist() { return PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { PlaylistManager.setCurrentPlaylist(playlist); }

    static final class ResolveTrackCallback implements TrackFetcher.ResolveCallback {
        final Shoutcastradio_1617188005_1721a4ed08 owner;
        final AudioItem item;

        ResolveTrackCallback(Shoutcastradio_1617188005_1721a4ed08 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onResult(FetchResult track) {
            // The stored item is passed along with the result so the owner knows which item was
            // resolved.
            this.owner.onTrackParsed(this.item, track);
        }

        @Override
        public final void onError(String errorDescription, int errorCode) {
            // Only ERROR_NO_STREAM and ERROR_CONNECTION are recorded in lastError. Other codes are
            // ignored.
            if (errorCode == TrackFetcher.ERROR_NO_STREAM || errorCode == TrackFetcher.ERROR_CONNECTION) owner.lastError = errorDescription;
        }
    }

    static final class TrackInfoLoadCallback implements TrackInfoCallback {
        final Shoutcastradio_1617188005_1721a4ed08 owner;
        final AudioItem item;

        TrackInfoLoadCallback(Shoutcastradio_1617188005_1721a4ed08 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            // hideProgress cancels the track-info request before the fields are rewritten.
            owner.hideProgress();
            // The title comes from the item; trackInfo.title is not used here.
            owner.trackTitle = item.title;
            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
                owner.trackArtist =	"";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            owner.trackComment = "";
            owner.trackUrl = item.url;
            owner.storeTrackInfo();
            owner.showingTrackInfo = true;
            owner.updateViews();
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1617188005_1721a4ed08 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Shoutcastradio_1617188005_1721a4ed08 owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Follows the same steps as onTrackInfo with a null TrackInfo, except that updateViews
            // runs before the fields are set.
            owner.removeDialog(3);
            owner.hideProgress();
            owner.updateViews();

            owner.trackTitle = item.title;
            owner.trackArtist =	"";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackUrl = item.url;
            owner.storeTrackInfo();
            owner.showingTrackInfo = true;

            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1617188005_1721a4ed08 owner;

        TrackInfoErrorRunnable(Shoutcastradio_1617188005_1721a4ed08 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The fields and dialog 2 are left untouched on this path.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Supplies PlayerActivity with this screen's callbacks and runnables for stream resolution and
 * track info, and routes the load intent, action prefix and current playlist through
 * Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager. Each nested class keeps the screen as its
 * owner and, where it needs one, the AudioItem it was made for. A resolved FetchResult goes on to
 * onTrackResolved. Track info, or its absence, fills the info fields, which updateTrackView copies
 * into the display fields before dialog 2 is shown in place of dialog 3. The error runnable only
 * removes dialog 3 and shows a toast.
 */
package com.briroza.freeresso;

import android.content.Intent;
import android.widget.Toast;

/** A station screen: PlayerActivity run through this screen's own helpers and playlist manager. */
public class Shoutcastradio_1617187187_ed880a2cb3 extends PlayerActivity {
    /**
     * Holds the message of the last resolve error whose code is ERROR_NO_STREAM or
     * ERROR_CONNECTION; errors with other codes leave it as it was.
     */
    String errorMessage;
    /**
     * Staging fields: nothing shows until updateTrackView copies them into the display fields, so
     * they must all be set before that call.
     */
    String infoTitle = "";
    String infoTrackTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Both info paths set this to true after the view update; nothing in this class sets it back
     * to false.
     */
    boolean infoReady;

    /**
     * Passes the stream on together with the item it was resolved for, so the result stays tied to
     * the track that asked for it.
     */
    static void applyFetchResult(Shoutcastradio_1617187187_ed880a2cb3 a, AudioItem item, FetchResult result) {
        a.onTrackResolved(item, result);
    }

    static void clearTrackInfo(Shoutcastradio_1617187187_ed880a2cb3 a) {
        a.cancelTrackInfoRequest();
    }

    /** Copies this screen's fields into the display fields and shows them. */
    static void updateTrackView(Shoutcastradio_1617187187_ed880a2cb3 a) {
        // Fixed mapping: title to stationName, track title, artist and album straight across,
        // comment to trackDetails and description to stationUrl; updateTrackInfo then shows them.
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

    /**
     * Each factory call makes a new object bound to this screen and, where given, the item, so a
     * late result still lands on the item it was made for.
     */
    @Override TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new ResolveTrackCallback(this, item); }

    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoLoadCallback(this, item); }

    @Override Runnable createStationOnlyRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

    @Override Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }

    /**
     * The load intent, action prefix and current playlist all come from this screen's own
     * PlaylistManager through its static methods.
     */
    @Override Intent createLoadIntent(String filename) { return Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.createLoadIntent(this, filename); }

    @Override String getActionPrefix() { return Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.getKeyPrefix(); }

    @Override Playlist getCurrentPlaylist() { return Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.getCurrentPlaylist(); }

    @Override void setCurrentPlaylist(Playlist playlist) { Shoutcastradio_1617187187_ed880a2cb3_PlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * Receives the result of resolving the track info of an audio item.
     */
    static final class ResolveTrackCallback  implements TrackFetcher.ResolveCallback {
        final Shoutcastradio_1617187187_ed880a2cb3 owner;
        final AudioItem item;

        ResolveTrackCallback(Shoutcastradio_1617187187_ed880a2cb3 activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onResult(FetchResult fetchresult)
        {
            Shoutcastradio_1617187187_ed880a2cb3.applyFetchResult(owner, item, fetchresult);
        }

        /**
         * Keeps the error message for the error codes ERROR_NO_STREAM and ERROR_CONNECTION.
         */
        @Override
        public final void onError(String message, int code)
        {
            // Example: code ERROR_CONNECTION stores the message; any other code returns here, so
            // errorMessage keeps the last matching error rather than the last error.
            if(code != TrackFetcher.ERROR_NO_STREAM && code != TrackFetcher.ERROR_CONNECTION)
                return;
            owner.errorMessage = message;
        }
    }

    /**
     * Receives the fetched track info. If it is null, the info fields are cleared; the info
     * dialog is shown in both cases.
     */
    static final class TrackInfoLoadCallback  implements TrackInfoCallback {
        final Shoutcastradio_1617187187_ed880a2cb3 owner;
        final AudioItem item;

        TrackInfoLoadCallback(Shoutcastradio_1617187187_ed880a2cb3 activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 goes first and the pending info request is cancelled before any field is
            // written.
            owner.removeDialog(3);
            Shoutcastradio_1617187187_ed880a2cb3.clearTrackInfo(owner);
            // Station title and description always come from the item; only the track title,
            // artist and album come from trackinfo, and the comment is always empty.
            owner.infoTitle = item.title;
            if(trackinfo != null)
            {
                owner.infoTrackTitle = trackinfo.title;
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
            } else
            {
                owner.infoTrackTitle = "";
                owner.infoArtist = "";
                owner.infoAlbum = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            // Called only after every info field is set, because it copies them all in one pass.
            Shoutcastradio_1617187187_ed880a2cb3.updateTrackView(owner);
            // Here the dialog is reset after the view update; ShowTrackInfoRunnable resets it
            // before filling the fields.
            owner.infoReady = true;
            Shoutcastradio_1617187187_ed880a2cb3.prepareTrackDialog(owner);
            owner.showDialog(2);
        }
    }

    /**
     * Shows the info dialog for an audio item without any track info.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Shoutcastradio_1617187187_ed880a2cb3 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Shoutcastradio_1617187187_ed880a2cb3 activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // The same steps as TrackInfoLoadCallback with null info, except that
            // prepareTrackDialog runs before the fields are filled.
            owner.removeDialog(3);
            Shoutcastradio_1617187187_ed880a2cb3.clearTrackInfo(owner);
            Shoutcastradio_1617187187_ed880a2cb3.prepareTrackDialog(owner);
            owner.infoTitle = item.title;
            owner.infoTrackTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            Shoutcastradio_1617187187_ed880a2cb3.updateTrackView(owner);
            owner.infoReady = true;
            owner.showDialog(2);
        }
    }

    /**
     * Removes the dialog and tells the user that the track info could not be fetched.
     */
    static final class TrackInfoErrorRunnable  implements Runnable {

        final Shoutcastradio_1617187187_ed880a2cb3 owner;

        TrackInfoErrorRunnable(Shoutcastradio_1617187187_ed880a2cb3 activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is removed; the info fields and the display keep their previous
            // values.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

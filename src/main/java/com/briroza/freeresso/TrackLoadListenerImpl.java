/*
 * Resolves a track for the owner activity: a result is handed to applyFetchResult along with the
 * item this listener was created for, and selected errors are recorded in lastError.
 */
package com.briroza.freeresso;

final class TrackLoadListenerImpl implements TrackFetcher.ResolveCallback {
    final Shoutcastradio_1617187774_60c00a5053 owner;

    final AudioItem item;

    TrackLoadListenerImpl(Shoutcastradio_1617187774_60c00a5053 activity,
            AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only ERROR_NO_STREAM and ERROR_CONNECTION store the message in lastError. Every other
        // code is ignored.
        if (code == TrackFetcher.ERROR_NO_STREAM || code == TrackFetcher.ERROR_CONNECTION)
            owner.lastError = message;
    }

    @Override
    public final void onResult(FetchResult result) {
        // The item captured at construction tells the owner which entry this result belongs to.
        owner.applyFetchResult(item, result);
    }
}

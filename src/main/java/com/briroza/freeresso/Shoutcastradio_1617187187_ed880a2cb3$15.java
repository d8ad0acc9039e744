package com.briroza.freeresso;

/**
 * Receives the result of resolving the track info of an audio item.
 */
final class Shoutcastradio_1617187187_ed880a2cb3$15  implements TrackFetcher.ResolveCallback {
    final Shoutcastradio_1617187187_ed880a2cb3 owner;
    final AudioItem item;

    Shoutcastradio_1617187187_ed880a2cb3$15(Shoutcastradio_1617187187_ed880a2cb3 activity, AudioItem audioitem)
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
     * Keeps the error message for the error codes -3 and -1.
     */
    @Override
    public final void onError(String message, int code)
    {
        // Any other code is ignored and leaves errorMessage as it was, including a message kept
        // from an earlier error.
        if(code != -3 && code != -1)
            return;
        owner.errorMessage = message;
    }
}

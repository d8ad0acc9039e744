package com.briroza.freeresso;

final class Shoutcastradio_1617187715_8050a12224$15 implements TrackFetcher.ResolveCallback {
    final Shoutcastradio_1617187715_8050a12224 outer;
    final AudioItem item;

    Shoutcastradio_1617187715_8050a12224$15(Shoutcastradio_1617187715_8050a12224 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult track) {
        Shoutcastradio_1617187715_8050a12224.applyFetchResult(outer, item, track);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only failure codes -3 and -1 store the message on the outer activity; any other code is
        // ignored.
        if (code == -3 || code == -1) {
            outer.errorMessage = msg;
        }
    }
}

package com.briroza.freeresso;

final class TrackLoadListenerImpl implements TrackFetcher.ResolveCallback {
    final Shoutcastradio_1617187774_60c00a5053 this$0;

    final AudioItem item;

    TrackLoadListenerImpl(Shoutcastradio_1617187774_60c00a5053 activity,
            AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String errormessage, int i) {
        // Only codes -3 and -1 store the message in lastError. Every other code is ignored.
        if (i == -3 || i == -1)
            this$0.lastError = errormessage;
    }

    @Override
    public final void onResult(FetchResult parsedtrack) {
        this$0.applyFetchResult(item, parsedtrack);
    }
}

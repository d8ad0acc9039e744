package com.briroza.freeresso;

final class ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1617187774_60c00a5053 this$0;

    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1617187774_60c00a5053 activity,
            AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Shoutcastradio_1617187774_60c00a5053.clearTrackInfo(this$0);
        // Called here before the fields are filled, unlike TrackInfoCallbackImpl, which calls it
        // after.
        Shoutcastradio_1617187774_60c00a5053.updateTrackDisplay(this$0);
        // These are the same values TrackInfoCallbackImpl sets for null track info.
        this$0.trackTitle = item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.coverUrl = "";
        this$0.uri = item.uri;
        Shoutcastradio_1617187774_60c00a5053.refreshTrackView(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}

package com.briroza.freeresso;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Shoutcastradio_1617187774_60c00a5053 this$0;

    final AudioItem item;

    TrackInfoCallbackImpl(Shoutcastradio_1617187774_60c00a5053 activity,
            AudioItem audioitem) {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Shoutcastradio_1617187774_60c00a5053.clearTrackInfo(this$0);
        // With null track info the title still comes from the item, and artist, album and genre
        // are blanked.
        if (trackinfo != null) {
            this$0.trackTitle = item.title;
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else {
            this$0.trackTitle = item.title;
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.coverUrl = "";
        this$0.uri = item.url;
        Shoutcastradio_1617187774_60c00a5053.refreshTrackView(this$0);
        // Set after the view refresh and before updateTrackDisplay, and dialog 2 is shown last.
        this$0.trackInfoReady = true;
        Shoutcastradio_1617187774_60c00a5053.updateTrackDisplay(this$0);
        this$0.showDialog(2);
    }
}

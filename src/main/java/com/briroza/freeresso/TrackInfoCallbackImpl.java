/*
 * Fills the owner's track fields from the fetched track info, closes dialog 3, refreshes the
 * owner's views and then opens dialog 2.
 */
package com.briroza.freeresso;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Shoutcastradio_1617187774_60c00a5053 owner;

    final AudioItem item;

    TrackInfoCallbackImpl(Shoutcastradio_1617187774_60c00a5053 activity,
            AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Shoutcastradio_1617187774_60c00a5053.clearTrackInfo(owner);
        // The title always comes from the item, not from the track info; a null result leaves
        // artist, album and genre empty, and the cover url is cleared either way.
        if (trackinfo != null) {
            owner.trackTitle = item.title;
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else {
            owner.trackTitle = item.title;
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.coverUrl = "";
        owner.uri = item.url;
        Shoutcastradio_1617187774_60c00a5053.refreshTrackView(owner);
        owner.trackInfoReady = true;
        Shoutcastradio_1617187774_60c00a5053.updateTrackDisplay(owner);
        owner.showDialog(2);
    }
}

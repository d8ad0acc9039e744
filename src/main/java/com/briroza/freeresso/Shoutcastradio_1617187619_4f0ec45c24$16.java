package com.briroza.freeresso;

final class Shoutcastradio_1617187619_4f0ec45c24$16 implements TrackInfoCallback {
    final Shoutcastradio_1617187619_4f0ec45c24 outer;
    final AudioItem item;

    Shoutcastradio_1617187619_4f0ec45c24$16(Shoutcastradio_1617187619_4f0ec45c24 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is filled and shown. A null track leaves title,
        // artist and album as empty strings, never null.
        outer.removeDialog(3);
        Shoutcastradio_1617187619_4f0ec45c24.clearTrackInfo(outer);
        outer.itemTitle = item.title;
        if (track != null) {
            outer.infoTitle = track.title;
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoExtra = "";
        outer.itemUrl = item.url;
        Shoutcastradio_1617187619_4f0ec45c24.updateTrackView(outer);
        // infoReady is set before prepareTrackDialog runs and before dialog 2 is shown.
        outer.infoReady = true;
        Shoutcastradio_1617187619_4f0ec45c24.prepareTrackDialog(outer);
        outer.showDialog(2);
    }
}

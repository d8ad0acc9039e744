package com.briroza.freeresso;

final class Shoutcastradio_1617187715_8050a12224$17 implements Runnable {
    final Shoutcastradio_1617187715_8050a12224 outer;
    final AudioItem item;

    Shoutcastradio_1617187715_8050a12224$17(Shoutcastradio_1617187715_8050a12224 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and url; all info fields are emptied. Unlike
        // the listener path, prepareTrackDialog runs before the fields are filled.
        outer.removeDialog(3);
        Shoutcastradio_1617187715_8050a12224.clearTrackInfo(outer);
        Shoutcastradio_1617187715_8050a12224.prepareTrackDialog(outer);
        outer.itemTitle = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoExtra = "";
        outer.itemUrl = item.url;
        Shoutcastradio_1617187715_8050a12224.updateTrackView(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}

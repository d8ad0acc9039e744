package com.briroza.freeresso;

/**
 * Shows the info dialog for an audio item without any track info.
 */
final class Shoutcastradio_1617187187_ed880a2cb3$17 implements Runnable {
    final Shoutcastradio_1617187187_ed880a2cb3 owner;
    final AudioItem item;

    Shoutcastradio_1617187187_ed880a2cb3$17(Shoutcastradio_1617187187_ed880a2cb3 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Shoutcastradio_1617187187_ed880a2cb3.clearTrackInfo(owner);
        Shoutcastradio_1617187187_ed880a2cb3.prepareTrackDialog(owner);
        // item.title and item.description are copied without a null check. Every other info field
        // is reset to an empty string.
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

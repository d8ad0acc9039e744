package com.briroza.freeresso;

/**
 * Receives the fetched track info. If it is null, the info fields are cleared; the info
 * dialog is shown in both cases.
 */
final class Shoutcastradio_1617187187_ed880a2cb3$16  implements TrackInfoCallback {
    final Shoutcastradio_1617187187_ed880a2cb3 owner;
    final AudioItem item;

    Shoutcastradio_1617187187_ed880a2cb3$16(Shoutcastradio_1617187187_ed880a2cb3 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Shoutcastradio_1617187187_ed880a2cb3.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        // A null result still shows the dialog. The fields become empty strings rather than null.
        if(trackinfo != null)
        {
            owner.infoTrackTitle = trackinfo.title;
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
        } else
        {
            owner.infoTrackTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Shoutcastradio_1617187187_ed880a2cb3.updateTrackView(owner);
        // Every info field is assigned before infoReady is set and dialog 2 is shown, so anything
        // reading them after the flag sees a complete set.
        owner.infoReady = true;
        Shoutcastradio_1617187187_ed880a2cb3.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}

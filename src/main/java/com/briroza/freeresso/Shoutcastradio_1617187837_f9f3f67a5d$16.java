package com.briroza.freeresso;

final class Shoutcastradio_1617187837_f9f3f67a5d$16 implements TrackInfoCallback {
	final Shoutcastradio_1617187837_f9f3f67a5d activity;
	final AudioItem item;
	Shoutcastradio_1617187837_f9f3f67a5d$16(Shoutcastradio_1617187837_f9f3f67a5d activity, AudioItem audioitem) { this.activity = activity; item = audioitem; }
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are filled. trackInfoReady is set before
		// showDialog(2) is called.
		activity.removeDialog(3);
		Shoutcastradio_1617187837_f9f3f67a5d.clearTrackInfo(activity);
		activity.trackTitle = item.title;
		// A null trackinfo leaves artist, album and genre as empty strings rather than null.
		if (trackinfo == null) {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		} else {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackGenre = trackinfo.genre;
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Shoutcastradio_1617187837_f9f3f67a5d.updateTrackView(activity);
		activity.trackInfoReady = true;
		Shoutcastradio_1617187837_f9f3f67a5d.prepareTrackDialog(activity);
		activity.showDialog(2);
	}
}

package com.briroza.freeresso;

/**
 * Shows the track with only the item's title and description. Artist, album, genre and comment are
 * set empty.
 */
final class Shoutcastradio_1617187837_f9f3f67a5d$17 implements Runnable {
	final Shoutcastradio_1617187837_f9f3f67a5d activity;
	final AudioItem item;
	Shoutcastradio_1617187837_f9f3f67a5d$17(Shoutcastradio_1617187837_f9f3f67a5d activity, AudioItem audioitem) { this.activity = activity; item = audioitem; }
	@Override
	public final void run() {
		activity.removeDialog(3);
		Shoutcastradio_1617187837_f9f3f67a5d.clearTrackInfo(activity);
		// Unlike $16, prepareTrackDialog is called here before the track fields are set.
		Shoutcastradio_1617187837_f9f3f67a5d.prepareTrackDialog(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Shoutcastradio_1617187837_f9f3f67a5d.updateTrackView(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}

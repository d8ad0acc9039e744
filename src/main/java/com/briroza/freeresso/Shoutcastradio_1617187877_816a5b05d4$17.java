package com.briroza.freeresso;

final class Shoutcastradio_1617187877_816a5b05d4$17 implements Runnable {
	final Shoutcastradio_1617187877_816a5b05d4 outer;
	final AudioItem item;

	Shoutcastradio_1617187877_816a5b05d4$17(final Shoutcastradio_1617187877_816a5b05d4 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        // Unlike the callback path, prepareTrackDialog runs here before the track fields are reset and
        // before trackInfoChanged is set.
        outer.removeDialog(3);
        Shoutcastradio_1617187877_816a5b05d4.clearTrackInfo(this.outer);
        Shoutcastradio_1617187877_816a5b05d4.prepareTrackDialog(this.outer);

        // No track info, so only the title is set and the rest cleared
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        // Reset album art
        outer.trackArtUrl = "";
        outer.trackPath = item.url;

        Shoutcastradio_1617187877_816a5b05d4.updateTrackView(this.outer);
        outer.trackInfoChanged = true;

        outer.showDialog(2);
	}
}

package com.briroza.freeresso;

final class Shoutcastradio_1617187877_816a5b05d4$16 implements TrackInfoCallback {
	final Shoutcastradio_1617187877_816a5b05d4 outer;
	final AudioItem item;

	Shoutcastradio_1617187877_816a5b05d4$16(
			final Shoutcastradio_1617187877_816a5b05d4 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed first. The title always comes from the item, never from info. Art is
        // cleared, trackInfoChanged is set before prepareTrackDialog, then dialog 2 is shown.
        outer.removeDialog(3);
        Shoutcastradio_1617187877_816a5b05d4.clearTrackInfo(this.outer);

        if (info != null) {

            outer.trackTitle = item.title;
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            // No track info, so only the title is set and the rest cleared
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // Reset album art
        outer.trackArtUrl = "";
        outer.trackPath = item.url;

        Shoutcastradio_1617187877_816a5b05d4.updateTrackView(this.outer);
        outer.trackInfoChanged = true;
        Shoutcastradio_1617187877_816a5b05d4.prepareTrackDialog(this.outer);

        outer.showDialog(2);
	}
}

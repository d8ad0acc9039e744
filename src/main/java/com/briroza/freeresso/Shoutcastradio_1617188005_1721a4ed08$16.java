package com.briroza.freeresso;

final class Shoutcastradio_1617188005_1721a4ed08$16 implements TrackInfoCallback {
	final Shoutcastradio_1617188005_1721a4ed08 owner;
	final AudioItem item;

	Shoutcastradio_1617188005_1721a4ed08$16(Shoutcastradio_1617188005_1721a4ed08 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and the progress indicator go away before the result is shown.
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackTitle = item.title;
		// Without track info, artist, album and genre become empty strings rather than keeping the
		// previous track's values.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist =	"";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		// Fields are stored and views updated before showDialog(2) runs.
		owner.storeTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateViews();
		owner.showDialog(2);
	}
}

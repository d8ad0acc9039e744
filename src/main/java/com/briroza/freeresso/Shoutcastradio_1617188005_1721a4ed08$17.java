package com.briroza.freeresso;

final class Shoutcastradio_1617188005_1721a4ed08$17 implements Runnable {
	final Shoutcastradio_1617188005_1721a4ed08 owner;
	final AudioItem item;

	Shoutcastradio_1617188005_1721a4ed08$17(Shoutcastradio_1617188005_1721a4ed08 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Views are updated before the track fields change here.
		owner.removeDialog(3);
		owner.hideProgress();
		owner.updateViews();

		// Only the title and URL come from the item. The other fields are cleared.
		owner.trackTitle = item.title;
		owner.trackArtist =	"";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.storeTrackInfo();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}

package com.briroza.freeresso;

final class Shoutcastradio_1617188005_1721a4ed08$17 implements Runnable {
	final /* synthetic */ Shoutcastradio_1617188005_1721a4ed08 this$0;
	final /* synthetic */ AudioItem val$item;

	Shoutcastradio_1617188005_1721a4ed08$17(Shoutcastradio_1617188005_1721a4ed08 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Views are updated before the track fields change here.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.updateViews();

		// Only the title and URL come from the item. The other fields are cleared.
		this$0.trackTitle = val$item.title;
		this$0.trackArtist =	"";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$item.url;
		this$0.storeTrackInfo();
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}

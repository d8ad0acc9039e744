package com.briroza.freeresso;

final class Shoutcastradio_1617188005_1721a4ed08$16 implements TrackInfoCallback {
	final /* synthetic */ Shoutcastradio_1617188005_1721a4ed08 this$0;
	final /* synthetic */ AudioItem val$item;

	Shoutcastradio_1617188005_1721a4ed08$16(Shoutcastradio_1617188005_1721a4ed08 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and the progress indicator go away before the result is shown.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.trackTitle = val$item.title;
		// Without track info, artist, album and genre become empty strings rather than keeping the
		// previous track's values.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else {
			this$0.trackArtist =	"";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = val$item.url;
		// Fields are stored and views updated before showDialog(2) runs.
		this$0.storeTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateViews();
		this$0.showDialog(2);
	}
}

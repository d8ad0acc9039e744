package com.briroza.freeresso;

final class Shoutcastradio_1617188005_1721a4ed08$15 implements TrackFetcher.ResolveCallback {
	final /* synthetic */ Shoutcastradio_1617188005_1721a4ed08 this$0;
	final /* synthetic */ AudioItem val$item;

	Shoutcastradio_1617188005_1721a4ed08$15(Shoutcastradio_1617188005_1721a4ed08 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(FetchResult track) {
		// A parsed track is passed to the outer activity together with the item it was requested
		// for.
		this.this$0.onTrackParsed(this.val$item, track);
	}

	@Override
	public final void onError(String errorDescription, int errorCode) {
		// Only error codes -3 and -1 are recorded in lastError. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) this$0.lastError = errorDescription;
	}
}

package com.briroza.freeresso;

final class Shoutcastradio_1617188005_1721a4ed08$15 implements TrackFetcher.ResolveCallback {
	final Shoutcastradio_1617188005_1721a4ed08 owner;
	final AudioItem item;

	Shoutcastradio_1617188005_1721a4ed08$15(Shoutcastradio_1617188005_1721a4ed08 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onResult(FetchResult track) {
		// A parsed track is passed to the outer activity together with the item it was requested
		// for.
		this.owner.onTrackParsed(this.item, track);
	}

	@Override
	public final void onError(String errorDescription, int errorCode) {
		// Only error codes -3 and -1 are recorded in lastError. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) owner.lastError = errorDescription;
	}
}

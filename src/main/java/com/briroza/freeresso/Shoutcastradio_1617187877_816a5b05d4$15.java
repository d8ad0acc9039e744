package com.briroza.freeresso;

final class Shoutcastradio_1617187877_816a5b05d4$15 implements TrackFetcher.ResolveCallback {
	final Shoutcastradio_1617187877_816a5b05d4 outer;
	final AudioItem item;

	Shoutcastradio_1617187877_816a5b05d4$15(final Shoutcastradio_1617187877_816a5b05d4 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final FetchResult result) {
		// The result is forwarded to the outer object together with the item it was fetched for.
		Shoutcastradio_1617187877_816a5b05d4.applyFetchResult(this.outer, this.item, result);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 store the message. Other errors are ignored here.
		if (code == -3 || code == -1) {
			this.outer.errorMessage = message;
		}
	}
}

package com.briroza.freeresso;

/**
 * Load callback for a single track. Parsed results go to applyFetchResult together with the item
 * this callback was made for.
 */
final class Shoutcastradio_1617187837_f9f3f67a5d$15 implements TrackFetcher.ResolveCallback {
	final Shoutcastradio_1617187837_f9f3f67a5d activity;
	final AudioItem item;
	Shoutcastradio_1617187837_f9f3f67a5d$15(Shoutcastradio_1617187837_f9f3f67a5d activity, AudioItem audioitem) { this.activity = activity; item = audioitem; }
	@Override
	public final void onResult(FetchResult result) {
		Shoutcastradio_1617187837_f9f3f67a5d.applyFetchResult(activity, item, result);
	}
	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 store the message in trackError. All other codes are ignored.
		switch (code) {
		case -1: 
		case -3: 
			activity.trackError = message;
			break;
		default:
			break;
		}
	}
}

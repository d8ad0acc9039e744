package com.briroza.freeresso;

/**
 * Load callback for a single track. Parsed results go to access$3100 together with the item this
 * callback was made for.
 */
final class Shoutcastradio_1617187837_f9f3f67a5d$15 implements TrackFetcher.ResolveCallback {
	final Shoutcastradio_1617187837_f9f3f67a5d activity;
	final AudioItem item;
	Shoutcastradio_1617187837_f9f3f67a5d$15(Shoutcastradio_1617187837_f9f3f67a5d shoutcastradio_1617187837_f9f3f67a5d, AudioItem audiotrack) { activity = shoutcastradio_1617187837_f9f3f67a5d; item = audiotrack; }
	@Override
	public final void onResult(FetchResult parsedtrack) {
		Shoutcastradio_1617187837_f9f3f67a5d.access$3100(activity, item, parsedtrack);
	}
	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the message in trackError. All other codes are ignored.
		switch (i) {
		case -1: 
		case -3: 
			activity.trackError = s;
			break;
		default:
			break;
		}
	}
}

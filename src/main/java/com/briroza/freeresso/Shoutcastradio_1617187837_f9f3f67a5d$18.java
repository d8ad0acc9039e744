package com.briroza.freeresso;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Shoutcastradio_1617187837_f9f3f67a5d$18 implements Runnable {
	final Shoutcastradio_1617187837_f9f3f67a5d activity;
	Shoutcastradio_1617187837_f9f3f67a5d$18(Shoutcastradio_1617187837_f9f3f67a5d activity) { this.activity = activity; }
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

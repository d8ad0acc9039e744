package com.briroza.freeresso;

import android.widget.Toast;

final class Shoutcastradio_1617188005_1721a4ed08$18 implements Runnable {
	final Shoutcastradio_1617188005_1721a4ed08 owner;

	Shoutcastradio_1617188005_1721a4ed08$18(Shoutcastradio_1617188005_1721a4ed08 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. Track fields and showingTrackInfo stay unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.briroza.freeresso;

import android.widget.Toast;

final class Shoutcastradio_1617188005_1721a4ed08$18 implements Runnable {
	final /* synthetic */ Shoutcastradio_1617188005_1721a4ed08 this$0;

	Shoutcastradio_1617188005_1721a4ed08$18(Shoutcastradio_1617188005_1721a4ed08 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. Track fields and showingTrackInfo stay unchanged.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

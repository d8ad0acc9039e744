package com.briroza.freeresso;

import android.widget.Toast;

final class Shoutcastradio_1617187877_816a5b05d4$18 implements Runnable {
	final Shoutcastradio_1617187877_816a5b05d4 outer;

	Shoutcastradio_1617187877_816a5b05d4$18(
			final Shoutcastradio_1617187877_816a5b05d4 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        // Only the dialog is closed and a toast shown. The track fields are left unchanged.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

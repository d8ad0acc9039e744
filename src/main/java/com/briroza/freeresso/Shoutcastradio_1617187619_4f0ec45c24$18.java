package com.briroza.freeresso;

import android.widget.Toast;

final class Shoutcastradio_1617187619_4f0ec45c24$18 implements Runnable {
    final Shoutcastradio_1617187619_4f0ec45c24 outer;

    Shoutcastradio_1617187619_4f0ec45c24$18(Shoutcastradio_1617187619_4f0ec45c24 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

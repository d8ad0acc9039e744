package com.briroza.freeresso;

import android.widget.Toast;

/**
 * Removes the dialog and tells the user that the track info could not be fetched.
 */
final class Shoutcastradio_1617187187_ed880a2cb3$18  implements Runnable {

    final Shoutcastradio_1617187187_ed880a2cb3 owner;

    Shoutcastradio_1617187187_ed880a2cb3$18(Shoutcastradio_1617187187_ed880a2cb3 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        // Dialog and Toast calls need the main thread, so this Runnable must be run there.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

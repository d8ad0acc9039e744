/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.briroza.freeresso;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final PlayerActivity activity;

   TrackInfoErrorRunnable(PlayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

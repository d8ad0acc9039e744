/*
 * Resets the player's track info so that it shows only the station of the given item, then closes
 * dialog 3, cancels any pending track info request and opens dialog 2.
 */
package com.briroza.freeresso;

final class ShowTrackInfoRunnable implements Runnable {
   final PlayerActivity activity;
   final AudioItem item;

   ShowTrackInfoRunnable(PlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoRequest();
      this.activity.resetTrackInfoDialog();
      // Every field is set before updateTrackInfo reads them and before the ready flag is raised.
      this.activity.stationName = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackTitle = "";
      this.activity.trackAlbum = "";
      this.activity.trackDetails = "";
      this.activity.stationUrl = this.item.url;
      this.activity.updateTrackInfo();
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}

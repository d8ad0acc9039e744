/*
 * Receives track information for one audio item and copies it, with the item's title and url, into
 * the player activity's fields, then refreshes the display and shows dialog 2 in place of dialog
 * 3.
 */
package com.briroza.freeresso;

final class TrackInfoLoadCallback implements TrackInfoCallback {
   final PlayerActivity activity;
   final AudioItem item;

   TrackInfoLoadCallback(PlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoRequest();
      this.activity.stationName = this.item.title;
      if(trackInfo != null) {
         this.activity.trackArtist = trackInfo.artist;
         this.activity.trackTitle = trackInfo.title;
         this.activity.trackAlbum = trackInfo.album;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackTitle = "";
         this.activity.trackAlbum = "";
      }

      this.activity.trackDetails = "";
      this.activity.stationUrl = this.item.url;
      this.activity.updateTrackInfo();
      this.activity.trackInfoReady = true;
      this.activity.resetTrackInfoDialog();
      this.activity.showDialog(2);
   }
}

package com.briroza.freeresso;

final class ResolveTrackCallback implements TrackFetcher.ResolveCallback {
   final PlayerActivity activity;
   final AudioItem item;

   ResolveTrackCallback(PlayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(FetchResult result) {
      this.activity.onTrackResolved(this.item, result);
   }

   @Override
   public final void onError(String message, int error) {
      // Only ERROR_NO_STREAM and ERROR_CONNECTION keep the message on the activity; other errors
      // are dropped.
      if(error == TrackFetcher.ERROR_NO_STREAM || error == TrackFetcher.ERROR_CONNECTION) {
         this.activity.resolveErrorMessage = message;
      }

   }
}

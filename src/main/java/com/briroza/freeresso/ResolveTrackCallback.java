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
      // Only codes -3 and -1 keep the message on the activity; other errors are dropped.
      if(error == -3 || error == -1) {
         this.activity.resolveErrorMessage = message;
      }

   }
}

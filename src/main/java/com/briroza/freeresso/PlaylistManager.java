/*
 * Runs playlist loading, expanding and saving as queued intents on one background worker thread,
 * and reports each outcome through local broadcasts. Each action first moves a status value, which
 * setStatus keeps in a field and also writes to shared preferences, so the static query methods
 * can read the latest state from any component. The static currentPlaylist is produced by LOAD and
 * EXPAND and read by EXPAND and SAVE, so those two need an earlier LOAD or setCurrentPlaylist
 * call. CANCEL is acted on in onStartCommand, on the calling thread, rather than waiting behind
 * queued work.
 */
package com.briroza.freeresso;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
   /**
    * The volatile fields are written on the worker thread in onHandleIntent and read or changed
    * from onStartCommand and onDestroy, which run on the main thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistStore store;
   private volatile Playlist.PlaylistExpander expander;
   private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
   /**
    * Static, so the playlist outlives this service instance and is visible through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only by a CANCEL intent and never cleared within this instance.
    */
   private volatile boolean cancelled;

   public PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Shoutcastradio_1617188005_1721a4ed08_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   // A max age of 0 loads the playlist however old it is.
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
      intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the stored copy loads and is fresh enough; every other outcome
    * returns null and leaves the reason in status, which the caller copies into its broadcast. A
    * load cancelled without failing sets no status, so status stays LOADING and the caller's
    * cancellation check reports it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      this.store = new Playlist.PlaylistStore();
      if(this.store != null) {
         try {
            // The time is taken before loading, so the age counts from the request rather than
            // from when reading finished.
            long now = System.currentTimeMillis();
            this.store.load(this, filename);
            if(!this.store.isCancelled() && !this.store.hasFailed()) {
               long age = now - this.store.timestamp;
               // With a max age of 86400000 and a stored timestamp 1000 ms before now, age is 1000
               // and the playlist is accepted; a timestamp later than now gives a negative age and
               // STALE, unless the max age is 0 or less.
               if(maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                  playlist = this.store.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before onHandleIntent stores it as
                  // current and broadcasts PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if(this.store.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status, so callers outside the service see the state of the last action
    * even when no service instance is running. With no stored value it returns UNKNOWN;
    * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(name);
      }

      return status;
   }

   public static String getNamespace() {
      return "com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips the write and falls through to
    * ERROR_SAVING, as does an IOException from the store. The failure broadcast carries the
    * filename, which may be null.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.store = new Playlist.PlaylistStore(playlist);
         if(this.store == null) {
            return;
         }

         try {
            this.store.save(this, filename);
            // SAVED is stored before broadcasting so a receiver that calls getStatus sees it.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Every status change goes through here so the field and the stored copy stay in step;
    * broadcastError reads the field, so callers set the status first.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   private void persistStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the new status is stored before the broadcast that
            // follows it in the callers.
            editor.commit();
         }
      }

   }

   /**
    * Used for every failure and cancellation; receivers learn which from the STATUS extra.
    * Filename and playlist id are added only when known, so receivers must allow for either being
    * absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the stored status rather than the field, so they work from any context that
    * shares the same preferences.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The broadcast manager is obtained here, so none of the send paths may run before onCreate.
      this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store that is saving is left alone, so destroying the service does not cancel a write in
      // progress; loads and expansions are cancelled.
      if(this.status != PlaylistStatus.SAVING) {
         if(this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistStore.State.CANCELLED;
         }
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         long maxAgeMillisecs;
         if("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
            // Intents from createLoadIntent always carry 0, so the default of 86400000 ms, one
            // day, applies only to LOAD intents built without the extra.
            maxAgeMillisecs = intent.getLongExtra("com.briroza.freeresso.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillisecs);
               // Any of three signals counts: the CANCEL flag, a cancelled store or a cancelled
               // expander. This check runs before the loaded and not-loaded broadcasts, so a
               // cancelled load reports only CANCELLED_LOADING.
               if(this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(loaded != null) {
                  if(loaded != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     // currentPlaylist is set before the broadcast so receivers calling
                     // getCurrentPlaylist get the new playlist.
                     currentPlaylist = loaded;
                     broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.localBroadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.STATUS", this.status.name());
                  broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME", filename);
                  this.localBroadcastManager.sendBroadcast(broadcastIntent);
               }

               return;
            }

            // Reached only when the filename is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied once into a local so the whole expansion works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist current = currentPlaylist;
            String playlistId;
            String[] stationFilenames;
            String[] stationTitles;
            String[] stationDescriptions;
            String[] stationTrackTypes;
            boolean saveAfterExpanding;
            Playlist newPlaylist;
            Resources res;
            if(current != null) {
               playlistId = current.id;
               // Each id defaults to 0 when its extra is absent, and all four go to
               // getStringArray, so the intent must name four string-array resources.
               int filesResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.briroza.freeresso.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
               // A null filename passes this test; if saving is also requested, savePlaylist then
               // rejects it and reports ERROR_SAVING after the expansion succeeds.
               saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.briroza.freeresso.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // A CANCEL that arrived before this point stops the expansion before any resources
               // are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  newPlaylist = null;
                  return;
               } else if(current != null && (res = this.getResources()) != null) {
                  this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                  if(this.expander != null) {
                     stationFilenames = res.getStringArray(filesResId);
                     stationTitles = res.getStringArray(titlesResId);
                     stationDescriptions = res.getStringArray(descriptionsResId);
                     stationTrackTypes = res.getStringArray(trackTypesResId);
                     this.expander.description = current.description;
                     this.expander.title = current.title;
                     this.expander.author = current.author;
                     this.expander.imageUrl = current.imageUrl;
                     // The new playlist keeps the current id and metadata, with tracks added from
                     // the four arrays.
                     newPlaylist = this.expander.addTracks(stationFilenames, stationTitles, stationDescriptions, stationTrackTypes).build();
                  } else {
                     newPlaylist = null;
                  }
               } else {
                  newPlaylist = null;
               }

               // Checked after building, so a cancel that arrives while the playlist is built
               // discards the result.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(newPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService hears of the expanded playlist before currentPlaylist is replaced
                  // and the broadcast goes out.
                  AudioService.onPlaylistExpanded(newPlaylist);
                  if(newPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = newPlaylist;
                     broadcastIntent.putExtra("com.briroza.freeresso.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                     this.localBroadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // Saving runs last, so status moves on from EXPANDED to SAVING and then to SAVED
                  // or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(newPlaylist, filename);
                  }
                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            // Reached when there is no current playlist, so no playlist id can be reported.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever is current; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra("com.briroza.freeresso.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlistToSave, filename);
            return;
         }

         if("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // CANCEL is handled here because onStartCommand runs as soon as the intent arrives, while
         // onHandleIntent would only see it after the queued work ahead of it.
         if("com.briroza.freeresso.Shoutcastradio_1617188005_1721a4ed08.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.store != null) {
               this.store.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels the store and expander again unless a
            // save is under way.
            this.stopSelf();
         }
      }

      // The intent still goes to the superclass, which queues it, and the CANCEL branch in
      // onHandleIntent then does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}

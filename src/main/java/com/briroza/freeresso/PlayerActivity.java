/*
 * Lists the stations of a playlist held by a playlist manager and, on a tap, resolves the
 * station's stream to show its track info. onCreate registers a local receiver for the manager's
 * broadcasts and then asks for a load. A loaded playlist fills the adapter, a missing one triggers
 * an expand request built from the station arrays, and a saved one triggers a reload. A tap marks
 * the row, shows progress dialog 3 and starts a TrackFetcher whose callbacks and runnables come
 * from overridable factories. Those helpers fill the display fields that getTrackInfoText, dialog
 * 2 and the now-playing panel read.
 */
package com.briroza.freeresso;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: lists the stations of its playlist and shows the track info of a tapped station.
 * The other station screens extend it and override the factories and the playlist hooks.
 */
public class PlayerActivity extends Activity {
    /**
     * Prefix of the extra keys put on the expand intent; it is fixed, unlike the action prefix,
     * which subclasses override.
     */
    private static final String EXTRA_PREFIX = "com.briroza.freeresso.PlaylistManager.extra.";

    /**
     * Display fields written by the helper callbacks and read by getTrackInfoText, dialog 2 and
     * the now-playing panel; an empty one drops out of the text.
     */
    String stationName = "";
    String trackArtist = "";
    String trackTitle = "";
    String trackAlbum = "";
    String trackDetails = "";
    String stationUrl = "";
    boolean trackInfoReady;
    String resolveErrorMessage;

    /**
     * The request in flight, replaced on each tap and set to null by cancelTrackInfoRequest.
     */
    private TrackFetcher trackFetcher;
    private SlidingPanel nowPlaying;
    private final StationAdapter adapter = new StationAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The prefix comes from getActionPrefix, so a subclass matches the actions of its own
            // playlist manager.
            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                Playlist playlist = getCurrentPlaylist();
                // A null current playlist shows an empty list rather than failing.
                adapter.setStations(playlist == null ? Collections.<AudioItem>emptyList() : playlist.tracks);
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Sets an empty placeholder playlist, keyed by this class's simple name and titled
                // with the screen title, before asking the service to expand the station arrays.
                setCurrentPlaylist(new Playlist(PlayerActivity.this.getClass().getSimpleName(), String.valueOf(getTitle()),
                        Collections.<AudioItem>emptyList()));
                Intent expand = createLoadIntent(getPlaylistFilename()).setAction(getActionPrefix() + "action.EXPAND");
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.station_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.station_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.station_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.station_track_types);
                // Asks for the expanded playlist to be saved; if the manager then broadcasts
                // PLAYLIST_SAVED, the branch below requests a fresh load of the same file.
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
                startService(createLoadIntent(getPlaylistFilename()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        nowPlaying = (SlidingPanel) findViewById(R.id.now_playing);
        RecyclerView stations = (RecyclerView) findViewById(R.id.station_list);
        stations.setLayoutManager(new LinearLayoutManager(this));
        stations.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        stations.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the first load is started, so the result broadcast of
        // that load finds it listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, then cancels any track request still running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the indeterminate progress dialog shown while a station resolves; id 2 is the
        // track info dialog built from the current fields.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The activity keeps a built dialog, so its title and message stay as they were first
            // built until dialog 2 is removed.
            return new AlertDialog.Builder(this).setTitle(stationName).setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /** The lines of dialog 2 and of the now-playing panel. */
    String getTrackInfoText() {
        // Artist and title are joined with " - " only when both are set; otherwise whichever is
        // set, or "", stands alone. Example: artist "A" and title "" give "A"; artist "A" and
        // title "T" give "A - T".
        String track = TextUtils.isEmpty(trackArtist) || TextUtils.isEmpty(trackTitle)
                ? trackArtist + trackTitle : trackArtist + " - " + trackTitle;
        List<String> lines = new ArrayList<>();
        // Empty lines are skipped, so a station with only a url yields just that url, and all
        // fields empty yield "".
        for (String line : new String[] { track, trackAlbum, trackDetails, stationUrl }) {
            if (!TextUtils.isEmpty(line)) lines.add(line);
        }
        return TextUtils.join("\n", lines);
    }

    /** Starts resolving the tapped station; the helpers of this screen take the results. */
    void showTrackInfo(AudioItem item) {
        // The progress dialog shows first, and the earlier fetcher is cancelled before a new one
        // starts, so trackFetcher refers to the latest tap's request.
        showDialog(3);
        cancelTrackInfoRequest();
        trackFetcher = new TrackFetcher();
        trackFetcher.resolve(item.url, createResolveCallback(item));
    }

    void onTrackResolved(AudioItem item, FetchResult result) {
        // A null result goes to the error runnable, a metaInt of zero or less shows the station
        // alone, and any larger value starts a second fetch for the track info.
        if (result == null) {
            // runOnUiThread runs the runnable at once on the main thread, or posts it there from
            // any other thread, which the dialog calls need.
            runOnUiThread(createErrorRunnable());
        } else if (result.metaInt <= 0) {
            runOnUiThread(createStationOnlyRunnable(item));
        } else {
            trackFetcher.fetchTrackInfo(result, createTrackInfoCallback(item));
        }
    }

    void cancelTrackInfoRequest() {
        if (trackFetcher != null) trackFetcher.cancel();
        // Set to null even when no fetcher existed, so calling this twice does no harm.
        trackFetcher = null;
    }

    /** Puts the track info into the now-playing panel and shows it. */
    void updateTrackInfo() {
        ((TextView) findViewById(R.id.now_playing_text)).setText(stationName + "\n" + getTrackInfoText());
        nowPlaying.setVisibility(View.VISIBLE);
    }

    /** Drops dialog 2, so that the next showDialog(2) builds it from the current fields. */
    void resetTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Factories for the fetch callbacks and runnables; each station screen overrides them to
     * return its own nested helpers.
     */
    TrackFetcher.ResolveCallback createResolveCallback(AudioItem item) { return new ResolveTrackCallback(this, item); }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new TrackInfoLoadCallback(this, item); }

    Runnable createStationOnlyRunnable(AudioItem item) { return new ShowTrackInfoRunnable(this, item); }

    Runnable createErrorRunnable() { return new TrackInfoErrorRunnable(this); }

    /**
     * Playlist hooks: the load intent, the action prefix and the current playlist all come from
     * one manager, which subclasses replace together.
     */
    Intent createLoadIntent(String filename) { return ShoutcastradioPlaylistManager.createLoadIntent(this, filename); }

    String getActionPrefix() { return ShoutcastradioPlaylistManager.getActionPrefix(); }

    Playlist getCurrentPlaylist() { return ShoutcastradioPlaylistManager.getCurrentPlaylist(); }

    void setCurrentPlaylist(Playlist playlist) { ShoutcastradioPlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * The file name follows the runtime class, so each subclass keeps its own file, e.g.
     * "PlayerActivity.playlist" here.
     */
    String getPlaylistFilename() { return getClass().getSimpleName() + ".playlist"; }

    /** A station row; selected is the station last tapped. */
    final class StationHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable, View.OnClickListener {
        AudioItem item;

        StationHolder(TextView view) {
            super(view);
            view.setOnClickListener(this);
        }

        /**
         * Compares with the adapter's selected position; the divider decoration asks this through
         * Selectable.
         */
        @Override public boolean isSelected() { return getAdapterPosition() == adapter.selected; }

        @Override public void onClick(View view) {
            // Both the old and the new row are refreshed, so the old one loses and the new one
            // gains its selected look.
            int previous = adapter.selected;
            adapter.selected = getAdapterPosition();
            adapter.notifyItemChanged(previous);
            adapter.notifyItemChanged(adapter.selected);
            showTrackInfo(item);
        }
    }

    final class StationAdapter extends RecyclerView.Adapter<StationHolder> {
        private List<AudioItem> stations = Collections.emptyList();
        /**
         * NO_POSITION until the first tap, so no row counts as selected.
         */
        int selected = RecyclerView.NO_POSITION;

        void setStations(List<AudioItem> stations) {
            // The list is kept as given, not copied; Playlist.tracks is already unmodifiable.
            this.stations = stations;
            notifyDataSetChanged();
        }

        @Override public StationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Rows are plain TextViews padded by one dimension on all sides, with text of 18
            // scaled pixels.
            int padding = getResources().getDimensionPixelOffset(R.dimen.material_padding);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(18);
            return new StationHolder(view);
        }

        @Override public void onBindViewHolder(StationHolder holder, int position) {
            // The holder keeps the item so that a tap can pass it to showTrackInfo.
            holder.item = stations.get(position);
            ((TextView) holder.itemView).setText(holder.item.title + "\n" + holder.item.description);
        }

        @Override public int getItemCount() { return stations.size(); }
    }
}

/*
 * Base activity that shows a playlist in a two-column grid and drives the details flow for each
 * track. Subclasses supply the manager service, its action prefix, the playlist field and the
 * track callbacks. onCreate registers a local receiver for the manager's loaded, not-loaded and
 * expanded broadcasts before it starts the load intent. A not-loaded answer starts an
 * expand-and-save request, and the other answers show the current playlist. A Handler holds the
 * details timeout, and onDestroy unregisters the receiver and drops the pending request and
 * timeout.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * What the three Audioplayer activities share: the track list of the playlist that their own
 * PlaylistManager loads, or expands from the sample arrays and saves when none is saved yet, and
 * the track details flow. A chosen track shows dialog 3 while the ResourceLoader loads it; the
 * details of a loaded track are then requested, with a fallback runnable held pending; dialog 2
 * shows the details.
 */
abstract class TrackListActivity extends AppCompatActivity {
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Extras use this one fixed prefix in every subclass, while actions and broadcasts use
	 * getManagerPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.";
	private static final int COLUMNS = 2;
	/**
	 * The fallback runs when the details take longer than this.
	 */
	private static final long DETAILS_TIMEOUT_MILLIS = 10000;

	private final Handler handler = new Handler();
	private Runnable trackInfoDialogRunnable;
	private AsyncTask<?, ?, ?> trackInfoRequest;
	private View trackDetailsLayout;
	private RecyclerView trackList;
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matching on the suffix works with any subclass's prefix; LOADED and EXPANDED both
			// fall to the else branch.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				// Sets an empty playlist with the default title before asking the manager to
				// expand the sample arrays.
				setPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.playlist_title)));
				Intent expand = new Intent(getManagerPrefix() + "action.EXPAND", null, TrackListActivity.this, getManagerClass());
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				startService(expand);
			}
			else if (getPlaylist() != null) {
				// A broadcast that arrives before any playlist is set shows nothing.
				showPlaylist(getPlaylist());
			}
		}
	};

	/**
	 * The common start of the actions and broadcasts of this activity's PlaylistManager.
	 */
	abstract String getManagerPrefix();

	abstract Class<? extends Service> getManagerClass();

	abstract Intent createLoadIntent();

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract ResourceLoader.LoadListener createLoadListener(AudioItem item);

	abstract Runnable createFailedRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// LocalBroadcastManager matches an intent only if every category it carries is in the
		// filter, so broadcasts sent with CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered first, so the answer to this load cannot arrive unheard.
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops new broadcasts; cancelling the request and removing the
		// timeout keep either from reaching this activity after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		clearTrackInfoRequest();
		removeTrackInfoDialogRunnable();
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		setTitle(playlist.title);
		trackList.setAdapter(new TrackAdapter(playlist.tracks));
	}

	void chooseTrack(AudioItem item) {
		showDialog(3);
		// load answers its listener before returning. On failure the failed runnable is posted
		// rather than run, so it runs after this call, with dialog 3 already requested.
		if (!new ResourceLoader(this).load(item.path, createLoadListener(item))) {
			handler.post(createFailedRunnable());
		}
	}

	/**
	 * Asks for the details of a loaded track. The fallback waits pending until they come, and
	 * runs at once when the track cannot be decoded.
	 */
	void requestTrackDetails(TrackInfo trackInfo, TrackInfoCallback callback, Runnable fallback) {
		// Dropping the previous request and timeout keeps a late answer for an earlier track from
		// showing.
		clearTrackInfoRequest();
		removeTrackInfoDialogRunnable();
		trackInfoDialogRunnable = fallback;
		// The same runnable serves as the timeout and as onFailure; only
		// removeTrackInfoDialogRunnable takes the delayed post away.
		handler.postDelayed(fallback, DETAILS_TIMEOUT_MILLIS);
		trackInfoRequest = trackInfo.requestDetails(callback, fallback);
	}

	void removeTrackInfoDialogRunnable() {
		if (trackInfoDialogRunnable != null) {
			handler.removeCallbacks(trackInfoDialogRunnable);
			trackInfoDialogRunnable = null;
		}
	}

	void clearTrackInfoRequest() {
		if (trackInfoRequest != null) {
			// cancel(false) does not interrupt the worker: the read finishes, but AsyncTask then
			// skips onPostExecute, so neither the callback nor the fallback runs.
			trackInfoRequest.cancel(false);
			trackInfoRequest = null;
		}
	}

	View getTrackDetailsLayout() {
		// Inflated once without a parent and then reused, so dialog 2 and showTrackDetails work on
		// the same views.
		if (trackDetailsLayout == null) {
			trackDetailsLayout = getLayoutInflater().inflate(R.layout.track_details, null);
		}
		return trackDetailsLayout;
	}

	/**
	 * Puts the six values into dialog 2's layout, top to bottom.
	 */
	void showTrackDetails(String... values) {
		// Fewer than six values throw: showTrackDetails("a", "b") sets the title and artist, then
		// fails at index 2; extra values are ignored.
		int[] views = { R.id.detail_title, R.id.detail_artist, R.id.detail_album, R.id.detail_year, R.id.detail_comment, R.id.detail_path };
		for (int i = 0; i < views.length; i++) {
			((TextView) getTrackDetailsLayout().findViewById(views[i])).setText(values[i]);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading));
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setView(getTrackDetailsLayout())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			this.tracks = tracks;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Rebinding replaces the listener, so a recycled view always chooses the item now
			// bound to it.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					chooseTrack(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}

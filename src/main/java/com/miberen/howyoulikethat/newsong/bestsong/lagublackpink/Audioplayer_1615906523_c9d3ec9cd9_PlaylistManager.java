/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, reports each
 * outcome as a local broadcast, and writes a PlaylistStatus to shared preferences so other
 * components can follow progress through getStatus and the is... helpers. onHandleIntent
 * dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader and checks its age,
 * EXPAND builds a new playlist from the current one plus four resource string arrays, and SAVE
 * writes the current playlist. The current playlist is a static field shared by all callers and is
 * replaced after each successful load or expand. CANCEL is handled in onStartCommand on the main
 * thread, which flags whatever loader or expander the worker is using; onDestroy does the same
 * unless a save is running.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager extends IntentService
{
	/**
	 * Name of the shared preferences file; the only key written to it is "STATUS".
	 */
	static final String PREFS = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1615906523_c9d3ec9cd9.PlaylistManager";
	/**
	 * These static initializers call getPrefix, which is why getPrefix has to be a static method.
	 */
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set to true only by a CANCEL in onStartCommand on the main thread and read on the worker
	 * thread, hence volatile; nothing here resets it for this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static and shared by every instance and caller; it is replaced by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager()
	{
		super("Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager");

		// Sets only the in-memory field, so the persisted status keeps its old value until the
		// first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Puts a max age of 0, which loadPlaylist treats as "accept any age", so a load started from
	 * this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.class);
		intent.putExtra(Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't abort the loader while a save is in progress.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
		{
			// The state is set directly rather than through cancel(), and a save is skipped
			// because savePlaylist also keeps its writer in this.loader.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. Status is
	 * then STALE, NOT_FOUND or ERROR_LOADING; on cancel it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis)
	{
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The clock is read before open, so the time open takes is not counted in the age.
				long now = System.currentTimeMillis();
				this.loader.open(this, file);
				if (!this.loader.isCancelled())
				{
					if (!this.loader.hasError())
					{
						// With a timestamp in the future the age is negative, and it then fails
						// the range test below whenever a max age is set.
						long age = now - this.loader.timestamp;

						// Example with DAY_IN_MILLIS (86,400,000) as the limit: an age of
						// 90,000,000 gives STALE and an age of 3,600,000 is read as FRESH; a limit
						// of 0 or less skips the check.
						if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
						{
							p = this.loader.read(this);
							setStatus(PlaylistStatus.FRESH);

							// Hand the loaded playlist to the audio service
							AudioService.onPlaylistLoaded(p);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fnfEx)
			{
				// This catch has to come before the IOException one because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Checks its inputs, then sets SAVING before the write so that onDestroy will not flag the
	 * writer; it broadcasts either saved or an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveAsFilename)
	{
		if (playlist == null || saveAsFilename == null || "".equals(saveAsFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces this.loader with a writer that wraps the playlist, so a CANCEL that arrives
		// during the write flags this object.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader != null)
		{
			try
			{
				this.loader.write(this, saveAsFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveAsFilename);
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveAsFilename, null);
			}
		}
	}

	/**
	 * IntentService calls this on a single worker thread with one intent at a time, so the actions
	 * never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing the limit defaults to one day; createLoadIntent always sets
			// it to 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (null == fileName || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist p = loadPlaylist(fileName, maxAgeMillis);

			// The cancel checks run after the load and take precedence: a playlist that was read
			// anyway is dropped and reported as CANCELLED_LOADING.
			if (this.cancelled ||
				((this.loader != null) && this.loader.isCancelled()) ||
				((this.expander != null) && this.expander.isCancelled())
				)
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (p != null)
			{
				broadcastPlaylistLoaded(fileName, p);
			}
			else
			{
				// Carries the status that loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) so
				// receivers can tell a stale file from a missing or broken one.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist staticPlaylist = getCurrentPlaylist();

			Playlist.PlaylistExpander e;
			String inputId = null;
			int pathNamesId;
			int titlesId;
			int descriptionsId;
			int typesId;

			if (staticPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			inputId = staticPlaylist.id;
			pathNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String newFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename (null) still passes this test; savePlaylist then rejects it with
			// ERROR_SAVING after the expansion succeeds.
			boolean save = !"".equals(newFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;

			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, staticPlaylist.id);
				return;
			}
			else if (staticPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander starts from the current playlist's id and title, copies its
					// metadata, and takes tracks from four parallel arrays: paths, titles,
					// descriptions and types.
					e = new Playlist.PlaylistExpander(staticPlaylist.id, staticPlaylist.title);
					// The expander is stored before it builds so that a CANCEL on the main thread
					// can reach it during addTracks and build.
					this.expander = e;
					if (e != null)
					{
						String[] paths = res.getStringArray(pathNamesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] types = res.getStringArray(typesId);

						e.description = staticPlaylist.description;
						e.copyright = staticPlaylist.copyright;
						e.author = staticPlaylist.author;
						e.artwork = staticPlaylist.artwork;
						newPlaylist = e.addTracks(paths, titles, descriptions, types).build();
					}
				}
			}

			// Cancellation during the build wins over a result that was built, just as it does for
			// LOAD.
			if ((this.expander != null) && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputId);
			}
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is notified first, then broadcastPlaylistExpanded makes the
				// result current, and only after that comes the optional save, which receives the
				// new playlist directly.
				AudioService.onPlaylistExpanded(newPlaylist);
				broadcastPlaylistExpanded(newPlaylist);

				if (save)
				{
					savePlaylist(newPlaylist, newFileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, inputId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes the static current playlist; if none has been loaded or expanded
			// yet, savePlaylist reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();

			String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, saveAsFilename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread for every startService before the intent is queued, so it can flag a
	 * job the worker is already running; the CANCEL intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null)
				{
					this.expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so that the in-memory field and the persisted value
	 * stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", this.status);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf would throw for a string that
	 * is not an enum name, but putStatus only writes name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}

		return result;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * reference to the service and still report the last state after it is destroyed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist gets the playlist just loaded.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status is always included; the filename and the playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getPrefix()
	{
		return "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1615906523_c9d3ec9cd9.PlaylistManager.";
	}
}

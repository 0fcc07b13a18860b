/*
 * Runs playlist work on an IntentService worker thread, one Intent at a time, and reports each
 * result through local broadcasts. LOAD reads a file with Playlist.PlaylistLoader and stores the
 * result in the static currentPlaylist. EXPAND builds a new Playlist from four string-array
 * resources layered on currentPlaylist, and can then save it. SAVE writes currentPlaylist to a
 * file. CANCEL is caught in onStartCommand on the main thread and sets volatile flags that the
 * worker checks. Every setStatus call also commits the status to SharedPreferences so readStatus
 * can query it, and EXPAND and SAVE need a prior LOAD or setLoadedPlaylist.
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

public class Audioplayer_1594728275_dfc0d567c6_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the status. EXTRA_PREFIX below is a
	 * separate literal and is not built from this value.
	 */
	private static final String BASE_NAME = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_dfc0d567c6.PlaylistManager";
	private static final String ACTION_PREFIX = BASE_NAME + ".action.";
	private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance in the process. LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent reads them on the worker, hence volatile. savePlaylist also reuses loader,
	 * for writing.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * In-memory copy of the last status passed to setStatus. The broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1594728275_dfc0d567c6_PlaylistManager() {
		super("Audioplayer_1594728275_dfc0d567c6_PlaylistManager");
	}
	
	/**
	 * Convenience method.
	 * 
	 * @return The common prefix of the Intent actions used by this Service.
	 */
	public static String getActionPrefix() {
		// Returns BASE_NAME plus ".", which is a prefix of both the ".action." and the
		// ".broadcast." names, so it matches the Intents this service sends as well as the ones it
		// handles.
		return BASE_NAME + ".";
	}
	
	/**
	 * Convenience method.
	 * 
	 * @return The Playlist most recently loaded, expanded or set in this process.
	 */
	static Playlist getLoadedPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Generate an {@link Intent} for loading a {@link Playlist} of the specified
	 * filename from internal storage, regardless of its age. Upon completion, the
	 * result is broadcast via the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
	 * Intent Actions.
	 * 
	 * @param context
	 * @param filename
	 * @return The Intent to be executed with Context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1594728275_dfc0d567c6_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness test, because that test only
		// applies when maxAge > 0.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	
  	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses broadcastManager, so broadcasts depend on onCreate having run
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel loading if able, but always make sure not to abort a save!
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// Returning here keeps getAction from being called on a null Intent.
    	if (intent == null) {
    		return;
    	}
    	
    	String action = intent.getAction();
    	
    	if(ACTION_LOAD.equals(action)) {
    		// Load a serialized Playlist from internal storage
    		
    		setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// defaults to one day
    		long saveMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    		
    		// A null filename sends an ERROR broadcast with no filename extra. An empty one sends
    		// it with "".
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			sendErrorBroadcast(filename,null);
    			return;
    		}
    		
    		// loadPlaylist sets the status itself (STALE, FRESH, NOT_FOUND or ERROR_LOADING) and
    		// returns null in every case except a fresh read.
    		Playlist loadedPlaylist = loadPlaylist(filename, saveMaxAge);
    		
    		// The PlaylistManager may have been cancelled/stopped while loading.
    		if (cancelled
    				|| (loader != null && loader.isCancelled())
    				|| (expander != null && expander.isCancelled())) {
    			// Cancellation takes precedence: a playlist that was read successfully is dropped
    			// without being published.
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			sendErrorBroadcast(filename, null);
    		}
    		else if (loadedPlaylist != null) {
    			if (loadedPlaylist != null) {
    				Intent i = new Intent();
    				i.setAction(BROADCAST_PLAYLIST_LOADED);
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    				// Assigned before the broadcast, so a receiver that calls getLoadedPlaylist
    				// already sees the new playlist.
    				currentPlaylist = loadedPlaylist;
    				i.putExtra(EXTRA_FILENAME, filename);
    				i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    				broadcastManager.sendBroadcast(i);
    			}
    		}
    		else {
    			Intent i = new Intent();
    			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			i.addCategory(Intent.CATEGORY_DEFAULT);
    			// Lets receivers tell a STALE file, where the age exceeded the max age, from
    			// NOT_FOUND or ERROR_LOADING.
    			i.putExtra(EXTRA_STATUS, status.name());
    			i.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(i);
    		}
    	}
    	
    	else if(ACTION_EXPAND.equals(action)) {
    		
    		// Expand the Playlist with information from string array resources
    		
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// Snapshot of the static field, so a concurrent setLoadedPlaylist does not change the
    		// playlist this run expands.
    		Playlist loadedPlaylist = currentPlaylist;
    		
    		if (loadedPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			sendErrorBroadcast(null, null);
    			return;
    		}
    		
    		String loadedPlaylistId = loadedPlaylist.id;
    		// Each id falls back to 0 when its extra is absent, so callers must supply all four
    		// string-array resource ids for getStringArray to resolve them.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		boolean saveAfterExpanding = false;
    		
    		// Example: a null filename passes this test, because "".equals(null) is false, so
    		// saving is requested and savePlaylist then reports ERROR_SAVING.
    		if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding)) {
    			saveAfterExpanding = true;
    		}
    		
    		Playlist expandedPlaylist = null;
    		
    		if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylist.id);
				return;
    		}
    		
    		else if (loadedPlaylist != null) {
    			
    			Resources resources = getResources();

    			if (resources != null) {
    				
    				// Kept in a field so that onStartCommand or onDestroy can cancel it while the
    				// tracks are being built.
    				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

    				if (expander != null) {
    					
    					String[] files = resources.getStringArray(filesResId);
    					String[] titles = resources.getStringArray(titlesResId);
    					String[] descriptions = resources.getStringArray(descriptionsResId);
    					String[] trackTypes = resources.getStringArray(trackTypesResId);

    					// The id and title go through the constructor, and these four metadata
    					// fields are copied separately. The built result is a new Playlist, not
    					// the loaded one.
    					expander.artist = loadedPlaylist.artist;
    					expander.album = loadedPlaylist.album;
    					expander.artworkUrl = loadedPlaylist.artworkUrl;
    					expander.genre = loadedPlaylist.genre;
    					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    				}
    			}
    		}
    		
    		// Checked after the build, so a cancel during addTracks discards even a non-null
    		// result.
    		if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylistId);
    		}
    		
    		else if (expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService is notified before currentPlaylist is replaced and before the
    			// broadcast is sent.
    			AudioService.onPlaylistExpanded(expandedPlaylist);
    			
    			if (expandedPlaylist != null) {
    				Intent i = new Intent();
    				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    				currentPlaylist = expandedPlaylist;
    				i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    				broadcastManager.sendBroadcast(i);
    			}
    			
    			// The save runs on the same worker thread right after the EXPANDED broadcast, so
    			// the status then moves on to SAVING and then SAVED or ERROR_SAVING.
    			if (saveAfterExpanding) {
    				savePlaylist(expandedPlaylist, filename);
    			}
    		} 
    		else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylistId);
    		}
    	}
    	
    	else if (ACTION_SAVE.equals(action)) {
    		
    		// Set before savePlaylist so that onDestroy will not cancel the loader during the
    		// write.
    		setStatus(PlaylistStatus.SAVING);
    		
    		Playlist loadedPlaylist = currentPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		
    		// If no playlist has been loaded, savePlaylist receives null and reports ERROR_SAVING.
    		savePlaylist(loadedPlaylist, filename);
    		
    	}
    	
    	else if (ACTION_CANCEL.equals(action)) {
    		// Cancelling is handled in onStartCommand().
    	}
    }
    
	/**
	 * Runs on the main thread before the Intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();
			
			// cancelled is never cleared, so any later LOAD or EXPAND handled by this instance
			// also reports a cancellation.
			if(ACTION_CANCEL.equals(action)) {
				
				// Signal a CANCEL by setting the cancelled flag, which is checked by onHandleIntent().
				cancelled = true;
				
				// cancel loading and expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		
		// CANCEL Intents are still queued here, and onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Convenience method, this will load a Playlist.
	 * 
	 * NOTE: If maxAge > 0, a stored Playlist older than maxAge is treated as
	 * stale and not loaded. If maxAge <= 0, the stored Playlist is loaded
	 * regardless of its age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field so that a CANCEL can mark it while open or read is running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured against the moment loading
				// started.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = (currentTime - loader.timestamp);
					// Example: with maxAge equal to one day and a timestamp one day plus 1 ms old,
					// age > maxAge, so the status is STALE and read is skipped. A timestamp in the
					// future gives a negative age and is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Convenience method. Save the specified Playlist to the specified filename.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a loader built around the playlist for writing, which is
		// why onDestroy checks for SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null){ return; }
		
		try {
			// Success returns early, so only an IOException reaches the ERROR_SAVING code below.
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
			return;
		}
		catch (IOException e) {
			// error saving Playlist
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Updates the field first, then persists the status, so broadcasts sent afterwards and
	 * readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored by the
				// time setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. A stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The status name tells receivers which failure or cancellation occurred. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use without running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}
}

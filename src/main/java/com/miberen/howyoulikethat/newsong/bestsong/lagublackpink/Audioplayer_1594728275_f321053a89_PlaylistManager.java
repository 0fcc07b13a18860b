/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. The last loaded or expanded playlist is held in a
 * static field that EXPAND and SAVE act on, so a LOAD or a setCurrentPlaylist call has to come
 * before them. Each setStatus call writes the status to a private SharedPreferences file under
 * "STATUS", and the static is... helpers read it back from any ContextWrapper. CANCEL is
 * intercepted in onStartCommand on the main thread, so it can flag a loader or expander while the
 * worker thread is busy with an earlier intent.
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

public class Audioplayer_1594728275_f321053a89_PlaylistManager extends IntentService {

	/**
	 * The action chooses the branch taken in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
	 * getPrefix() and senders have to use these constants as they are.
	 */
	public static final String EXTRA_FILENAME = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in NOT_LOADED and ERROR broadcasts so receivers can tell why the work
	 * failed.
	 */
	public static final String EXTRA_STATUS = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them; each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * the shown code sets it only to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so a CANCEL or onDestroy acts on whichever of the two
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers in the same
	 * process; it is not persisted.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1594728275_f321053a89_PlaylistManager() {
        super("Audioplayer_1594728275_f321053a89_PlaylistManager");
    }
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from name()
	 * in storeStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = (
				context.getSharedPreferences(
						"com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager", MODE_PRIVATE));
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix, with its trailing dot, that the action and broadcast names share.
	 */
	public static String getPrefix() {
		return "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager.";
	}

	/**
	 * Lets other classes in the package set the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1594728275_f321053a89_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by writing its state directly, while the expander
					// exposes cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		// Passing the intent on queues it for onHandleIntent; a CANCEL that gets there does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		// LOADING is stored before the filename check, so isLoadingOrExpanding reports it
	    		// even when the request fails at once.
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// One day when the extra is absent. A value of 0, as sent by createLoadIntent,
	    		// turns the age check off.
	    		final long maxAgeMillisecs = 
	    				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		// A null or empty name ends with ERROR_LOADING; broadcastError adds the filename
	    		// extra only when it is non-null.
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
		    		return;
	    		}
	    		// Load the playlist
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		// Cancellation is checked after loading; the expander test also covers an expander
	    		// left over from an earlier EXPAND on this instance.
	    		if (cancelled || 
	    			(loader != null && loader.isCancelled()) || 
	    			(expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		} else if (playlist == null) { 
	    			// Broadcast that we couldn't load playlist for some reason (status code tells why)
	    			Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcaster.sendBroadcast(broadcastIntent);
	    		} else {
	    			if (playlist != null) {
	    				Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The playlist is stored before the broadcast so receivers can fetch it
	        			// through getCurrentPlaylist. The stored status stays FRESH, as set by
	        			// loadPlaylist.
	        			setCurrentPlaylist(playlist);
		        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcaster.sendBroadcast(broadcastIntent);
	    			}
	    		}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist expandedPlaylist = null;
	    		// Expansion always starts from the static playlist, never from a file named in
	    		// this intent.
	    		Playlist playlistToExpand = getCurrentPlaylist();
	    		if (playlistToExpand == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		String playlistId = playlistToExpand.id;
	    		// All four array IDs must be supplied: the default 0 is not a valid resource ID,
	    		// and getStringArray throws Resources.NotFoundException, which is not caught here.
	    		int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename passes the empty-string test. For example, null with the flag
	    		// set gives true, and savePlaylist then reports ERROR_SAVING after the EXPANDED
	    		// broadcast.
	    		boolean saveAfterExpanding = 
	    				!("".equals(filename)) &&
	    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                	expandedPlaylist = null;
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistToExpand.id);
		    		return;
	    		} else {
	    			Resources resources = getResources();
		    		if (resources != null) {
		    			// Kept in a field so onStartCommand or onDestroy can cancel it while
		    			// addTracks is running.
		    			expander = new Playlist.PlaylistExpander(
		    					playlistToExpand.id, playlistToExpand.title);
		            	if (expander != null) {
			                String[] files = resources.getStringArray(filesResid);
			                String[] titles = resources.getStringArray(titlesResid);
			                String[] descriptions = resources.getStringArray(descriptionsResid);
			                String[] trackTypesStrings = resources.getStringArray(trackTypesResid);
			                // The limits are copied from the source playlist so the expanded
			                // playlist keeps the same bounds.
			                expander.maxDownloadAttempts = playlistToExpand.maxDownloadAttempts;
			                expander.maxPlaylistSize = playlistToExpand.maxPlaylistSize;
			                expander.maxQueuedResources = playlistToExpand.maxQueuedResources;
	                		expander.maxConsecutivePlayedTracksFromSameArtist =
	                				playlistToExpand.maxConsecutivePlayedTracksFromSameArtist;
		                	expandedPlaylist = 
		                			expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
		            	}
		    		}
	    		}
	    		// A cancel that arrives during the build takes precedence, even when build()
	    		// returned a playlist.
	    		if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
	    		} else if (expandedPlaylist == null) { 
	    			// Broadcast that we couldn't expand the playlist for some reason (status used to tell why)
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
	    		} else {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			// AudioService gets the expanded playlist; receivers of the broadcast get it
	    			// through getCurrentPlaylist.
	    			AudioService.onPlaylistExpanded(expandedPlaylist);
		        	if (expandedPlaylist != null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// AudioService is notified first, then the static is updated, then the
	        			// broadcast goes out, so receivers see the expanded playlist.
	        			setCurrentPlaylist(expandedPlaylist);
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        		broadcaster.sendBroadcast(broadcastIntent);
		        	}
		        	// Saving runs after the EXPANDED broadcast and moves the stored status on to
		        	// SAVING and then SAVED or ERROR_SAVING.
		        	if (saveAfterExpanding) {
		        		savePlaylist(expandedPlaylist, filename);
		        	}
	    		}
	    		
	    	} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
	    		// reports ERROR_SAVING.
	    		Playlist playlistToSave = getCurrentPlaylist();
	    		savePlaylist(playlistToSave, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// Cancelling is handled in onStartCommand
	    	}
	    }
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Only IOException from write is caught;
	 * it leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	    		// Storing the writer in the loader field means a CANCEL during the write marks it
	    		// CANCELLED through onStartCommand.
	    		loader = new Playlist.PlaylistLoader(playlistToSave);
	    		if (loader == null) {
	    			return;
	    		}
	    		try {
	    			loader.write(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
	    		}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write in progress is not
		// marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null when the loader is cancelled (status unchanged) or reports an error
	 * (ERROR_LOADING). It also
	 * returns null when the file is stale (STALE), missing (NOT_FOUND) or unreadable
	 * (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
    	try {
    		// The time is taken before open, so the time spent opening the file does not add to
    		// the computed age.
    		long now = System.currentTimeMillis();
    		loader.open(this, filename);
    		if (loader.isCancelled() || loader.hasError()) {
    			if (loader.hasError()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
        		return null;
        	}
            // Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms old gives
            // an age above the limit, so STALE. A timestamp in the future gives a negative age and
            // is also STALE. A limit of 0 or less skips the check.
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
        		// Need to update playlist
    			setStatus(PlaylistStatus.STALE);
    	    	return null;
            }
    		// The body is read only after the open and the age check have passed, so a stale file
    		// is never read in full.
    		loadedPlaylist = loader.read(this);
        	setStatus(PlaylistStatus.FRESH);
        	// AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
        	AudioService.onPlaylistLoaded(loadedPlaylist);
        	return loadedPlaylist;
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
	    	return loadedPlaylist;
    	} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	return loadedPlaylist;
    	}
	}

	/**
	 * The field and the preferences are updated together, so broadcasts and the static helpers
	 * agree on the status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void storeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = (
			getSharedPreferences(
					"com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728275_f321053a89.PlaylistManager", MODE_PRIVATE));
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on this worker thread, so getStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so setStatus must run before this to put the right reason in the
	 * broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The explicit component makes only this service handle the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
				ACTION_LOAD, null, 
				context, Audioplayer_1594728275_f321053a89_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	
}

/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, dispatching on the LOAD, EXPAND and SAVE actions in onHandleIntent. Each step records a
 * status in a volatile field and mirrors it to SharedPreferences, so other components can read it
 * through the static helpers even when the service is not running. Outcomes go out as local
 * broadcasts. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND and
 * SAVE read, so one must be loaded or set first. CANCEL is acted on in onStartCommand on the main
 * thread; it flags the running loader or expander, and onHandleIntent checks those flags once the
 * work returns.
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

public class Audioplayer_1594728271_a8c1639aaa_PlaylistManager
  extends IntentService
{
  /**
   * Last status passed to setStatus. It is volatile because onDestroy reads it on the main thread
   * while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader of the latest load or save. Each load or save replaces it. onStartCommand and onDestroy
   * mark it CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Expander of the latest EXPAND. It stays set afterwards, so a later LOAD also checks whether it
   * was cancelled.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Returns a playlist only when it opened cleanly and passed the age check. Every other path
   * returns null. A cancelled open leaves the status as the caller set it; a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    
    // Storing the new loader in the field first lets a CANCEL that arrives during open reach this
    // load.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is taken before open, so time spent opening does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        // open can return without throwing yet leave the loader cancelled or flagged with an
        // error. The age check runs only when neither is set.
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // A positive maximum age rejects playlists older than that age
          long age = now - this.loader.timestamp;
          // Example: with the default one-day limit of 86,400,000 ms, a timestamp two days old
          // gives an age of 172,800,000, so the status is STALE. A timestamp in the future gives a
          // negative age and is also STALE. A limit of 0 skips the check.
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }
  
  /**
   * Writes the playlist through a new loader that wraps it. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED. A null playlist, a null or empty filename, or a failed write all end in
   * ERROR_SAVING and an ERROR broadcast with the filename, which may be null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the error reporting at the end of the method.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Matches the start of the action and broadcast names used here, but not the extra keys, which
   * use a shorter prefix.
   */
  public static String getActionPrefix()
  {
    return "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.";
  }

  /**
   * Reads the file and key that setStatus writes. It returns UNKNOWN when the key is absent.
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
   * constant name.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as busy for both loading and saving, because an expand may end in a save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStoredStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * broadcastError and PLAYLIST_NOT_LOADED copy this field into their STATUS extra, so callers set
   * the status before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }
  
  private void saveStatusPref(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so getStoredStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }
  
  /**
   * Receivers get the current status. filename and playlistId are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    // localBroadcastManager is set in onCreate, which the service lifecycle runs before any intent
    // reaches onHandleIntent.
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Set only by a CANCEL in onStartCommand and never cleared in this class. Once it is set, later
   * LOAD and EXPAND intents handled by the same instance take their cancelled branches.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so it outlives each service instance. LOAD and EXPAND write it, EXPAND and SAVE read
   * it, and setCurrentPlaylist lets other code supply it.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1594728271_a8c1639aaa_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1594728271_a8c1639aaa_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent for this service. It passes a maximum age of 0, so loadPlaylist
   * skips the age check, unlike the one-day default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.LOAD", null, context, Audioplayer_1594728271_a8c1639aaa_PlaylistManager.class);
    intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. A pending or running load is marked cancelled by
    // writing its state directly.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // An expander is cancelled whatever the status, including while saving.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so the stored status shows work under
        // way at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation can show in three ways: the service flag, the loader, or the expander
          // left by an earlier EXPAND. Each one ends with CANCELLED_LOADING and an ERROR
          // broadcast, and no PLAYLIST_NOT_LOADED is sent.
          if (!this.cancelled)
          {
            if ((this.loader != null) && (this.loader.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
              return;
            }
            else if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", filename);
            this.localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // A null or empty filename is reported as a load error without opening anything.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND always works on the shared current playlist. Without one it ends in
        // ERROR_EXPANDING with no filename or id in the broadcast.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null)
        {
          String playlistId = playlistToExpand.id;
          // Each id defaults to 0 when its extra is missing. The four ids name string-array
          // resources that are passed together to addTracks.
          int filesResId = intent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME");
          // A null filename passes this test because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
          Playlist expandedPlaylist;
          if (!this.cancelled) {
            if (playlistToExpand != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // The new expander keeps the source's id and title and copies its other metadata,
                // then appends the resource tracks and builds a new playlist.
                this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  this.expander.description = playlistToExpand.description;
                  this.expander.author = playlistToExpand.author;
                  this.expander.dateCreated = playlistToExpand.dateCreated;
                  this.expander.dateModified = playlistToExpand.dateModified;
                  expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else
                {
                  expandedPlaylist = null;
                }
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else {
            // When cancelled before any work, the expand stops here with CANCELLED_EXPANDING.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
            return;
          }
          // A cancelled expander wins over a built result, so a playlist built after cancelling is
          // discarded.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            // Order on success: EXPANDED is stored, AudioService is notified, currentPlaylist is
            // replaced and PLAYLIST_EXPANDED is sent, then the optional save moves the status on
            // to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist ends in ERROR_SAVING.
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
      }
      else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker thread is still busy.
    if ((intent != null) && ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the cancellation checks.
      stopSelf();
    }
    // CANCEL intents are still passed on, so they are queued and reach the empty CANCEL branch of
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}

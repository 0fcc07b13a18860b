package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each status
 * is kept in a field and also written to shared preferences, so other components can read it
 * through the static helpers.
 */
public class Audioplayer_1594728271_a8c1639aaa_PlaylistManager
  extends IntentService
{
  /**
   * Volatile because onDestroy and onStartCommand use these on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Returns a playlist only when it opened cleanly and passed the age check. Every other path
   * returns null. A cancelled open leaves the status as the caller set it; a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong1)
  {
    Object localObject = null;
    
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // Taken before opening, so the age is measured from when the load began.
        long l1 = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // A positive maximum age rejects playlists older than that age
          long l2 = l1 - this.loader.timestamp;
          // Example: a max age of 86400000 with a timestamp 90000000 ms before the start gives
          // 90000000 > 86400000, so the result is STALE. A timestamp after the start gives a
          // negative age and is also STALE.
          if ((paramLong1 > 0L) && ((l2 < 0L) || (l2 > paramLong1)))
          {
            setStatus(PlaylistStatus.STALE);
            localObject = null;
          }
          else
          {
            Playlist localPlaylist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            localObject = localPlaylist;
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must stay above the
        // IOException one or the code would not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
        localObject = null;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        localObject = null;
      }
    }
    return (Playlist)localObject;
  }
  
  /**
   * A null playlist, a null or empty filename, or any write failure ends as ERROR_SAVING, with an
   * error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        // Returns early so a successful save never reaches the error status below.
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  public static String getActionPrefix()
  {
    return "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when nothing is stored. The status is stored by enum name, so renaming a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException for an older stored
   * value.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return (getStoredStatus(paramContextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStoredStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStoredStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    // The field serves this instance. The preference is what the static helpers read.
    this.status = paramPlaylistStatus;
    saveStatusPref("STATUS", paramPlaylistStatus);
  }
  
  private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit blocks until the value is written. This is acceptable because setStatus is only
        // called from the worker thread.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Either string may be null and is then left out. The status extra always carries the current
   * status, so receivers can tell which failure occurred.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private static Playlist currentPlaylist;
  
  public Audioplayer_1594728271_a8c1639aaa_PlaylistManager()
  {
    super("Audioplayer_1594728271_a8c1639aaa_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1594728271_a8c1639aaa_PlaylistManager.class);
    localIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
    // intent is never STALE.
    localIntent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Set here because onCreate runs before any onHandleIntent call that uses it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // While saving, the loader is left alone so an ongoing write is not cancelled. Otherwise a
    // reading or writing loader is marked cancelled.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.LOAD".equals(str1))
      {
        // Set before the filename is checked, so isLoadingOrExpanding reports true from the start
        // of the request.
        setStatus(PlaylistStatus.LOADING);
        String str7 = paramIntent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
        long l = paramIntent.getLongExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str7 != null) && (!"".equals(str7)))
        {
          Playlist localPlaylist1 = loadPlaylist(str7, l);
          // The service-wide flag is checked first, then the loader's and the expander's own
          // states. Any one of them ends the load as CANCELLED_LOADING.
          if (!this.cancelled)
          {
            if ((this.loader != null) && (this.loader.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(str7, null);
              return;
            }
            else if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(str7, null);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str7, null);
            return;
          }
          if (localPlaylist1 != null)
          {
            if (localPlaylist1 != null)
            {
              Intent localIntent4 = new Intent();
              localIntent4.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent4.addCategory("android.intent.category.DEFAULT");
              // Assigned before the broadcast, so receivers calling getCurrentPlaylist see the
              // loaded playlist.
              currentPlaylist = localPlaylist1;
              localIntent4.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", str7);
              localIntent4.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.localBroadcastManager.sendBroadcast(localIntent4);
            }
          }
          else
          {
            // The status extra tells receivers which outcome occurred, such as STALE or NOT_FOUND.
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            localIntent3.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.STATUS", this.status.name());
            localIntent3.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME", str7);
            this.localBroadcastManager.sendBroadcast(localIntent3);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str7, null);
        }
      }
      else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist last loaded or expanded. With none, it ends as
        // ERROR_EXPANDING with no playlist id.
        Playlist localPlaylist4 = currentPlaylist;
        if (localPlaylist4 != null)
        {
          String str6 = localPlaylist4.id;
          // All four array ids must be given. 0 is never a valid resource id, and getStringArray
          // throws Resources.NotFoundException for it.
          int i = paramIntent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str8 = paramIntent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the flag and a non-empty filename. A null filename passes this
          // test and is then rejected by savePlaylist as ERROR_SAVING.
          boolean bool = ((!"".equals(str8)) && (paramIntent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
          Playlist localPlaylist3;
          if (!this.cancelled) {
            if (localPlaylist4 != null)
            {
              Resources localResources = getResources();
              if (localResources != null)
              {
                this.expander = new Playlist.PlaylistExpander(localPlaylist4.id, localPlaylist4.title);
                if (this.expander != null)
                {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(m);
                  this.expander.description = localPlaylist4.description;
                  this.expander.author = localPlaylist4.author;
                  this.expander.dateCreated = localPlaylist4.dateCreated;
                  this.expander.dateModified = localPlaylist4.dateModified;
                  localPlaylist3 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                }
                else
                {
                  localPlaylist3 = null;
                }
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist4.id);
            localPlaylist3 = null;
            return;
          }
          // Checked after building, so a cancel during addTracks or build wins over a finished
          // result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str6);
          }
          else if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist3 != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast, so receivers read the expanded playlist.
              currentPlaylist = localPlaylist3;
              localIntent2.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
              this.localBroadcastManager.sendBroadcast(localIntent2);
            }
            // Runs after EXPANDED has been reported, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if (bool) {
              savePlaylist(localPlaylist3, str8);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str6);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whichever playlist was last loaded or expanded. With none, savePlaylist reports
        // ERROR_SAVING.
        Playlist localPlaylist2 = currentPlaylist;
        String str5 = paramIntent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist2, str5);
      }
      else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
   * arrives. onHandleIntent would wait until the current job finishes.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.Audioplayer_1594728271_a8c1639aaa.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The flag stays set for the rest of this instance, so any LOAD or EXPAND still handled by
      // it ends as cancelled.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

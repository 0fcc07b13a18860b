/*
 * Marks one key as downloaded in a cache file and writes the file back, on the service's worker
 * thread. The map comes from AudioCacheService if one is registered; otherwise it is read with
 * AudioCacheLoader.read, or, if the file is not found, started empty at the service's capacity.
 * Whichever map results is registered so later calls share it. The change is then saved with
 * AudioCacheSaver.write, and a broadcast ending in SAVED or ERROR reports it.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded, and saves
 * that file. The map registered under that name is used, else the file is read, else a new map is
 * begun. Started as a foreground service; the result carries the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.";
    private static final String ACTION_SET_DOWNLOADED = PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts for every start command, including intents with another action that
        // onHandleIntent then ignores.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PACKAGE + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // read also throws FileNotFoundException for a null or empty name, so that
                    // case starts a fresh map too. Other read errors jump to ERROR without
                    // registering anything.
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // The new map has no delete listener, so files removed when it trims are
                    // deleted without a report.
                    map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                }
                AudioCacheService.putCacheMap(filename, map);
            }
            // Both calls create the entry if it is missing. setComplete runs first, so a status
            // listener that setStatus calls finds the entry already complete.
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PACKAGE + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including the file name and key, is copied onto the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

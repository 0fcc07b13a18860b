/*
 * Serializes the cache map registered with AudioCacheService under a file name into the
 * app-private file of that name, then broadcasts SAVED or ERROR with the name echoed. write is
 * static, so AudioCacheUpdater can save a map it has just changed without queuing an intent here.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name. Started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.";
    private static final String EXTRA_FILENAME = PACKAGE + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs for every start command, before super queues the intent, so the
        // service is in the foreground from the moment it starts. The notification uses the
        // "audio_cache" channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // The map is looked up when the intent is handled, not when it was sent, so the file
            // gets whatever the map holds at that moment.
            write(this, filename, AudioCacheService.getCacheMap(filename));
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PACKAGE + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // A map that is not registered becomes an IOException, so it is reported as ERROR in the
        // same way as a failed write.
        if (map == null || filename == null || filename.isEmpty()) {
            throw new IOException("No cache map registered under " + filename);
        }
        // MODE_PRIVATE replaces any existing file of that name. try-with-resources closes the
        // stream even if writeObject throws, and AudioCacheMap's synchronized writeObject holds
        // the map's lock while it is written.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeObject(map);
        }
    }
}

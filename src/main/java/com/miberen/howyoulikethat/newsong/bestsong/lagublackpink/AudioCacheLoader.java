/*
 * Reads a serialized cache map from an app-private file on the service's worker thread, registers
 * it with AudioCacheService under the file's name, and reports the outcome in a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The static read also serves
 * AudioCacheUpdater, which calls it directly when no map is registered yet.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private cache file FILENAME into a map and registers it with AudioCacheService
 * under that name. MERGE_AND_DELETE is echoed on the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = "com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.";
    /**
     * AudioCacheSaver builds the same key string from the same prefix, so both services read and
     * echo the file name under one extra.
     */
    private static final String EXTRA_FILENAME = PACKAGE + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PACKAGE + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only the catch blocks replace LOADED. FileNotFoundException is caught first because it
        // is a subclass of IOException, so a missing file is told apart from other read failures.
        String result = "LOADED";
        try {
            // A map is registered only when read returns. On failure nothing is put, and the
            // broadcast alone reports it.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PACKAGE + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request carried no such extra.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        if (filename == null || filename.isEmpty()) {
            // A null or empty name takes the FileNotFoundException path, so the broadcast says
            // FILE_NOT_FOUND rather than ERROR.
            throw new FileNotFoundException("No cache file name");
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return (AudioCacheMap) in.readObject();
        }
        catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}

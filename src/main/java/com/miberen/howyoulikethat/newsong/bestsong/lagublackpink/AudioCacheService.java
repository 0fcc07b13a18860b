/*
 * Keeps an in-memory map from audio source URIs to cached files, starts downloads for it, and
 * saves and loads that map through separate services, reporting results as local broadcasts. A
 * static registry of maps keyed by cache filename lets maps be handed to the saver and loader by
 * name, while currentFile and currentMap name the one map that API calls act on. Requests arrive
 * through onStartCommand or the CacheApi methods and start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater. Their replies come back to the inner receivers registered
 * in onCreate, which update the map, the pending set and the active-download counter. When that
 * counter reaches zero, the map is saved if it changed and the foreground notification is removed.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that can be both bound and started. Most CacheApi calls here do nothing, or return
 * false, an empty item or an empty string, while currentMap is null, which is the case after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Shared by every instance and by other components through putCacheMap and getCacheMap. It is
     * created lazily as a ConcurrentHashMap, so reads and writes from different threads don't
     * corrupt it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Key under which currentMap is filed; empty means no file has been selected yet. It is sent
     * to FileDownloader as AUDIO_CACHE_FILENAME, so a result can be matched back to the map it was
     * requested for.
     */
    private String currentFile = "";
    /**
     * Filename to load once a running save ends. The save receivers start it, and startLoading
     * clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is attached to
     * each map this service makes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the object is constructed, so the field isn't null before onCreate runs. This
     * initializer doesn't attach statusRelay; onCreate does that, and it also replaces the map if
     * it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getCapacity(), mapListener);
    /**
     * Start time of the last save that reported SAVED for savingFile. hasChanged compares
     * lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts. It is copied into lastSaveTime only when that same save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Bumped by statusRelay on each status change, and after each load or merge of the current
     * map.
     */
    private long lastChangeTime;
    /**
     * URIs handed to FileDownloader whose outcome hasn't been handled yet; download() returns
     * early for them. The set is reset to null whenever it empties, so every reader checks for
     * null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Key of the save in progress, empty when there is none. startSaving skips a second save of
     * the same key, and the saver receiver ignores replies for any other key.
     */
    private String savingFile;
    /**
     * Key of the load in progress. It plays the same role for startLoading and the loader
     * receiver.
     */
    private String loadingFile;
    /**
     * Foreground downloads not yet finished. Example: two download() calls make it 2. The first
     * DOWNLOADED counted as ours makes it 1, and the second makes it 0, which runs saveCurrent and
     * leaves the foreground. It is clamped at 0 so extra decrements can't drive it negative.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private StatusListener externalListener;
    /**
     * Attached to the current map. Each status change is stamped into lastChangeTime, which makes
     * hasChanged true. It is then rebroadcast as STATUS_CHANGE and passed to externalListener when
     * one is set.
     */
    private StatusListener statusRelay = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Counts one more download, then posts the shared notification id. Calling startForeground
     * again with the same id replaces the notification, so concurrent downloads share a single
     * one.
     */
    private void showForeground(Notification notice) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notice);
    }

    /**
     * Files map under key, or removes the entry when map is null. Null or empty keys are ignored.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was registered, or when nothing is
     * filed under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Stores a flag that makes markedNotFound true for key, so mergeCache won't request that file
     * again. apply() writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the key goes in the intent, so the map is published in the static registry before the
     * saver starts. savingFile and saveStartTime are set first so the SAVED reply can be matched
     * and dated. The saver is started with startForegroundService rather than startService.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(key, map);
            intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME", key);
            savingFile = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map filed under key current. If no map is registered, an empty one is registered
     * and a load starts; its LOADED reply calls back in with merge true. If a map is registered,
     * both listeners move onto it. When merge is set and it differs from the current map, absorb
     * is called on it with the current map before the switch.
     */
    private void switchTo(String key, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        if (map == null) {
            currentMap = new AudioCacheMap(getCapacity(), mapListener);
            currentMap.statusListener = statusRelay;
            AudioCacheService.putCacheMap(key, currentMap);
            startLoading(key);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusRelay;
            if (merge && currentMap != null && map != currentMap) {
                map.absorb(currentMap);
            }
            currentMap = map;
        }
        currentFile = key;
    }

    /**
     * Saves the current map under currentFile only when hasChanged. Called when the download count
     * reaches zero and on destroy.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaving(currentFile, currentMap);
        }
    }

    /**
     * Tells listeners that a requested URI already has a file on disk, giving both the URI and the
     * file path.
     */
    private void broadcastAlreadyInCache(String sourceUri, String targetFile) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI", sourceUri);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH", targetFile);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChanged() {
        // Changes are stamped by statusRelay and by loads and merges. lastSaveTime only moves when
        // SAVED arrives for savingFile, so a save that is cancelled or fails leaves the map
        // counted as changed. It takes the time that save started, so changes made while it ran
        // still count.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and then reused. Each caller sets the content text, and optionally the progress,
     * before build(). The channel id matches the one created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under filename whether or not it changed. The ONLY_IF_CHANGED check is
     * made by the caller.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Lazily creates the set, because it is nulled whenever it empties. Adding a URI that is
     * already present has no effect.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder object is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // allow rebind
    }

    @Override
    public void onCreate() {
        // Creates the notification channel first, then the map, and registers the receivers last.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
        // Channels exist only from Android O on. This one has low importance, is hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Swaps in a fresh map if the current one is null or the shared EMPTY map. This keeps
        // statusRelay from being attached to a shared instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCapacity(), mapListener);
        }
        currentMap.statusListener = statusRelay;
        // Each receiver is registered only if it isn't already. Registering the saver and loader
        // receivers also clears savingFile and loadingFile, so no earlier save or load is treated
        // as still running.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Skips empty names and a name that is already loading. The reply comes back to
     * AudioCacheLoaderReceiver. Unlike startSaving, this uses plain startService.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A file loaded directly no longer needs to wait for a save to finish.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before saveCurrent, so the reply to that final save isn't
        // handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The map is saved only if it changed. Its listeners are then detached, because the map
        // may still sit in the static registry and must not call back into a destroyed service.
        saveCurrent();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
		currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only make sure the service is running.
        // START_NOT_STICKY means the system won't recreate the service after killing it unless new
        // intents are sent.
        String action = intent.getAction();
        if (action.equals("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. With ONLY_IF_CHANGED set, the
            // save is skipped unless hasChanged.
            String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFile in the same way. startLoading ignores the request if that
            // file is already loading.
            String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoading(filename);
        }
        else if (action.equals("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.action.DOWNLOAD")) {
            // Maps the intent extras onto download(). OVERWRITE makes it fetch again even when a
            // cached file exists.
            final String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
            boolean ignoreExisting = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY_INTENT");
            download(uri, ignoreExisting, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.action.DELETE")) {
            // Deletes the cached file for FROM_URI. Nothing happens if the URI isn't cached in the
            // current map.
            final String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void setProgress(String sourceUri, int progress) {
        // The progress and status setters forward to the current map and are dropped while it is
        // null.
        if (currentMap != null) {
            currentMap.setProgress(sourceUri, progress);
        }
    }

    @Override
    public final void setProgress(String sourceUri, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(sourceUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String sourceUri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(sourceUri, status);
        }
    }

    @Override
    public final void setComplete(String sourceUri, boolean complete) {
        if (currentMap != null) {
            currentMap.setComplete(sourceUri, complete);
        }
    }

    @Override
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is cached and present, or when a
     * download was started. Returns false for a null map, an empty URI, or when NetworkChecker
     * reports no network. A cached entry whose file is missing falls through and is downloaded
     * again.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if (currentMap == null || uri == null || uri.length() == 0) {
            return false;
        }
        if (!overwrite && currentMap.isCached(uri)) {
            String targetFile = currentMap.getPath(uri);
            File file = new File(targetFile);
            if (file.exists()) {
                currentMap.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, targetFile);
                return true;
            }
        }
        // Checked after the cache test, so files already on disk are reported ready even without a
        // network.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // Each started download raises activeDownloads here. The matching decrement is made by
        // whichever receiver handles the download's outcome.
        showForeground(getNotificationBuilder().setContentText("")
                .build());
        currentMap.setStatus(uri, CacheItem.Status.QUEUED);
        // Creates the cache directory and any missing parents. The boolean result is not checked.
        new File(currentMap.getDirectory()).mkdirs();
        // The temporary path is recorded on the entry, while TO_PATH below gives the final path.
        String tempName = currentMap.getTempPath(uri);
        currentMap.setTempPath(uri, tempName);

        Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI", uri);
		intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH", currentMap.getPath(uri));
        // FileDownloader gets an audio accept header and a list holding text/html as a MIME type
        // to refuse.
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY", autoPlay);
        // The current cache filename goes with the request and comes back as AUDIO_CACHE_FILENAME.
        // This lets the receiver separate results for this map from those for a map that was
        // current earlier.
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

        // Marks the URI pending, so a repeated download() returns true without starting a second
        // request.
        addPending(uri);
        return true;
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled; other statuses are left alone. The
        // outcome arrives later as a CANCELLED broadcast handled by FileDownloaderReceiver.
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI", uri);
                intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String uri) {
        // Returns true for any cached entry, even one whose path is empty and where nothing was
        // done. Returns false otherwise.
        if (currentMap == null || uri == null || uri.length() == 0) {
            return false;
        }
        if (currentMap.isCached(uri)) {
            final String path = currentMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleter reports through the callback later. The entry is reset and
                    // DELETED is sent only after the delete succeeded; a failed delete leaves the
                    // entry complete and sends ERROR.
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentMap.setComplete(uri, false);
                                currentMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // The file is already missing, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentMap.setComplete(uri, false);
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // The query methods read the current map. When it is null they fall back to an empty item,
        // false, or an empty string.
        return (currentMap != null) ? currentMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String uri) {
        return (currentMap != null) && currentMap.hasEntry(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (currentMap != null) && currentMap.isCached(uri);
    }

    @Override
    public final String getPath(String uri) {
        return (currentMap != null) ? currentMap.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (currentMap != null) ? currentMap.getFileName(uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }

    @Override
    public final void selectFile(String filename) {
        // filename must not be null. Example: with currentFile "a", selecting "b" files the
        // current map under "a", saves it, and switches to "b" without merging. With currentFile
        // empty, selecting "b" merges the unnamed current map into the map for "b". Selecting "a"
        // again does nothing.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                else if (currentFile != null && currentFile.length() > 0) {
                    AudioCacheService.putCacheMap(currentFile, currentMap);
                    saveCache(currentFile);
                }
                else {
                    switchTo(filename, true);
                    return;
                }
            }
            // Also reached when currentMap is null, in which case the switch happens without a
            // merge.
            switchTo(filename, false);
        }
    }

    @Override
    public final void mergeCache(String filename) {
        // Asks AudioCacheLoader to load filename with MERGE_AND_DELETE set; the merge itself
        // happens in AudioCacheLoaderReceiver. The current file and any file marked not found are
        // skipped. filename must not be null.
        if (filename.length() > 0 && !markedNotFound(filename) && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME", filename);
            intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final boolean isPending(String uri) {
        // True only for a URI currently in pendingDownloads. Null URIs and a null set both give
        // false.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private boolean markedNotFound(String key) {
        // Reads the flag written by markNotFound. A null or empty key counts as not marked.
        return (key != null && key.length() > 0) &&
                getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                        .getBoolean("notfound_" + key, false);
    }

    /**
     * The capacity of each AudioCacheMap created here.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * These helpers send through LocalBroadcastManager, so only receivers inside this app's
     * process see the broadcasts. Each adds CATEGORY_DEFAULT.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI", uri);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI", uri);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name under STATUS and the URI under FILE. status must not be
     * null.
     */
    private void broadcastStatus(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.STATUS", status.name());
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with no message and an empty FILE, used where no detail is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader replies. isCurrent is true when the request was made for the map that
     * is now current. Results for other files are still applied when the current map has an entry
     * for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = file != null && file.equals(currentFile);
            if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
                // Re-adds the URI to the pending set, so a download started for an earlier map is
                // counted when it ends.
                if (uri != null && uri.length() > 0 && (isCurrent || currentMap.hasEntry(uri))) {
                    String path = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH");
                    currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI", uri);
                    downloading.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH");
                        // Marked complete before the DOWNLOADED status is set, so a status
                        // listener sees a complete entry.
                        currentMap.setComplete(uri, true);
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is skipped without any
                                    // report.
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be decided before the URI leaves pendingDownloads, because
                        // isPending returns false afterwards.
                        boolean countsAsDownload = false;
                        if (isCurrent || isPending(uri)) {
                            countsAsDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (countsAsDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Both blocks can run for one reply. If the URI was pending, the count was
                    // lowered above, and the updater's SAVED then only rebroadcasts. If the first
                    // block was skipped, the URI stays pending and AudioCacheUpdaterReceiver
                    // lowers the count instead.
                    if (!isCurrent) {
                        // the download belongs to another cache file; record it there
                        String path = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            // The updater receives every original extra plus the cache filename,
                            // KEY and PATH. Its reply comes back to AudioCacheUpdaterReceiver.
                            Intent persist = new Intent("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                persist.putExtras(intent.getExtras());
                            }
                            persist.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUDIO_CACHE_FILENAME", file);
                            persist.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.KEY", uri);
                            persist.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, persist);
                        }
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentMap.hasEntry(uri))) {
                    // Both byte counts default to 0 and are cast to int for the notification's
                    // progress bar.
                    long progress = intent.getLongExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String path = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/cache/a/song.mp3" becomes
                    // "song.mp3". Backslash is tried only when there is no forward slash, and a
                    // null path leaves an empty text.
                    if (path != null) {
                        filename = path;
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filename.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = filename.substring(slash + 1);
                        }
                    }
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Reuses the foreground notification id, so the progress replaces the
                    // notification posted by showForeground.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentMap.hasEntry(uri))) {
                    // Any matched URI is marked CANCELLED, but the count drops only for current or
                    // pending downloads.
                    currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentMap.hasEntry(uri))) {
                    currentMap.setStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.ERROR_MESSAGE");
                    // Sends the downloader's message when one is present, and otherwise falls back
                    // to the bare ERROR broadcast.
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.ERROR_MESSAGE", message);
                        error.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILE", uri);
                        broadcastManager.sendBroadcast(error);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                // Only replies for the save in progress are acted on; replies for other keys are
                // ignored.
                if (filename != null && filename.equals(savingFile)) {
                    // The time the save started, not when SAVED arrives.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    // Cleared so that a later save of the same key is no longer skipped by
                    // startSaving.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed. Any file waiting to load is started anyway.
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Sent without a message or file. Any file waiting to load is still started.
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded file is folded into the current map.
                    // Without it, the load replaces the current map.
                    boolean merge = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Acts only for a file other than the current one whose loaded map is in
                        // the registry. absorb is called on that map with the current map, and the
                        // result becomes current, filed under currentFile.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusRelay;
                                    if (map != currentMap && currentMap != null) {
                                        map.absorb(currentMap);
                                    }
                                    currentMap = map;
                                    AudioCacheService.putCacheMap(currentFile, currentMap);
                                }
                                // the merged file is no longer needed
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Marked so mergeCache won't ask for this file again, and its
                                // registry entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamped so that the next saveCurrent writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        switchTo(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.MERGE_AND_DELETE", false);
                // A file missing during a merge is marked so it isn't retried, and no error is
                // broadcast.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A missing file for a plain load is reported as a bare ERROR, provided it is
                    // the load in progress.
                    if (filename != null && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. A plain load's error is reported only if it
                // is the load in progress.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belong to another cache file. The
     * count drops only for URIs that are still pending, so a download already counted in
     * FileDownloaderReceiver isn't counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // The autoplay intent from the original download extras is sent
                                // here, after the updater has saved.
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending, so the download was already counted; only the DOWNLOADED
                        // broadcast is sent.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.KEY");
                // A cancelled update releases the pending URI and its count; nothing is broadcast.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.miberen.howyoulikethat.newsong.bestsong.lagublackpink.extra.KEY");
                // A failed update is handled like a cancelled one; no error is broadcast.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}

package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by source uri, oldest first. It holds at most capacity
 * entries: past that the eldest is dropped and its file deleted. The service changes it on the
 * main thread while AudioCacheSaver writes it on a worker thread, so access is synchronized.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * On Android java.io.tmpdir is the app's own cache directory, which needs no Context.
     */
    private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

    transient StatusListener statusListener;
    transient DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in every entry of the other map; its entries replace this map's ones for the same uri.
     */
    synchronized void absorb(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        items.keySet().removeAll(taken.keySet());
        items.putAll(taken);
        trim();
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setProgress(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    synchronized void setComplete(String uri, boolean complete) {
        item(uri).complete = complete;
    }

    synchronized void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.complete;
    }

    synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : pathFor(uri);
    }

    /**
     * FileDownloader writes here and renames the file to getPath when the download is complete.
     */
    String getTempPath(String uri) {
        return getPath(uri) + ".part";
    }

    String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    String getDirectory() {
        return DIRECTORY;
    }

    /**
     * The file of a uri is named after its last path segment, behind the uri's hash so that two
     * uris with the same last segment keep apart.
     */
    private static String pathFor(String uri) {
        String segment = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
        if (segment == null || segment.isEmpty()) {
            segment = "audio";
        }
        String name = String.format("%08x-%s", (uri != null) ? uri.hashCode() : 0, segment.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(DIRECTORY, name).getPath();
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.path = pathFor(uri);
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the eldest entries past capacity, deletes their files and reports each result to
     * deleteListener.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            final String key = entry.getKey();
            final String path = entry.getValue().path;
            eldest.remove();
            if (new File(path).exists()) {
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}

package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a client that binds to it: downloads into the cache and
 * questions about the entries of the current cache file.
 */
public interface CacheApi {
    void setProgress(String sourceUri, int progress);

    void setProgress(String sourceUri, int progress, CacheItem.Status status);

    void setStatus(String sourceUri, CacheItem.Status status);

    void setComplete(String sourceUri, boolean complete);

    boolean download(String uri);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);

    boolean hasEntry(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String getCacheDirectory();

    void selectFile(String filename);

    void mergeCache(String filename);
}

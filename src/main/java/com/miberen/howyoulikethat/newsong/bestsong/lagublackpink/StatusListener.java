package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

/**
 * Told each time the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

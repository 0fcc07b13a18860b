package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import java.io.Serializable;

/**
 * One cached download: where its file is, where it is written while downloading, how far it got
 * and whether it is complete.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    String tempPath = "";
    int progress;
    boolean complete;
    Status status = Status.READY;

    /**
     * The answer for a uri that has no entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

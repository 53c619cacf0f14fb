package com.raltemex.ceramahustadzpopuleroffline;

/**
 * One entry of an AudioCacheMap: where the audio file of a URI is stored, whether it is cached
 * and how far its download got.
 */
public class CacheItem {
    public enum DownloadStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty, not null, means no file. AudioCacheMap tests the length before deleting or adding the
     * partial suffix.
     */
    public String filePath = "";
    public boolean cached;
    public DownloadStatus status = DownloadStatus.READY;
    public int progress;

    /**
     * A new item for a key that the map doesn't know, so callers never get null.
     */
    public static CacheItem empty() {
        // A new object each time, so changing it never touches a map.
        return new CacheItem();
    }
}

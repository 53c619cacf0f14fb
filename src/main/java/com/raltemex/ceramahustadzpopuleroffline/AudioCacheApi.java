package com.raltemex.ceramahustadzpopuleroffline;

/**
 * What the audio cache offers to its clients.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap calls this only after the status is stored, and outside the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}

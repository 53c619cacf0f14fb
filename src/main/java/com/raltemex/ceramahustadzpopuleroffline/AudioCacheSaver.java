/*
 * Looks up the map that AudioCacheService holds under the filename, writes it to the private file
 * while in the foreground, and broadcasts SAVED, CANCELLED or ERROR with the filename. A filename
 * with no registered map counts as an error.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a filename to the app's private file
 * of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void handleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent().putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename);
        // Started before any I/O and stopped in the finally block, so every path leaves the
        // foreground.
        startForegroundWork();
        try {
            // Turned into an IOException so a missing map takes the same ERROR path as a failed
            // write.
            if (map == null)
                throw new IOException("No cache map for " + filename);
            writeMap(filename, map);
            // The write is not interrupted, so CANCELLED still means the file was written, only
            // the service was stopped meanwhile.
            broadcast(isCancelled() ? "com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.CANCELLED"
                    : "com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.SAVED", result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.ERROR", result);
        } finally {
            stopForeground(true);
        }
    }
}

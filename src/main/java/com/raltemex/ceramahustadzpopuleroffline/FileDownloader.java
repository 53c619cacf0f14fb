/*
 * Sends DOWNLOADING, opens the connection with an optional Accept header, rejects non-2xx answers
 * and listed MIME types, then streams the body to the partial file with a PROGRESS broadcast per
 * chunk. It ends with exactly one of DOWNLOADED, CANCELLED or ERROR; only DOWNLOADED carries the
 * autoplay extras, only ERROR an ERROR_MESSAGE. The partial file is deleted on every path but
 * success, where it is renamed to TO_PATH.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S). The bytes go to the partial path beside TO_PATH
 * first and the file is moved to TO_PATH when whole. Every broadcast carries FROM_URI, TO_PATH
 * and the AUDIO_CACHE_FILENAME that the download was started for.
 */
public class FileDownloader extends AudioCacheWorker {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void handleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH");
        // AUDIO_CACHE_FILENAME is not used here, only echoed so the receiver knows which cache the
        // download belongs to.
        Intent result = new Intent()
                .putExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI", fromUri)
                .putExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH", toPath)
                .putExtra("com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra(
                        "com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME"));
        broadcast("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.DOWNLOADING", result);
        // Same name as AudioCacheMap.getPartialPath gives: TO_PATH plus ".part".
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it ends in ERROR
            // with connection still null.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // The request is actually sent here; e.g. 304 or 404 falls outside 200–299 and becomes
            // ERROR.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.ceramahustadzpopuleroffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // list entries must be lowercase and without parameters to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            // -1 when the server gives no length; it is sent unchanged as TOTAL_BYTES, so
            // receivers must allow for it.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // FileOutputStream truncates a leftover partial file; a missing parent directory makes
            // it throw, which ends in ERROR.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so the chunk just read after a cancel is dropped.
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    // Running total: three full reads of 65536 bytes give 196608.
                    progress += n;
                    // A copy, so the byte counts do not stick to result and reach the final
                    // broadcast.
                    broadcast("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.PROGRESS", new Intent(result)
                            .putExtra("com.example.ceramahustadzpopuleroffline.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.ceramahustadzpopuleroffline.extra.TOTAL_BYTES", total));
                }
            }
            // Reached both after a break and after a complete body; the flag decides which.
            if (isCancelled()) {
                partial.delete();
                broadcast("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.CANCELLED", result);
            } else if (!partial.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + partial + " to " + toPath);
            } else {
                copyAutoplay(intent, result);
                broadcast("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.DOWNLOADED", result);
            }
        } catch (IOException e) {
            // Also removes the partial file when the rename failed.
            partial.delete();
            broadcast("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.ERROR", new Intent(result)
                    .putExtra("com.example.ceramahustadzpopuleroffline.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Null when the URL could not be built, so only an opened connection is disconnected.
            if (connection != null)
                connection.disconnect();
        }
    }
}

/*
 * Runs the playlist manager intent service under Robolectric and checks its load, expand, save and
 * cancel commands. The checks use the local broadcasts it sends, the playlist it makes current,
 * and the status it stores in shared preferences. Tests write JSON playlist files into app
 * storage, start the service with an intent and run it to the end before asserting. Actions and
 * extras use different prefixes, so each has its own constant.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.createLoadIntent;
import static com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.getCurrentPlaylist;
import static com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.readStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The same string prefixes the actions and also names the shared preferences file that
     * statusQueriesFollowStoredStatus writes the status into.
     */
    private static final String PREFIX = "com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager";
    private static final String BROADCAST = PREFIX + ".broadcast.";
    private static final String EXTRA = "com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final BroadcastLog log = new BroadcastLog(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(log);
    }

    private Intent command(String action) {
        return new Intent(PREFIX + ".action." + action).setClass(app, PlaylistManager.class);
    }

    private void run(Intent intent) throws Exception {
        host.startService(intent);
        host.runStartedServices();
    }

    /** Writes an exemplar playlist file that was saved ageMillis ago, then loads it. */
    private void loadExemplar(String filename, long ageMillis, long maxAgeMillis) throws Exception {
        Files.write(app.getFileStreamPath(filename).toPath(), ("{\"playlistID\":\"talks\",\"title\":\"Talks\","
                + "\"exemplarURI\":\"http://host/talks/list\",\"authorNameRef\":\"author\",\"tracks\":[],"
                + "\"timestamp\":" + (System.currentTimeMillis() - ageMillis) + "}").getBytes());
        // Passes the max age as an extra on the standard load intent, so each caller picks the
        // limit the file is judged against.
        run(createLoadIntent(app, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            uris.add(track.uri);
        }
        return uris;
    }

    @Test
    public void loadMakesPlaylistCurrent() throws Exception {
        loadExemplar("talks", 0, 0);

        assertEquals("talks", log.last(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Talks", getCurrentPlaylist().title);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        // Without the file, the service answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        run(createLoadIntent(app, "absent"));
        assertEquals("NOT_FOUND", log.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The file is two days old (2 × 86400000 ms) against a one-day limit, so it is reported
        // STALE.
        loadExemplar("old", 2 * 86400000L, 86400000L);
        assertEquals("STALE", log.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Neither refusal produced a PLAYLIST_LOADED broadcast.
        assertNull(log.last(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void expandResolvesTracksAndSaves() throws Exception {
        loadExemplar("talks", 0, 0);

        // Four parallel string arrays supply track files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING together with FILENAME also writes the expanded playlist.
        run(command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded"));

        Playlist expanded = getCurrentPlaylist();
        assertEquals("talks", log.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("http://host/talks/talk1.mp3", "http://host/talks/talk2.mp3"), uris(expanded));
        assertEquals("Talk 2", expanded.tracks.get(1).title);
        // Fields taken from the exemplar, such as the author reference, survive expansion.
        assertEquals("author", expanded.authorNameRef);
        assertEquals("expanded", log.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Loading the saved file yields a new playlist object with the same track URIs, which
        // shows the save kept the expansion.
        run(createLoadIntent(app, "expanded"));
        assertNotSame(expanded, getCurrentPlaylist());
        assertEquals(uris(expanded), uris(getCurrentPlaylist()));
    }

    @Test
    public void saveNeedsFilename() throws Exception {
        loadExemplar("talks", 0, 0);

        run(command("SAVE").putExtra(EXTRA + "FILENAME", "copy"));
        assertEquals("copy", log.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A SAVE without FILENAME fails with status ERROR_SAVING.
        run(command("SAVE"));
        assertEquals("ERROR_SAVING", log.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsQueuedLoad() throws Exception {
        // The file has only an id and a timestamp, because the load is cancelled before it is
        // handled.
        Files.write(app.getFileStreamPath("talks").toPath(), "{\"playlistID\":\"talks\",\"timestamp\":0}".getBytes());
        IntentServiceController<PlaylistManager> controller = Robolectric
                .buildIntentService(PlaylistManager.class, createLoadIntent(app, "talks"))
                .create();

        // CANCEL goes straight through onStartCommand while the load intent is still waiting for
        // handleIntent, so the load is cancelled before it runs.
        controller.get().onStartCommand(command("CANCEL"), 0, 1);
        controller.handleIntent();
        // Idling the main looper delivers the local broadcasts the service sent.
        shadowOf(app.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertEquals("CANCELLED_LOADING", log.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(log.last(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void statusQueriesFollowStoredStatus() {
        SharedPreferences prefs = app.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.FRESH}) {
            // commit writes synchronously, so readStatus sees the new value at once.
            prefs.edit().putString("STATUS", status.name()).commit();

            assertEquals(status, readStatus(app));
            // Each helper must be true for exactly the statuses named beside it. EXPANDING makes
            // all three true, and FRESH makes all three false.
            assertEquals(status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isExpanding(app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isSavingOrExpanding(app));
        }
    }
}

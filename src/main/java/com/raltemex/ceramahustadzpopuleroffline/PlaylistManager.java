/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. A LOAD intent reads a file through Playlist.PlaylistFile and
 * checks its age. An EXPAND intent builds a track playlist from the static current playlist plus
 * string-array resources, and can then save it. A SAVE intent writes the current playlist. Every
 * step records a PlaylistStatus both in a field and in SharedPreferences, which other components
 * poll through readStatus() and the is... helpers. CANCEL is acted on in onStartCommand() on the
 * main thread, so it can stop a job that onHandleIntent() is running; each job checks the cancel
 * flags again before reporting.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for loading and expanding playlists in a background thread.
 * It doesn't update the UI directly, but rather stores the current playlist it is working with into
 * a static variable. It will set the status of the working operation as a whole in a static
 * SharedPreference member.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * These fields hold the latest load or save job and the latest expansion. They are volatile
	 * because onStartCommand() and onDestroy() read them on the main thread while onHandleIntent()
	 * replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Supplies the STATUS extra of the not-loaded and error broadcasts. It starts as UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The current playlist processed by this service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The field is static, so it outlives any one service instance. The loaded and expanded
	 * broadcasts set it before sending, and EXPAND and SAVE take their input from it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Passes the name IntentService gives its worker thread.
	 */
	public PlaylistManager()
	{
		super("PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent()
		// runs. Delivery stays within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// fileLoader is reused for saving, and a save in progress (status SAVING) is left alone.
		// Only a busy or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (
			fileLoader.state == Playlist.PlaylistFile.LoadState.BUSY
				|| fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING))
		{
			fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// Only an expansion that is still busy or pending is cancelled. A finished one is left as
		// it is.
		if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.BUSY
			|| expander.state == Playlist.PlaylistExpander.ExpandState.PENDING))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand() runs on the main thread before IntentService queues the intent. This
		// lets CANCEL take effect at once, even while an earlier intent is still being handled on
		// the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent(), where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if ("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before any work, so isLoadingOrExpanding() reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME");
				// The default is one day, but createLoadIntent() always passes 0, which disables the
				// age check.
				final long maxAge = intent.getLongExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			
				// A null or empty filename gives ERROR_LOADING. When the filename is null, the
				// error broadcast carries no FILENAME extra.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
				
					// A cancel from any of the three sources discards the result, even when
					// loadPlaylist() has already built a playlist and notified AudioService.
					if (!cancelled &&
						(   (fileLoader == null || !fileLoader.isCancelled())
						 && (expander == null || !expander.isCancelled())))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							// Here a null playlist means stale, not found or failed. The STATUS
							// extra carries the status that loadPlaylist() set.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if ("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// This is normally the playlist stored by an earlier PLAYLIST_LOADED broadcast.
				final Playlist exemplar = getCurrentPlaylist();
			
				Playlist playlist = null;
				
				if (exemplar != null)
				{
					// A missing extra defaults to 0, which is not a valid resource ID, so callers
					// must supply all four.
					int filenamesResID = intent.getIntExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleKeysResID = intent.getIntExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descKeysResID = intent.getIntExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist() then rejects it and
					// reports ERROR_SAVING with no FILENAME extra.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
						"com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// This check avoids starting an expansion that a cancel has already stopped.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, exemplar.playlistID);
						return;
					}
					else
					{
						playlist = expandPlaylist(exemplar, filenamesResID, titleKeysResID,
							descKeysResID, trackTypesResID);
					}
					
					// A cancel that came after the check above sets the flag, and one that came during
					// the expansion also cancels the expander; either wins over the result.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, exemplar.playlistID);
					}
					else
					{
						if (playlist != null)
						{
							// The order matters: store EXPANDED, notify AudioService with the
							// exemplar, then broadcast. The broadcast replaces the current
							// playlist with the expanded one, so the save below works on the
							// expanded playlist.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(exemplar);
							
							broadcastPlaylistExpanded(playlist);
							
							// Saving runs on the same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (save)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, exemplar.playlistID);
						}
					}
				}
				else // exemplar was null
				{
					// There is no current playlist to expand, so neither a filename nor an ID is
					// included in the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored before validation. savePlaylist() reports ERROR_SAVING when
				// there is no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	
	
	// Helpers called from onHandleIntent() ======================================================================
	
	
	/**
	 * Loads a playlist file and creates a playlist object. If the file is older than a given maximum age,
	 * no playlist is created.
	 * @param filename The name of the file to load the playlist from
	 * @param maxMillis If the file is older than the maxAge, a null value is returned; 0 or less means no limit
	 * @return The created Playlist object, or null on failure
	 */
	private Playlist loadPlaylist(String filename, long maxMillis)
	{
		// The new loader replaces the field, so a CANCEL or onDestroy() acts on this load.
		fileLoader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (fileLoader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading is not counted
				// toward the file's age.
				final long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				
				if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFile.LoadState.FAILED)
				{
					final long age = now - fileLoader.timestamp;
					
					// With a one-day limit of 86,400,000 ms and a file stamped two days earlier,
					// age is 172,800,000, which gives STALE and null. A timestamp in the future
					// gives a negative age and is also stale. A maxMillis of 0 or less skips the
					// check.
					if (maxMillis > 0 && (age < 0 || age > maxMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(fileLoader, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before any broadcast. The
						// playlist becomes current only later, in broadcastPlaylistLoaded().
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException exc)
			{
				// FileNotFoundException is a subclass of IOException. It must be caught first, or
				// it would be reported as ERROR_LOADING instead of NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Expands an exemplar playlist into a playlist of individual tracks taken from the given
	 * string array resources.
	 *   
	 * @param exemplar The exemplar playlist
	 * @param trackFilenamesResID Resource ID of a string array of track URIs
	 * @param trackTitleKeysResID Resource ID of a string array of track titles
	 * @param trackDescKeysResID Resource ID of a string array of track descriptions
	 * @param trackTypesResID Resource ID of a string array of track types
	 * @return The generated Playlist, or null on failure
	 */
	private Playlist expandPlaylist(Playlist exemplar, final int trackFilenamesResID,
		final int trackTitleKeysResID, final int trackDescKeysResID, final int trackTypesResID)
	{
    	Resources res = getResources();
    	Playlist playlist = null;
    	
    	if (res != null)
    	{
    		// The expander is stored in the field before expand() runs, so a CANCEL on the main
    		// thread can cancel it mid-expansion.
    		expander = new Playlist.PlaylistExpander(exemplar.playlistID, exemplar.title);
    	
    		if (expander != null)
    		{
	    		String[] uriArray = res.getStringArray(trackFilenamesResID);
	    		String[] titleArray = res.getStringArray(trackTitleKeysResID);
	    		String[] descArray = res.getStringArray(trackDescKeysResID);
	    		String[] typeArray = res.getStringArray(trackTypesResID);
	    	
	    		// The exemplar's base URI and author and title references are copied onto the
	    		// expander before the arrays are expanded.
	    		expander.baseURI = exemplar.exemplarURI;
	    		expander.authorBioRef = exemplar.authorBioRef;
	    		expander.authorNameRef = exemplar.authorNameRef;
	    		expander.titleBioRef = exemplar.titleBioRef;
	    		// expand() receives the four arrays in the order of the resource parameters, and
	    		// createPlaylist() builds the result from the expanded data.
	    		playlist = expander.expand(uriArray, titleArray, descArray, typeArray).createPlaylist();
    		}
		}

		return playlist;
	}
	
	
	/**
	 * Saves a playlist to a file.
	 * @param filename The file to save the playlist to
	 * @param playlist The playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Status is already SAVING, so onDestroy() will not mark this loader cancelled.
			fileLoader = new Playlist.PlaylistFile(playlist);
	
			if (fileLoader == null)
			{
				return;
			}
			else
			{
				try
				{
					fileLoader.save(this, filename);
					// Success returns here. Invalid input and IOException both fall through to the
					// error report below.
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				}
				catch (IOException exc)
				{
					exc.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts, and the stored copy feeds readStatus() for
	 * callers outside the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	@SuppressLint("CommitPrefEdits")
	private void storeStatus(String key, PlaylistStatus status)
	{
		// commit() writes synchronously and returns only after the write, so a readStatus() that
		// follows sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null && (editor = prefs.edit()) != null)
		{
			editor.putString(key, status.name());
			editor.commit();
		}
	}
	
	/**
	 * Reads the status synchronously from the shared preferences.
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf() needs the stored text to match a PlaylistStatus constant name exactly.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read the stored value rather than the field. They work without a service
		// instance, and they report the last stored status even after the service has stopped.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent with the LOAD action. onHandleIntent() reads its FILENAME and
		// MAX_AGE_MILLISECS extras.
		Intent intent = new Intent("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.action.LOAD",
			null, context, PlaylistManager.class);
		intent.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	
	// Broadcasts ===============================================================================================
	
	
	public static String getActionPrefix()
	{
		// This prefix begins every action and broadcast name in this class, but not the extra
		// keys.
		return "com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.";
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist() see the new playlist.
			setCurrentPlaylist(playlist);
			broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistID);
		
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The expanded playlist replaces the exemplar as the current playlist before receivers
			// are notified.
			setCurrentPlaylist(playlist);
			broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistID);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
		broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	private void sendSavedBroadcast(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The filename and the playlist ID are each added only when non-null, so receivers must handle
	 * either being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.raltemex.ceramahustadzpopuleroffline.Audioplayer_1605340682_08e3eb0b1a.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null)
		{
			broadcast.putExtra("com.raltemex.ceramahustadzpopuleroffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
}

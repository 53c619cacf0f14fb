package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its ID and title, references to the texts about its author and title, and its
 * tracks. An exemplar playlist names in exemplarURI the location its track files are expanded
 * against.
 */
public class Playlist
{
	public String playlistID;
	public String title;
	public String exemplarURI;
	public String authorBioRef;
	public String authorNameRef;
	public String titleBioRef;
	public final List<Track> tracks = new ArrayList<>();
	
	public static class Track
	{
		public final String uri;
		public final String title;
		public final String description;
		public final String type;
		
		Track(String uri, String title, String description, String type)
		{
			this.uri = uri;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}
	
	/**
	 * Used only by createPlaylist(), which leaves exemplarURI null.
	 */
	private Playlist()
	{
	}
	
	/**
	 * Creates the playlist from a loaded file. The context and the flags are not used here.
	 */
	public Playlist(PlaylistFile file, Context context, byte flags)
	{
		JSONObject json = file.json;
		// Absent keys read as null. toJson() leaves null fields out, so they stay null when read
		// back.
		playlistID = json.optString("playlistID", null);
		title = json.optString("title", null);
		exemplarURI = json.optString("exemplarURI", null);
		authorBioRef = json.optString("authorBioRef", null);
		authorNameRef = json.optString("authorNameRef", null);
		titleBioRef = json.optString("titleBioRef", null);
		JSONArray array = json.optJSONArray("tracks");
		
		for (int i = 0; array != null && i < array.length(); ++i)
		{
			// Every entry is expected to be an object. For any other entry, this gives null.
			JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("uri", null), track.optString("title", null),
				track.optString("description", null), track.optString("type", null)));
		}
	}
	
	private JSONObject toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		
		for (Track track : tracks)
		{
			array.put(new JSONObject().put("uri", track.uri).put("title", track.title)
				.put("description", track.description).put("type", track.type));
		}
		
		// The timestamp is not included here. save() adds it.
		return new JSONObject().put("playlistID", playlistID).put("title", title)
			.put("exemplarURI", exemplarURI).put("authorBioRef", authorBioRef)
			.put("authorNameRef", authorNameRef).put("titleBioRef", titleBioRef).put("tracks", array);
	}
	
	/**
	 * A playlist as stored in the app's private files, as JSON with the time it was saved.
	 */
	public static class PlaylistFile
	{
		public enum LoadState
		{
			PENDING, BUSY, LOADED, FAILED, CANCELLED
		}
		
		/**
		 * Another thread may set CANCELLED at any time; a load in progress then stops.
		 */
		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;
		private JSONObject json;
		private Playlist playlist;
		
		public PlaylistFile()
		{
		}
		
		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}
		
		/**
		 * @throws java.io.FileNotFoundException when there is no file of that name
		 */
		public void load(Context context, String filename) throws IOException
		{
			// Only a PENDING file becomes BUSY, so a cancel set before load() is kept.
			if (state == LoadState.PENDING)
			{
				state = LoadState.BUSY;
			}
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// A cancel returns without an exception, leaving state CANCELLED and json and
					// timestamp unset.
					if (isCancelled())
					{
						return;
					}
					
					bytes.write(buffer, 0, n);
				}
				
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails with a JSONException, which ends as FAILED and
				// an IOException.
				timestamp = json.getLong("timestamp");
			}
			catch (JSONException exc)
			{
				state = LoadState.FAILED;
				throw new IOException(exc);
			}
			catch (IOException exc)
			{
				// This includes FileNotFoundException, which is rethrown unchanged after the state
				// is set to FAILED.
				state = LoadState.FAILED;
				throw exc;
			}
			
			// A cancel that arrived during parsing keeps CANCELLED.
			if (state == LoadState.BUSY)
			{
				state = LoadState.LOADED;
			}
		}
		
		/**
		 * Only for a file made with a playlist. The timestamp is set just before the write.
		 */
		public void save(Context context, String filename) throws IOException
		{
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				timestamp = System.currentTimeMillis();
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
			}
			catch (JSONException exc)
			{
				throw new IOException(exc);
			}
		}
	}
	
	/**
	 * Makes a playlist of single tracks out of an exemplar, from parallel arrays of track files,
	 * titles, descriptions and types. The files are resolved against baseURI.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState
		{
			PENDING, BUSY, EXPANDED, CANCELLED
		}
		
		public volatile ExpandState state = ExpandState.PENDING;
		public String baseURI;
		public String authorBioRef;
		public String authorNameRef;
		public String titleBioRef;
		private final String playlistID;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();
		
		public PlaylistExpander(String playlistID, String title)
		{
			this.playlistID = playlistID;
			this.title = title;
		}
		
		public void cancel()
		{
			state = ExpandState.CANCELLED;
		}
		
		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
		
		/**
		 * Every array is read at each index up to files.length, so the other arrays must be at
		 * least that long.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == ExpandState.PENDING)
			{
				state = ExpandState.BUSY;
			}
			
			// A cancel stops adding tracks. The tracks added so far stay, and createPlaylist()
			// still works.
			for (int i = 0; i < files.length && !isCancelled(); ++i)
			{
				String uri = (baseURI != null) ? URI.create(baseURI).resolve(files[i]).toString() : files[i];
				tracks.add(new Track(uri, titles[i], descriptions[i], types[i]));
			}
			
			if (state == ExpandState.BUSY)
			{
				state = ExpandState.EXPANDED;
			}
			
			return this;
		}
		
		/**
		 * exemplarURI is not copied, so the result names no base. Tracks from every expand() call
		 * are included.
		 */
		public Playlist createPlaylist()
		{
			Playlist playlist = new Playlist();
			playlist.playlistID = playlistID;
			playlist.title = title;
			playlist.authorBioRef = authorBioRef;
			playlist.authorNameRef = authorNameRef;
			playlist.titleBioRef = titleBioRef;
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}

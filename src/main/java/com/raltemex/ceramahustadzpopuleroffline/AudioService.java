package com.raltemex.ceramahustadzpopuleroffline;

/**
 * Stand-in for the audio player, which is not part of these sources: only the two hooks that the
 * playlist manager calls. They keep the playlist that the player would play.
 */
public class AudioService
{
	private static Playlist playlist;
	
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}
	
	/**
	 * The exemplar is replaced by its expansion, so the player lets go of it.
	 */
	static void onPlaylistExpanded(Playlist exemplar)
	{
		// Only that same instance is released. A playlist loaded in the meantime stays.
		if (playlist == exemplar)
		{
			playlist = null;
		}
	}
}

/*
 * Holds an ordered list of AudioItems with a current index and a play order, and builds, saves and
 * restores such lists. PlaylistExpander gathers tracks from parallel resource arrays, fetching an
 * M3U or PLS list for each EXPANDABLE entry, and build copies them into a new Playlist, shuffled
 * if asked. PlaylistLoader writes a Playlist as JSON into the app's files and reads it back,
 * rebuilding it through a PlaylistExpander so the same construction and shuffle rules apply. next
 * and previous move through positions in play order and turn them into item indexes through
 * indexAt and positionOf.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order (natural or shuffled) and repeat/shuffle
 * modes. The id is the playlist's asset folder ("AudioNNNNN/playlist_..."), which also names the
 * screen that owns it.
 */
public final class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode
	{
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: a user's next (MANUAL) or the end of a track (COMPLETED).
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	String id;
	String title;
	String folder;
	String description;
	String author;
	String language;
	String category;
	String ownerClassName;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * PlaylistAdapter reads this only for the current track and treats every other track as
	 * Stopped.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	// item indexes in shuffled play order (used while shuffleMode is SHUFFLE)
	private final List<Integer> playOrder = new ArrayList<>();
	/**
	 * -1 means no current track; the constructor sets 0 whenever there is at least one item.
	 */
	private int currentIndex = -1;
	private static final Random random = new Random();

	private Playlist(String id, List<AudioItem> items)
	{
		this.id = id;
		this.folder = id;
		this.items = items;
		// Starts as the identity order 0..n-1, so setting SHUFFLE without calling shuffle still
		// plays in natural order.
		for (int i = 0; i < items.size(); ++i)
			playOrder.add(i);
		if (!items.isEmpty())
			currentIndex = 0;
	}

	/**
	 * True when an entry of the track-types array is EXPANDABLE (a source the playlist manager
	 * must turn into tracks).
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesResId);
		final String[] files = resources.getStringArray(filesResId);
		// Entries are checked only up to the shorter array; a type that is not a TrackType name
		// makes valueOf throw IllegalArgumentException.
		for (int i = 0; (i < types.length) && (i < files.length); ++i)
		{
			if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.EXPANDABLE)
				return true;
		}
		return false;
	}

	/**
	 * Consistency hook called before playlists are compared; playlists keep no shared state, so
	 * there is nothing to check.
	 */
	static void checkState()
	{
	}

	int size()
	{
		return items.size();
	}

	boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// Matches by isSameAs and returns the first hit, so among duplicates the lowest index
			// wins.
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		// A null uri ends the loop at once and gives -1.
		for (int i = 0; (uri != null) && (i < items.size()); ++i)
		{
			if (uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/**
	 * The same playlist (same id), possibly another instance or another version of it.
	 */
	boolean isSamePlaylist(Playlist other)
	{
		// A null id never matches, not even when a playlist is compared with itself.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * The very same instance.
	 */
	boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/**
	 * Same tracks in the same play order.
	 */
	boolean hasSameOrder(Playlist other)
	{
		// Compares the URI at each play position, not at each index: a list shuffled to play c,a,b
		// matches another only if that one also plays c,a,b.
		if ((other == null) || (other.size() != size()))
			return false;
		for (int position = 0; position < size(); ++position)
		{
			final String uri = getUri(indexAt(position));
			if ((uri == null) ? (other.getUri(other.indexAt(position)) != null)
				: !uri.equals(other.getUri(other.indexAt(position))))
				return false;
		}
		return true;
	}

	/**
	 * New random play order that starts with the current track.
	 */
	void shuffle()
	{
		// After the random shuffle the current index is moved to the front: with current 2, an
		// order [0,2,1] becomes [2,0,1], so the playing track stays at position 0.
		Collections.shuffle(playOrder, random);
		if (isValidIndex(currentIndex))
		{
			// Integer.valueOf makes remove drop the element equal to currentIndex, not the element
			// at that position.
			playOrder.remove(Integer.valueOf(currentIndex));
			playOrder.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in play order. A finished track is repeated with ONE_TRACK; past the
	 * last track the list starts again with ALL_TRACKS and otherwise stays where it is.
	 * @return false when there is no next track
	 */
	boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		// ONE_TRACK keeps only a COMPLETED track; a MANUAL next still advances.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) &&
			isValidIndex(currentIndex))
			return true;
		// With no current track positionOf gives -1, so this lands on position 0. Example: three
		// tracks, SEQUENTIAL, current 2: position 3 is past the end, so OFF and ONE_TRACK return
		// false and keep index 2, while ALL_TRACKS wraps to 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		// In SHUFFLE with play order [2,0,1] and current 0, position 1 becomes 2 and the new index
		// is 1.
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first track it wraps with ALL_TRACKS
	 * and otherwise stays on the first.
	 */
	boolean previous()
	{
		if (items.isEmpty())
			return false;
		// From the first position this is -1, and with no current track it is -2; both take the
		// branch below.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				// Without ALL_TRACKS the current track is set to the first in play order even
				// though false is returned.
				currentIndex = indexAt(0);
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int indexAt(int position)
	{
		// Turns a play position into an item index; the position must be 0..size-1, because
		// playOrder.get throws outside that range in SHUFFLE.
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
	}

	private int positionOf(int index)
	{
		if (!isValidIndex(index))
			return -1;
		// Inverse of indexAt, and -1 for an invalid index, which next and previous rely on.
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.indexOf(index) : index;
	}

	//******************************************************************************************************************

	/**
	 * Builds a playlist: a screen sets path, modes and owner and adds its resource arrays; a
	 * playlist manager starts from an existing playlist's id and title and expands the arrays
	 * (sources of type EXPANDABLE are fetched and replaced by the tracks they list).
	 */
	public static class PlaylistExpander
	{
		String path;
		String ownerClassName;
		String title;
		String description;
		String author;
		String language;
		String category;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		private enum TaskState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile so that a cancel from another thread is seen by the checks inside expand and
		 * addListedTracks.
		 */
		private volatile TaskState state = TaskState.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * Takes nothing from the Context; path, title and the other fields stay null until they
		 * are set.
		 */
		PlaylistExpander(Context context)
		{
		}

		PlaylistExpander(String id, String title)
		{
			this.path = id;
			this.title = title;
		}

		PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId)
		{
			final Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId),
				resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId),
				resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per entry of the parallel arrays (missing titles/descriptions are empty).
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			// Once cancelled, an expander adds nothing more.
			if (state == TaskState.CANCELLED)
				return this;
			state = TaskState.RUNNING;
			for (int i = 0; i < files.length; ++i)
			{
				if (state == TaskState.CANCELLED)
					return this;
				// Example: three files and two titles give the third track the title ""; a missing
				// type defaults to ASSET.
				final String title = i < titles.length ? titles[i] : "";
				final String description = i < descriptions.length ? descriptions[i] : "";
				final AudioItem.TrackType type = i < trackTypes.length
					? AudioItem.TrackType.valueOf(trackTypes[i].trim())
					: AudioItem.TrackType.ASSET;
				// An EXPANDABLE entry is replaced by the tracks its URL lists; its title is not
				// used, and its description goes to every listed track.
				if (type == AudioItem.TrackType.EXPANDABLE)
				{
					try
					{
						addListedTracks(files[i], description);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A failed fetch sets FAILED and skips the remaining entries, so build
						// will return null.
						state = TaskState.FAILED;
						return this;
					}
				}
				else
					items.add(new AudioItem(title, description, files[i], type));
			}
			// Only RUNNING becomes FINISHED, so a state set during the loop is kept.
			if (state == TaskState.RUNNING)
				state = TaskState.FINISHED;
			return this;
		}

		/**
		 * Reads an M3U or PLS playlist from a URL and adds its entries as remote files.
		 */
		private void addListedTracks(String url, String description) throws IOException
		{
			final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				// Any status outside 200-299 throws, e.g. 404 gives "HTTP 404 for <url>", which
				// expand turns into FAILED.
				if (connection.getResponseCode() / 100 != 2)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				final BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
				final List<String> plsTitles = new ArrayList<>();
				String pendingTitle = null;
				String line;
				while (((line = reader.readLine()) != null) && (state != TaskState.CANCELLED))
				{
					line = line.trim();
					// An M3U line "#EXTINF:123,Song" stores "Song" as the title of the next URL
					// line.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0)
						pendingTitle = line.substring(line.indexOf(',') + 1).trim();
					else if (line.matches("(?i)title\\d+=.*"))
						plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
					else if (line.matches("(?i)file\\d+=.*"))
						addListed(line.substring(line.indexOf('=') + 1).trim(), null, description);
					else if ((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") &&
						(line.indexOf('=') < 0 || line.contains("://")))
					{
						addListed(line, pendingTitle, description);
						// An EXTINF title applies to one entry only.
						pendingTitle = null;
					}
				}
				// PLS titles follow their files; give them to the entries just added
				for (int i = 0, first = items.size() - plsTitles.size(); i < plsTitles.size(); ++i)
				{
					if (first + i >= 0)
						items.get(first + i).title = plsTitles.get(i);
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		private void addListed(String uri, String title, String description)
		{
			final String name = (title != null) && (title.length() > 0) ? title
				: uri.substring(uri.lastIndexOf('/') + 1);
			items.add(new AudioItem(name, description, uri, AudioItem.TrackType.REMOTE_FILE));
		}

		/**
		 * The playlist, or null when the expansion failed or was cancelled.
		 */
		Playlist build()
		{
			if ((state == TaskState.FAILED) || (state == TaskState.CANCELLED))
				return null;
			// Items are copied, so a later expand on this expander does not change the built
			// playlist; id and folder both become path.
			final Playlist playlist = new Playlist(path, new ArrayList<>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.language = language;
			playlist.category = category;
			playlist.ownerClassName = ownerClassName;
			playlist.loadMode = loadMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// shuffle runs while the current index is still 0 (or -1 when empty), so the first
			// item stays first in the shuffled order.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		void cancel()
		{
			// Seen by expand between entries and by addListedTracks between lines.
			state = TaskState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == TaskState.CANCELLED;
		}

		boolean isPending()
		{
			return state == TaskState.PENDING;
		}

		boolean isRunning()
		{
			return state == TaskState.RUNNING;
		}
	}

	//******************************************************************************************************************

	/**
	 * Saves a playlist as JSON in the app's files, or reads one back. The file keeps the time it
	 * was saved (timestamp), so a caller can tell a stale playlist.
	 */
	public static class PlaylistLoader
	{
		enum LoaderState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * load checks it before it starts and between reads.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Milliseconds from System.currentTimeMillis, set by save or read from the file by load.
		 */
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; content that is not a
		 * playlist leaves the loader failed.
		 */
		void load(Context context, String fileName) throws IOException
		{
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput reads the app's private files directory, the same place save writes
			// through getFilesDir.
			final InputStream in = context.openFileInput(fileName);
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				// A cancel between reads returns early, and no json is kept.
				while ((count = in.read(buffer)) > 0)
				{
					if (state == LoaderState.CANCELLED)
						return;
					bytes.write(buffer, 0, count);
				}
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			finally
			{
				in.close();
			}
			try
			{
				final JSONObject object = new JSONObject(bytes.toString("UTF-8"));
				timestamp = object.getLong("timestamp");
				// Called only to throw when "items" is missing or not an array, so json is kept
				// only for content with that shape.
				object.getJSONArray("items");
				json = object;
				if (state == LoaderState.RUNNING)
					state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
			}
		}

		/**
		 * The playlist read by load, or null when nothing was read.
		 */
		Playlist toPlaylist(Context context)
		{
			// Null before load, or after a load that failed or was cancelled.
			if (json == null)
				return null;
			try
			{
				final PlaylistExpander expander = new PlaylistExpander(
					json.optString("id", null), json.optString("title", null));
				expander.description = json.optString("description", null);
				expander.author = json.optString("author", null);
				expander.language = json.optString("language", null);
				expander.category = json.optString("category", null);
				expander.ownerClassName = json.optString("ownerClassName", null);
				// An unknown mode or type name makes valueOf throw IllegalArgumentException, which
				// is caught below and counted as a failure.
				expander.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
				expander.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				expander.shuffleMode = ShuffleMode.valueOf(
					json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				final JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); ++i)
				{
					final JSONObject entry = array.getJSONObject(i);
					final AudioItem item = new AudioItem(entry.optString("title", null),
						entry.optString("description", null), entry.optString("uri", null),
						AudioItem.TrackType.valueOf(entry.optString("type", AudioItem.TrackType.ASSET.name())));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					// Items go straight into the expander's list and expand is never called, so
					// its state stays PENDING and build cannot return null here; a saved SHUFFLE
					// mode gets a new random order.
					expander.items.add(item);
				}
				final Playlist result = expander.build();
				// The saved index is restored only when it fits the rebuilt list: 5 for three
				// items keeps the default 0.
				final int index = json.optInt("currentIndex", -1);
				if (result.isValidIndex(index))
					result.setCurrentIndex(index);
				return result;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoaderState.FAILED;
				return null;
			}
		}

		/**
		 * Writes the playlist given to the constructor (through a temporary file, so a reader
		 * never sees half a file).
		 */
		void save(Context context, String fileName) throws IOException
		{
			// A loader made with the no-argument constructor cannot save.
			if (playlist == null)
				throw new IOException("No playlist to save");
			state = LoaderState.RUNNING;
			try
			{
				final JSONObject object = new JSONObject();
				// The timestamp is kept on the loader as well as in the file.
				timestamp = System.currentTimeMillis();
				object.put("timestamp", timestamp);
				object.put("id", playlist.id);
				object.put("title", playlist.title);
				object.put("description", playlist.description);
				object.put("author", playlist.author);
				object.put("language", playlist.language);
				object.put("category", playlist.category);
				object.put("ownerClassName", playlist.ownerClassName);
				object.put("loadMode", playlist.loadMode.name());
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("shuffleMode", playlist.shuffleMode.name());
				// This is an item index, not a play position; the shuffled play order itself is
				// not saved.
				object.put("currentIndex", playlist.getCurrentIndex());
				final JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); ++i)
				{
					final AudioItem item = playlist.getItem(i);
					array.put(new JSONObject()
						.put("title", item.title)
						.put("description", item.description)
						.put("uri", item.uri)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year)
						.put("type", item.type != null ? item.type.name() : null));
				}
				object.put("items", array);

				// The temporary file sits beside the target, so renameTo moves it within one
				// directory.
				final File target = new File(context.getFilesDir(), fileName);
				final File temporary = new File(context.getFilesDir(), fileName + ".tmp");
				final OutputStream out = new FileOutputStream(temporary);
				try
				{
					out.write(object.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				if (!temporary.renameTo(target))
					throw new IOException("Unable to write " + target);
				// FINISHED is set only after the rename; any failure before it sets FAILED and is
				// rethrown as an IOException.
				state = LoaderState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}
	}
}

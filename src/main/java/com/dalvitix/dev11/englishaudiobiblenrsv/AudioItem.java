/*
 * Describes one playlist track: display texts, a uri, optional artist/album/year, and a TrackType
 * that decides how the player opens it (ASSET from the app's assets, the other types from the
 * cache or the network). For playback, a track's identity is its type, uri and title, compared
 * null-safely through isSameAs and areSame, so two separate objects for the same track count as
 * the same. writeToParcel writes seven strings in a fixed order, the type as its enum name, and
 * createFromParcel reads them back in that same order.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset name (relative to the playlist folder) or a URL.
 */
public final class AudioItem implements Parcelable
{
	/**
	 * Kind of track; the entries of R.array.*_track_types are these names.
	 */
	public enum TrackType
	{
		ASSET, REMOTE_FILE, LIVE_STREAM, EXPANDABLE;

		boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	String title;
	String description;
	String uri;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String title, String description, String uri, TrackType type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	static AudioItem empty()
	{
		// Empty strings instead of nulls let callers read the fields without checks; type ASSET
		// makes isAsset true and isRemote false.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * A remote file that can be downloaded to the cache and played from there.
	 */
	boolean isDownloadable()
	{
		return type == TrackType.REMOTE_FILE;
	}

	/**
	 * The uri is a web address worth sharing (not an asset name).
	 */
	boolean isRemote()
	{
		// An asset is never remote even when its uri starts with http, and a null uri is never
		// remote.
		return !isAsset() && uri != null &&
			(uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isSameAs(AudioItem other)
	{
		// Description, artist, album and year are ignored, so an item whose metadata changed still
		// matches the playing track.
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	static boolean areSame(AudioItem first, AudioItem second)
	{
		// Reference equality first makes two nulls the same; a null first with a non-null second
		// is not the same, and neither is the reverse, through isSameAs.
		return first == second || (first != null && first.isSameAs(second));
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// A null type is written as a null string so the reader can restore null instead of
		// calling valueOf.
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel source)
		{
			// The reads must keep exactly the order of writeToParcel; swapping two of them would
			// silently exchange those fields.
			final String title = source.readString();
			final String description = source.readString();
			final String uri = source.readString();
			final String artist = source.readString();
			final String album = source.readString();
			final String year = source.readString();
			final String type = source.readString();
			// A type name that no TrackType has makes valueOf throw IllegalArgumentException.
			final AudioItem item = new AudioItem(title, description, uri,
				type != null ? TrackType.valueOf(type) : null);
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

/*
 * Runs one request at a time on the IntentService worker. onHandleIntent checks the item, and
 * copyToMediaStore opens the source through openTrack, writes it through the media store or a
 * public file and returns the row's URI. Only a non-null URI becomes the default sound, and every
 * failure along the way ends in the ERROR reply.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset or remote file) to the shared ringtone, notification or alarm folder,
 * adds it to the media store and makes it the default sound of that type. Replies RINGTONE_SET
 * or ERROR through a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.dalvitix.dev11.englishaudiobiblenrsv.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent ends the call without any reply.
		if (intent == null)
			return;
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the sound becomes the phone ringtone; the value also picks the folder
		// and the IS_* flags below.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// Items without a URI and live streams are never copied and get the ERROR reply.
		if ((item != null) && (item.uri != null) && (item.uri.length() > 0) &&
			!item.type.isLiveStream())
		{
			try
			{
				final Uri soundUri = copyToMediaStore(item, folder, type);
				// A null URI leaves the default sound unchanged and leads to ERROR.
				if (soundUri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
					set = true;
				}
			}
			catch (IOException | RuntimeException e)
			{
				// Opening, copying, media store and settings failures all end here and leave set
				// false.
				e.printStackTrace();
			}
		}
		final Intent reply = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// An IntentFilter matches only when it lists every category of the intent, so receivers
		// must include CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// Asset paths are relative to the assets root: folder "audio" and uri "a.mp3" open
			// "audio/a.mp3", and a null or empty folder opens "a.mp3".
			return getAssets().open((folder == null) || (folder.length() == 0)
				? item.uri : folder + "/" + item.uri);
		}
		// Anything that is not an asset is read as a URL; a server that stays silent for 15
		// seconds ends in an IOException instead of blocking the worker.
		final URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection.getInputStream();
	}

	/**
	 * Writes the track into the shared folder of the sound type and returns its media store URI.
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if ((fileName == null) || (fileName.length() == 0))
			fileName = "sound";
		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		// A name without a guessable audio type is labelled audio/mpeg.
		if ((mimeType == null) || !mimeType.startsWith("audio/"))
			mimeType = "audio/mpeg";
		// Alarm and notification types get their own public folder; every other value, the
		// ringtone type included, goes to the ringtones folder.
		final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: Environment.DIRECTORY_RINGTONES;

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE,
			(item.title != null) && (item.title.length() > 0) ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// The source is opened before anything is inserted, so an unreachable track leaves no new
		// media store row behind.
		final InputStream in = openTrack(item, folder);
		try
		{
			if (Build.VERSION.SDK_INT >= 29)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return null;
				final OutputStream out = getContentResolver().openOutputStream(uri);
				if (out == null)
					throw new IOException("Unable to write " + uri);
				copy(in, out);
				return uri;
			}
			final File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
			if (!directoryFile.isDirectory() && !directoryFile.mkdirs())
				throw new IOException("Unable to create " + directoryFile);
			final File file = new File(directoryFile, fileName);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// Any earlier row for the same path is deleted first, so copying the same track twice
			// leaves a single entry.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
				new String[] { file.getAbsolutePath() });
			return getContentResolver().insert(contentUri, values);
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally
		{
			// Closed even when reading or writing fails; the input stream is closed by the caller.
			out.close();
		}
	}
}

/*
 * Runs each request on the IntentService worker thread, one after another: onHandleIntent checks
 * the item and type, builds the MediaStore columns, opens the sound with openSound, then stores it
 * with saveToMediaStore from Android 10 (Q) on or saveToPublicFolder before it, and hands the
 * resulting content URI to RingtoneManager. Both save paths go through copy, which closes the
 * sound stream and the output stream. Any exception, including the IllegalArgumentException for a
 * missing item or an unknown type, turns into an ERROR broadcast carrying the type, so a caller
 * has to listen for both broadcasts.
 */
package com.elritec.hawssi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: copies the sound
 * to the matching public folder (Ringtones, Notifications, Alarms), registers the copy with
 * MediaStore and sets it as the default of that type through RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR (with a message)
 * when not.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.elritec.hawssi.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.elritec.hawssi.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.elritec.hawssi.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.elritec.hawssi.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.elritec.hawssi.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.elritec.hawssi.SetRingtoneService.ERROR_MESSAGE";
	static final String EXTRA_RINGTONE_URI = "com.elritec.hawssi.SetRingtoneService.RINGTONE_URI";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// -1 when the extra is absent; getPublicDirectory then throws, so the request ends in an
		// ERROR broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		try
		{
			if (item == null || item.getUri() == null)
			{
				throw new IllegalArgumentException("No item to set");
			}
			// The copy is named after the URI's last path segment, e.g. "audio/intro.mp3" gives
			// "intro.mp3".
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			if (name == null || name.length() == 0)
			{
				throw new IllegalArgumentException("No file name in " + item.getUri());
			}
			// Resolved before anything is opened or written, so an invalid type fails before a
			// file or row exists.
			String directory = getPublicDirectory(type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
			// Left out when the name tells nothing; MediaStore then reads it from the file.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			if (mimeType != null)
			{
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			}
			if (item.getArtist() != null)
			{
				values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
			}
			// Exactly one of the three flags is true, the one matching the type; the copy is
			// marked as not music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			InputStream sound = openSound(item, folder);
			// Both paths take the same values, each adding its own location columns.
			Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? saveToMediaStore(sound, directory, name, values)
					: saveToPublicFolder(sound, directory, name, values);
			// This runs only after the copy is stored, so a failure here leaves the stored copy in
			// place and still reports ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			Intent done = new Intent(BROADCAST_RINGTONE_SET);
			done.putExtra(EXTRA_RINGTONE_TYPE, type);
			done.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
			sendBroadcast(done);
		}
		catch (Exception e)
		{
			Intent error = new Intent(BROADCAST_ERROR);
			error.putExtra(EXTRA_RINGTONE_TYPE, type);
			// An exception without a message is sent as the text "null".
			error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			sendBroadcast(error);
		}
	}

	/**
	 * From Android 10 on, the public folders are written through MediaStore: the row is made (or
	 * the one of an earlier copy of the same name reused) and the sound written into it.
	 */
	private Uri saveToMediaStore(InputStream sound, String directory, String name, ContentValues values)
			throws IOException
	{
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The query below uses this same string, so it finds the row an earlier request inserted,
		// e.g. "Ringtones/" for a ringtone.
		String relativePath = directory + "/";
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// IS_PENDING 1 keeps the row hidden from other apps while its bytes are written; it is
		// cleared after the copy.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		Uri soundUri = null;
		// A repeat request for the same name in the same folder reuses the earlier row instead of
		// adding a second one.
		Cursor cursor = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
				new String[] { relativePath, name }, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				soundUri = ContentUris.withAppendedId(collection, cursor.getLong(0));
			}
			cursor.close();
		}
		if (soundUri != null)
		{
			resolver.update(soundUri, values, null, null);
		}
		else
		{
			soundUri = resolver.insert(collection, values);
		}
		if (soundUri == null)
		{
			throw new IOException("MediaStore did not register " + relativePath + name);
		}
		// "wt" truncates, so a shorter new sound leaves none of an earlier, longer copy's bytes
		// behind.
		OutputStream out = resolver.openOutputStream(soundUri, "wt");
		if (out == null)
		{
			throw new IOException("Cannot write " + soundUri);
		}
		copy(sound, out);
		ContentValues done = new ContentValues();
		done.put(MediaStore.MediaColumns.IS_PENDING, 0);
		resolver.update(soundUri, done, null, null);
		return soundUri;
	}

	/**
	 * Up to Android 9 the sound is copied into the public folder and registered by its path,
	 * replacing the row of an earlier copy.
	 */
	@SuppressWarnings("deprecation")
	private Uri saveToPublicFolder(InputStream sound, String directory, String name, ContentValues values)
			throws IOException
	{
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot create " + dir);
		}
		File target = new File(dir, name);
		// Any earlier file of that name in the folder is overwritten.
		copy(sound, new FileOutputStream(target));
		String path = target.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		ContentResolver resolver = getContentResolver();
		Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
		// The old row for this path is deleted first, so the insert does not leave two rows for
		// one file.
		resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri soundUri = resolver.insert(collection, values);
		if (soundUri == null)
		{
			throw new IOException("MediaStore did not register " + path);
		}
		return soundUri;
	}

	private static String getPublicDirectory(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * An asset is read from the playlist's asset folder, a remote item from the network, anything
	 * else from the file its URI names.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException
	{
		String uri = item.getUri();
		if (item.isAsset())
		{
			// With an asset folder, e.g. "audio", and the URI "intro.mp3", the asset opened is
			// "audio/intro.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		}
		if (item.isRemote())
		{
			return new URL(uri).openStream();
		}
		// A "file:" URI is reduced to its path; any other value is used as a plain file path.
		return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Closes the output first, then the input, even when a read or write throws.
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
			in.close();
		}
	}
}

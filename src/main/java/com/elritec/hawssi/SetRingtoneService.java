package com.elritec.hawssi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: copies the sound
 * to the matching public folder, registers the copy with MediaStore and sets it as the default of
 * that type through RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR (with a message)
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		try
		{
			if (item == null || item.getUri() == null)
			{
				throw new IllegalArgumentException("No item to set");
			}
			File dir = Environment.getExternalStoragePublicDirectory(getPublicDirectory(type));
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("Cannot create " + dir);
			}
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			if (name == null || name.length() == 0)
			{
				throw new IllegalArgumentException("No file name in " + item.getUri());
			}
			File target = new File(dir, name);
			copy(openSound(item, folder), target);

			String path = target.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
			if (item.getArtist() != null)
			{
				values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
			}
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A copy set before is registered under the same path; replace its row.
			ContentResolver resolver = getContentResolver();
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri soundUri = resolver.insert(contentUri, values);
			if (soundUri == null)
			{
				throw new IOException("MediaStore did not register " + path);
			}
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
			error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			sendBroadcast(error);
		}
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
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		}
		if (item.isRemote())
		{
			return new URL(uri).openStream();
		}
		return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
	}

	private static void copy(InputStream in, File target) throws IOException
	{
		try
		{
			OutputStream out = new FileOutputStream(target);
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
			}
		}
		finally
		{
			in.close();
		}
	}

	private static String getMimeType(String name)
	{
		String mimeType = null;
		int dot = name.lastIndexOf('.');
		if (dot >= 0)
		{
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		}
		return mimeType != null ? mimeType : "audio/*";
	}
}

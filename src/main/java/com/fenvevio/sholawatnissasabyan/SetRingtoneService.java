/*
 * Each intent is handled on the IntentService's worker thread. It reads the track, folder and
 * sound type from prefixed extras. It opens the track as an asset, URL or file and copies it into
 * the public folder for that type. It then registers the copy with MediaStore and makes it the
 * default sound. From Android Q onward the MediaStore row is inserted first and written through
 * the content resolver. Earlier versions write the file directly and then insert a row pointing at
 * its path. Any IOException or SecurityException on the way becomes an ERROR broadcast.
 */
package com.fenvevio.sholawatnissasabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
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
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, makes it known as a
 * sound of that kind and sets it as the default of that type. Reports RINGTONE_SET, or ERROR with
 * a message.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * One prefix serves the extra names and the broadcast actions, so senders and receivers must
	 * use the same full strings.
	 */
	private static final String PREFIX = "com.fenvevio.sholawatnissasabyan.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type counts as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		try
		{
			// A missing track goes out through the same ERROR broadcast as any other failure.
			if (item == null)
				throw new IOException("No track to set");

			// Notification goes to Notifications and alarm to Alarms; any other type, ringtone
			// included, goes to Ringtones.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = new File(Uri.parse(item.uri).getPath()).getName();
			String mimeType = URLConnection.guessContentTypeFromName(name);

			/* Made known as a sound of that kind */
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Each flag is true only for its own type, so a ringtone row has IS_RINGTONE true and
			// the other two false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			Uri sound;
			// The source is opened before anything is inserted, so a track that can't be opened
			// leaves no row or file behind.
			try (InputStream in = open(item, folder))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, getContentResolver().openOutputStream(sound));
				}
				else
				{
					File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
					// Creates the shared folder when it doesn't exist yet.
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					// The row is inserted only after the file holds the whole copy, with DATA
					// pointing at it.
					sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		}
		catch (IOException | SecurityException ex)
		{
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(PREFIX + "MESSAGE", String.valueOf(ex.getMessage())));
		}
	}

	/**
	 * Closes the output stream but not the input, which the caller's try block closes. Copying
	 * stops when read returns 0 or -1.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try (OutputStream target = out)
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				target.write(buffer, 0, n);
		}
	}

	/** An asset under the playlist's folder, a URL, or a file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// Asset paths are relative to the folder: folder "audio" and uri "a.mp3" open
		// "audio/a.mp3".
		if (item.isAsset())
			return getAssets().open(folder + "/" + item.uri);
		if (item.isUrl())
			return new URL(item.uri).openStream();
		// A uri that is neither an asset nor a URL is treated as a plain file path.
		return new FileInputStream(item.uri);
	}
}

/*
 * Runs SetRingtoneService synchronously with a track and a ringtone type, then checks the
 * broadcast it ends with and the system defaults it leaves behind. A set asset must land in
 * MediaStore as a ringtone row holding the same bytes as the asset. A missing track, or a request
 * with no track at all, must give an ERROR broadcast and change no default.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * The request extras and the result actions share this prefix.
	 */
	private static final String PREFIX = "com.fenvevio.sholawatnissasabyan.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage()
	{
		// Runs before each test so the service sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The item extra is left out when null, to test a request with no track; the folder extra
	 * names where the item's uri is looked up among the assets.
	 */
	private String run(AudioItem item, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio344470/playlist_820158_245788_344470")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		if (item != null)
			intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// onHandleIntent is called directly so the work finishes before the broadcasts are read;
		// the last recorded broadcast is taken as the service's result.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void assetTrackBecomesTheDefaultRingtone() throws Exception
	{
		AudioItem track = new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.ASSET);

		assertEquals(PREFIX + "RINGTONE_SET", run(track, RingtoneManager.TYPE_RINGTONE));

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null);
				InputStream copy = app.getContentResolver().openInputStream(sound);
				InputStream asset = app.getAssets().open("Audio344470/playlist_820158_245788_344470/track1.wav"))
		{
			assertTrue(row.moveToFirst());
			// The copy must sit under the ringtones directory and be flagged as a ringtone, and
			// the assertion after this one checks that its bytes equal the asset's.
			assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
		// Only the default for the requested type is set; the alarm default stays empty.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void unreadableOrMissingTrackIsAnErrorAndChangesNoDefault()
	{
		AudioItem missing = new AudioItem("no-such.wav", "None", "", AudioItem.TrackType.ASSET);

		assertEquals(PREFIX + "ERROR", run(missing, RingtoneManager.TYPE_NOTIFICATION));
		// A request with no item is also an error.
		assertEquals(PREFIX + "ERROR", run(null, RingtoneManager.TYPE_NOTIFICATION));
		// Neither failed request set the notification default.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}

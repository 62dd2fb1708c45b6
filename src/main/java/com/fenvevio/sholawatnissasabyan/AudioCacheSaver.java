package com.fenvevio.sholawatnissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AudioCacheMap AUDIO_CACHE to the file FILENAME in the app's private storage, one
 * request at a time on a worker thread. AtomicFile keeps the old file until the new one is
 * complete. Every request is answered for its FILENAME: SAVED or ERROR.
 */
public class AudioCacheSaver extends Service
{
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		final String filename = intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.fenvevio.sholawatnissasabyan.extra.AUDIO_CACHE");
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				save(filename, map);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	/** Requests already queued are still answered: the last save comes as its client stops. */
	@Override
	public void onDestroy()
	{
		worker.shutdown();
	}

	private void save(String filename, AudioCacheMap map)
	{
		boolean saved = false;
		AtomicFile file = null;
		FileOutputStream stream = null;
		try
		{
			file = new AtomicFile(getFileStreamPath(filename));
			stream = file.startWrite();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			map.write(out);
			out.flush();
			file.finishWrite(stream);
			saved = true;
		}
		catch (IOException | RuntimeException e)
		{
			if (stream != null)
				file.failWrite(stream);
		}

		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}

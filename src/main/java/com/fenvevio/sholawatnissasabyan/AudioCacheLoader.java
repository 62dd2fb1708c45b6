package com.fenvevio.sholawatnissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file FILENAME in the app's private
 * storage, one request at a time on a worker thread. Every request is answered for its FILENAME:
 * LOADED with the map (a new empty one when the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends Service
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
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				load(filename);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	/** Requests already queued are still answered. */
	@Override
	public void onDestroy()
	{
		worker.shutdown();
	}

	private void load(String filename)
	{
		AudioCacheMap map = null;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(getFileStreamPath(filename)).openRead()));
			try
			{
				map = AudioCacheMap.read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			map = new AudioCacheMap();
		}
		catch (IOException | RuntimeException e)
		{
			// a damaged file, or no usable name: answered with ERROR
		}

		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FILENAME", filename);
		if (map != null)
			intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUDIO_CACHE", map);
		sendBroadcast(intent);
	}
}

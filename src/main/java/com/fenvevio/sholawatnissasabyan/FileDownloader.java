package com.fenvevio.sholawatnissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time on a worker thread. It asks for
 * ACCEPT_HEADER and refuses an answer whose type is one of UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING as a download starts, then DOWNLOADED (AUTOPLAY echoed), CANCELLED or ERROR (with
 * ERROR_MESSAGE); a partly written file is deleted. The CANCEL action stops the running download of
 * its FROM_URI; any other request is a download.
 */
public class FileDownloader extends Service
{
	private static final String CANCEL = "com.fenvevio.sholawatnissasabyan.FileDownloader.action.CANCEL";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Uri of the running download, and whether a CANCEL for it has come. */
	private volatile String running;
	private volatile boolean cancelled;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** A CANCEL takes effect at once, not after the queued downloads. */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		final boolean cancel = CANCEL.equals(intent.getAction());
		if (cancel && running != null && running.equals(intent.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI")))
			cancelled = true;
		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (!cancel)
					download(intent);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
	}

	private void download(Intent request)
	{
		String fromUri = request.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI");
		File file = new File(request.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH"));
		cancelled = false;
		running = fromUri;
		answer("DOWNLOADING", request, null);

		String error = null;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			try
			{
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				connection.setRequestProperty("Accept", request.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.ACCEPT_HEADER"));
				ArrayList<String> refused = request.getStringArrayListExtra("com.fenvevio.sholawatnissasabyan.extra.UNACCEPTABLE_MIME_TYPES");
				String type = connection.getContentType();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					error = connection.getResponseCode() + " " + connection.getResponseMessage();
				else if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
					error = type;
				else
					copy(connection.getInputStream(), file);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			error = e.toString();
		}

		running = null;
		if (cancelled || error != null)
			file.delete();
		if (cancelled)
			answer("CANCELLED", request, null);
		else if (error != null)
			answer("ERROR", request, getString(R.string.unable_to_download, fromUri, error));
		else
			answer("DOWNLOADED", request, null);
	}

	/** Stops early once the download is cancelled. */
	private void copy(InputStream in, File file) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while (!cancelled && (n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally
		{
			out.close();
			in.close();
		}
	}

	private void answer(String result, Intent request, String message)
	{
		Intent intent = new Intent("com.fenvevio.sholawatnissasabyan.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI", request.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.FROM_URI"));
		intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH", request.getStringExtra("com.fenvevio.sholawatnissasabyan.extra.TO_PATH"));
		intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", request.getBooleanExtra("com.fenvevio.sholawatnissasabyan.extra.AUTOPLAY", false));
		if (message != null)
			intent.putExtra("com.fenvevio.sholawatnissasabyan.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}

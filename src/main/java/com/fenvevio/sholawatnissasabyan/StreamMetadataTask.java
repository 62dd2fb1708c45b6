package com.fenvevio.sholawatnissasabyan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's host, whose body is
 * "current,status,peak,max,unique,bitrate,song title". A page it can't read gives a
 * Listener a null result, a DownloadListener an error.
 */
public class StreamMetadataTask extends MetadataTask<String>
{
	/** Told the result, or the stream's uri and an ERROR_ code when its page can't be read. */
	public interface DownloadListener
	{
		void onResult(DownloadResult r);

		void onError(String uri, int code);
	}

	/** The page holds no status line: reading it again won't help. */
	public static final int ERROR_PAGE = -1;
	/** The server could not be reached, or the connection broke. */
	public static final int ERROR_CONNECTION = -2;
	/** The server answered with an HTTP error: it has no status page. */
	public static final int ERROR_STATUS = -3;

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	final DownloadListener downloadListener;
	int error;

	public StreamMetadataTask(Listener listener)
	{
		super(listener);
		downloadListener = null;
	}

	public StreamMetadataTask(DownloadListener listener)
	{
		super((Listener) null);
		downloadListener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		uri = uris[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uri);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast serves the status page to browsers only, the audio to anyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error = ERROR_STATUS;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
				page.write(buffer, 0, n);
			in.close();
			DownloadResult result = parse(page.toString("UTF-8"));
			if (result == null)
				error = ERROR_PAGE;
			return result;
		}
		catch (IOException e)
		{
			error = ERROR_CONNECTION;
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** The status line in the page's body, or null when it has none; the song title may hold commas. */
	static DownloadResult parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find())
			return null;
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			return new DownloadResult(number(fields[1]), number(fields[0]), number(fields[4]), number(fields[2]),
					number(fields[3]), number(fields[5]), fields[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static int number(String field)
	{
		return Integer.parseInt(field.trim());
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		if (downloadListener == null)
			super.onPostExecute(result);
		else if (result != null)
			downloadListener.onResult(result);
		else
			downloadListener.onError(uri, error);
	}
}

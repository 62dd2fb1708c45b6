package com.fenvevio.sholawatnissasabyan;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a file, by its path, or of a remote audio file, by its URL. */
public class FileMetadataTask extends MetadataTask<String>
{
	public FileMetadataTask(Listener listener)
	{
		super(listener);
	}

	public FileMetadataTask(OnFileMetadataReadyListener listener)
	{
		super(listener);
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (URLUtil.isNetworkUrl(uri))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// Missing, unreadable or no decoder for it: nothing read.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}
}

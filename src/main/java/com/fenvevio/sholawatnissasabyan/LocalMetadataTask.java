/*
 * Reads a bundled asset's tags on a worker thread: doInBackground hands the descriptor to a
 * MediaMetadataRetriever, MetadataTask.readTags builds the result, and onPostExecute passes it to
 * the listener given to the constructor.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, opened with AssetManager.openFd; closes it afterwards. */
public class LocalMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	public LocalMetadataTask(Listener listener)
	{
		super(listener);
	}

	public LocalMetadataTask(OnFileMetadataReadyListener listener)
	{
		super(listener);
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The descriptor may span a larger file, so only the asset's byte range from its start
			// offset is read.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// No decoder for it: nothing read.
			return null;
		}
		finally
		{
			release(retriever);
			// The descriptor is closed whether reading worked or failed, so callers must not use
			// it after executing this task.
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

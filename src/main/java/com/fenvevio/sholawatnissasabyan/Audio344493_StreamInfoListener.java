/*
 * Forwards a stream-metadata download result for one audio item to the activity's showTrackInfo.
 * The activity and the item are fixed at construction.
 */
package com.fenvevio.sholawatnissasabyan;

final class Audio344493_StreamInfoListener
	implements StreamMetadataTask.DownloadListener
{

	@Override
	public final void onResult(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only ERROR_STATUS and ERROR_PAGE store the uri; other errors are ignored.
		if (code == StreamMetadataTask.ERROR_STATUS || code == StreamMetadataTask.ERROR_PAGE)
		{
			activity.lastBadStreamUri = uri;
		}
	}

	Audio344493_StreamInfoListener(Audio344493 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344493 activity;
	final AudioItem item;
}

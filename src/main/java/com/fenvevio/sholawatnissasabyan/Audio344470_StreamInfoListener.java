package com.fenvevio.sholawatnissasabyan;

final class Audio344470_StreamInfoListener implements StreamMetadataTask.DownloadListener
{
	final Audio344470 activity;
	final AudioItem item;

	Audio344470_StreamInfoListener(Audio344470 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		// The item is passed along so the result is shown against the track that was requested.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int err)
	{
		/* Keep the stream's uri for ERROR_STATUS and ERROR_PAGE */
		switch(err)
		{
			// Any other code leaves lastBadStreamUri unchanged.
			case StreamMetadataTask.ERROR_STATUS:
			case StreamMetadataTask.ERROR_PAGE:
				activity.lastBadStreamUri = uri;
				break;
		}
	}

}

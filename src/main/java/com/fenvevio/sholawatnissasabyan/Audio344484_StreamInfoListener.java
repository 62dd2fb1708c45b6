package com.fenvevio.sholawatnissasabyan;

final class Audio344484_StreamInfoListener
	implements StreamMetadataTask.DownloadListener
{

	@Override
	public final void onResult(DownloadResult result)
	{
		// Uses the item captured at construction, not whatever item is current when the result
		// arrives.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the text; other errors are ignored.
		if (code == StreamMetadataTask.ERROR_STATUS || code == StreamMetadataTask.ERROR_PAGE)
		{
			activity.lastBadHtml = html;
		}
	}

	Audio344484_StreamInfoListener(Audio344484 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344484 activity;
	final AudioItem item;
}

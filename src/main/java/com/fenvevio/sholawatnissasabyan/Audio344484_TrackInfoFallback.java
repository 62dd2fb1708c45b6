package com.fenvevio.sholawatnissasabyan;

final class Audio344484_TrackInfoFallback
	implements Runnable
{

	/**
	 * Fallback without track details: only title and description come from the item, and the rest
	 * are cleared.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio344484.resetTrackInfoState(this$0);
		Audio344484.refreshTrackInfoMenu(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio344484.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio344484_TrackInfoFallback(Audio344484 audio344484, AudioItem audioitem)
	{
		this$0 = audio344484;
		item = audioitem;
	}

	final Audio344484 this$0;
	final AudioItem item;
}

package com.fenvevio.sholawatnissasabyan;

final class Audio344493_TrackInfoFallback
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
		Audio344493.resetTrackInfoState(this$0);
		Audio344493.refreshTrackInfoMenu(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio344493.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio344493_TrackInfoFallback(Audio344493 audio344493, AudioItem audioitem)
	{
		this$0 = audio344493;
		item = audioitem;
	}

	final Audio344493 this$0;
	final AudioItem item;
}

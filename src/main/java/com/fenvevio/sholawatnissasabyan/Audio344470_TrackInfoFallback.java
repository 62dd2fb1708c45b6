package com.fenvevio.sholawatnissasabyan;

final class Audio344470_TrackInfoFallback implements Runnable
{
	final Audio344470 activity;
	final AudioItem item;
	
	Audio344470_TrackInfoFallback(Audio344470 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}		
	
	
	@Override
	public final void run()
	{
		/* Dismiss the progress */
		activity.removeDialog(Audio344470.DIALOG_GETTING_TRACK_INFO);
	
		
		/* Reset our track info state */
		Audio344470.resetTrackInfoState(activity);
		
		
		/* The only info we definitely have is the title from the current stream and the description */
		Audio344470.refreshTrackInfoMenu(activity);
		// refreshTrackInfoMenu has already run at this point, so the fields are filled after it, which
		// is the reverse of the details callback.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio344470.updateTrackInfoViews(activity);
	
		
		// Set before showDialog(DIALOG_TRACK_INFO), matching the details callback.
		activity.showingTrackInfo = true;
		
		
		/* And show the dialog */
		activity.showDialog(Audio344470.DIALOG_TRACK_INFO);
	}	
}

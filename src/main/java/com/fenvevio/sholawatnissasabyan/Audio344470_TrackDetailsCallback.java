package com.fenvevio.sholawatnissasabyan;

final class Audio344470_TrackDetailsCallback implements TrackDetailsCallback
{
	final Audio344470 activity;
	final AudioItem item;
	
	Audio344470_TrackDetailsCallback(Audio344470 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		/* Dismiss the progress */
		activity.removeDialog(Audio344470.DIALOG_GETTING_TRACK_INFO);
		
		
		/* Reset our track info state */
		Audio344470.resetTrackInfoState(activity);
		
		/* The only info we definitely have is the title from the current stream */
		activity.trackInfoTitle = item.title;
		
		
		/* If we got details then set them in member fields */
		if (details != null)
		{
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}
		else
		{
			// Empty strings rather than nulls, so the views show blanks when no details came back.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		
		// Views are refreshed only after every field is set, and before the dialog is shown.
		Audio344470.updateTrackInfoViews(activity);
	
		
		activity.showingTrackInfo = true;
		
		// Here refreshTrackInfoMenu runs after the fields and views are filled, which is the reverse
		// of the fallback runnable.
		Audio344470.refreshTrackInfoMenu(activity);
		
		
		/* And show the dialog */
		activity.showDialog(Audio344470.DIALOG_TRACK_INFO);		
	}
}

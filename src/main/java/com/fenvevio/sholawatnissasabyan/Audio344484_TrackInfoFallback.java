/*
 * Fills Audio344484's track-info fields when no track details are available, then shows the
 * track-info dialog in place of the details callback.
 */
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
		activity.removeDialog(Audio344484.GETTING_TRACK_INFO_DIALOG);
		Audio344484.resetTrackInfoState(activity);
		// Here the menu is refreshed before the fields are filled and before showingTrackInfo
		// becomes true, while the details callback refreshes it after both.
		Audio344484.refreshTrackInfoMenu(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio344484.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio344484.TRACK_INFO_DIALOG);
	}

	Audio344484_TrackInfoFallback(Audio344484 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344484 activity;
	final AudioItem item;
}

/*
 * Fills Audio344493's track-info fields when no track details are available, then shows the
 * track-info dialog in place of the details callback.
 */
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
		activity.removeDialog(Audio344493.GETTING_TRACK_INFO_DIALOG);
		Audio344493.resetTrackInfoState(activity);
		// Here the menu is refreshed before the fields are filled and before showingTrackInfo
		// becomes true, while the details callback refreshes it after both.
		Audio344493.refreshTrackInfoMenu(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio344493.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio344493.TRACK_INFO_DIALOG);
	}

	Audio344493_TrackInfoFallback(Audio344493 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344493 activity;
	final AudioItem item;
}

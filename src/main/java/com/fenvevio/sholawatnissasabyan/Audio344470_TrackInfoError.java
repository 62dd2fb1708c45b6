/*
 * Runnable that closes the getting-track-info progress dialog on the activity, then tells the user
 * with a long toast that track info could not be fetched.
 */
package com.fenvevio.sholawatnissasabyan;

import android.widget.Toast;

final class Audio344470_TrackInfoError implements Runnable
{
	final Audio344470 activity;
	
	Audio344470_TrackInfoError(Audio344470 activity)
	{
		this.activity = activity;
	}
	
	
	/* Let the user know about the error */
	@Override
	public final void run()
	{
		// removeDialog discards the dialog instance, so the next showDialog for this id builds it
		// again.
		activity.removeDialog(Audio344470.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

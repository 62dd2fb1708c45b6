package com.fenvevio.sholawatnissasabyan;

import android.widget.Toast;

final class Audio344484_TrackInfoError
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(Audio344484.GETTING_TRACK_INFO_DIALOG);
		// The progress dialog is removed before the toast is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio344484_TrackInfoError(Audio344484 activity)
	{
		this.activity = activity;
	}

	final Audio344484 activity;
}

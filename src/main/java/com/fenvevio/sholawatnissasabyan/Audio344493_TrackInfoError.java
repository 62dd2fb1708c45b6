package com.fenvevio.sholawatnissasabyan;

import android.widget.Toast;

final class Audio344493_TrackInfoError
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(Audio344493.GETTING_TRACK_INFO_DIALOG);
		// The progress dialog is removed before the toast is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio344493_TrackInfoError(Audio344493 activity)
	{
		this.activity = activity;
	}

	final Audio344493 activity;
}

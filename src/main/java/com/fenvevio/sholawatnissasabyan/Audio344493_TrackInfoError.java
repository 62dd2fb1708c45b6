package com.fenvevio.sholawatnissasabyan;

import android.widget.Toast;

final class Audio344493_TrackInfoError
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio344493_TrackInfoError(Audio344493 activity)
	{
		this.activity = activity;
	}

	final Audio344493 activity;
}

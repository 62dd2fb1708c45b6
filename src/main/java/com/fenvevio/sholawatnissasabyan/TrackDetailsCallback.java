package com.fenvevio.sholawatnissasabyan;

/** Told a track's details; null when there are none. */
public interface TrackDetailsCallback
{
	void onTrackDetails(TrackDetails details);
}

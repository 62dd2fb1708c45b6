package com.fenvevio.sholawatnissasabyan;

/** A track's artist, album and year, as the track info dialog shows them. */
public class TrackDetails
{
	public String artist;
	public String album;
	public String year;
}

package com.fenvevio.sholawatnissasabyan;

/** A track's album, artist and year tags; each null when the track has none. */
public class FileMetaData
{
	public String album;
	public String artist;
	public String year;
}

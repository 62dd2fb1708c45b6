package com.fenvevio.sholawatnissasabyan;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it. */
public class TextureLimits
{
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;
}

package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * How podcast tracks are played: streamed, or downloaded first.
 */
public class PodcastPreferences
{
	public enum PlayerType { STREAM, DOWNLOAD }

	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}

/*
 * Reads the player type from the default preferences, giving STREAM when none is stored; an
 * unknown stored name makes valueOf throw.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's podcast settings.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}

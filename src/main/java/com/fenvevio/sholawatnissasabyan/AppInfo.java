package com.fenvevio.sholawatnissasabyan;

import android.content.Context;

/**
 * The app's name, as the screens put it in what they share.
 */
public class AppInfo
{
	/** The resource of the app's name. */
	public static int getThemeIndex(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameRes)
	{
		return nameRes > 0 ? context.getString(nameRes) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the toolbar theme that the music controls follow.
 */
public class ThemeUtils
{
	/** The resource id that a theme attribute names, or 0 when the theme doesn't set it. */
	public static int getThemeAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The toolbar's background colour under the given theme overlay. */
	public static int getToolbarColor(Context context, int themeResId)
	{
		return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/** A colour that reads on the given background: white on a dark one, black on a light one. */
	public static int getControlColor(int backgroundColor)
	{
		double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
				+ 0.114 * Color.blue(backgroundColor)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}

	/** The control colour dimmed halfway towards the background, for controls that are off. */
	public static int getSecondaryColor(int backgroundColor, int controlColor)
	{
		return Color.rgb((Color.red(backgroundColor) + Color.red(controlColor)) / 2,
				(Color.green(backgroundColor) + Color.green(controlColor)) / 2,
				(Color.blue(backgroundColor) + Color.blue(controlColor)) / 2);
	}

	/** The colour that a theme attribute holds. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}
}

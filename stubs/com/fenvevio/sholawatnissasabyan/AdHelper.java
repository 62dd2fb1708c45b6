package com.fenvevio.sholawatnissasabyan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ads are loaded, and the banner layout is
 * left empty and hidden.
 */
public class AdHelper
{
	public static void loadBanner(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void resume()
	{
	}
}

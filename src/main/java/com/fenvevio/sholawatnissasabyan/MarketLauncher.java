package com.fenvevio.sholawatnissasabyan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Opens store links; which store is a setting in market.properties (Google Play by default).
 */
public class MarketLauncher
{
	private static final Properties settings = new Properties();

	static
	{
		try (InputStream in = MarketLauncher.class.getResourceAsStream("market.properties"))
		{
			if (in != null)
				settings.load(in);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public static boolean isAmazonStore()
	{
		return "amazon".equals(settings.getProperty("store"));
	}

	public static boolean isAffiliateStore()
	{
		return "affiliate".equals(settings.getProperty("store"));
	}

	/** The package name in a link such as "details?id=com.example.app&amp;hl=en", else "". */
	public static String extractPackageName(String link)
	{
		int start = link.indexOf("id=");
		if (start < 0)
			return "";
		start += 3;
		int end = link.indexOf('&', start);
		return end < 0 ? link.substring(start) : link.substring(start, end);
	}

	public static String getAffiliateLink(Context context, String link)
	{
		return settings.getProperty("affiliate_link", "");
	}

	/** Opens the market link, else the web link, else tells the user it can't. */
	public static void openMarketLink(Context context, String marketLink, String webLink)
	{
		if (!view(context, marketLink) && !view(context, webLink))
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}

	private static boolean view(Context context, String link)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}
		catch (ActivityNotFoundException ex)
		{
			return false;
		}
	}
}

/*
 * Opens the store page named by the Market259334_sublink string, choosing the target by store
 * build. Amazon gets app and web links built from the package name, affiliate builds get an
 * affiliate link, and any other build gets Google Play links.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.widget.Toast;

public class Market259334 {

	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market259334_sublink);
		if (MarketLauncher.isAmazonStore()) {
			/* Amazon Appstore */
			String packageName = MarketLauncher.extractPackageName(link);
			// An empty package name shows a toast instead of opening anything.
			if (packageName.length() > 0) {
				String amazonMarketLink = "amzn://apps/"+packageName;
				String amazonWebLink = "http://www.amazon.com/gp/mas/dl/"+packageName;
				MarketLauncher.openMarketLink(context, amazonMarketLink, amazonWebLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLauncher.isAffiliateStore()) {
			/* Open the affiliate link only if one is available */
			String linkAffiliate = MarketLauncher.getAffiliateLink(context, link);
			// Unlike the Amazon branch, a null or empty affiliate link does nothing and shows no
			// message.
			if (linkAffiliate != null && !linkAffiliate.equals("")) {
				MarketLauncher.openMarketLink(context, linkAffiliate, linkAffiliate);
			} 
		} else {
			/* Default: Google Play Store */
			String marketLink = "market://" + link;
			String webLink;
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webLink = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				webLink = "https://play.google.com/store/apps/" + link;
			} else {
				webLink = "http://play.google.com/store/" + link;
			}
			MarketLauncher.openMarketLink(context, marketLink, webLink);
		}
	}
}

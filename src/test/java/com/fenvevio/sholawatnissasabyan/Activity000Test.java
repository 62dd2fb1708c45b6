/*
 * Robolectric tests of the launcher screen. They check its list entries and the screens they open,
 * and the store entry with its fallback to a web link. They also check Up navigation, header image
 * sizing and the Glide decode format. JUnit creates a new instance for each test, so each test
 * gets its own launcher, already created, started and resumed. tap() drives the list through its
 * adapter and reads back the intent the launcher started.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test
{
	private final ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
	private final Activity000 launcher = controller.get();

	/**
	 * Builds the row's view from the adapter and clicks it with the position as both position and
	 * id. It returns the next started intent, or null when none was started.
	 */
	private Intent tap(int position)
	{
		ListView list = (ListView) launcher.findViewById(R.id.activity_000_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void listsTheFiveEntriesAndOpensEachScreen()
	{
		ListView list = (ListView) launcher.findViewById(R.id.activity_000_list);
		// Four screen entries and the store entry, which sits last at position 4.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(launcher.getString(R.string.Audio344470_activity_title), list.getAdapter().getItem(0));
		assertEquals(launcher.getString(R.string.Market259334_activity_title), list.getAdapter().getItem(4));

		// Positions 0 to 3 must open these screens in this order.
		String[] screens = {"Audio344470", "Audio344484", "Audio344493", "Audio344503"};
		for (int i = 0; i < screens.length; i++)
			assertEquals("com.fenvevio.sholawatnissasabyan." + screens[i], tap(i).getComponent().getClassName());
	}

	@Test
	public void upFromAScreenGoesBackToTheLauncher()
	{
		Audio344484 screen = new ScreenTestSupport().open(Audio344484.class).get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// Choosing the home item must finish the screen rather than start another one.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void storeEntryOpensTheMarketLink()
	{
		Intent market = tap(4);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.fenvevio.sholawatnissasabyan"), market.getData());
	}

	@Test
	public void storeEntryFallsBackToTheWebLink()
	{
		// With activity checking on, only intents that resolve can start. Only the web link is
		// registered, so the market link fails and the launcher must fall back.
		shadowOf(launcher.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.fenvevio.sholawatnissasabyan"));
		shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());

		Intent opened = tap(4);
		assertEquals(web.getData(), opened.getData());
		// Only the web intent was started; the failed market attempt recorded nothing.
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void extractsThePackageNameOfAStoreLink()
	{
		// The package name comes from the id parameter, and a link without one gives "".
		assertEquals("com.a.b", MarketLauncher.extractPackageName("details?id=com.a.b&hl=en"));
		assertEquals("", MarketLauncher.extractPackageName("developer?name=x"));
		assertFalse(MarketLauncher.isAmazonStore());
	}

	@Test
	public void headerImageIsLimitedByItsAncestor()
	{
		View root = launcher.findViewById(R.id.activity_000_root);
		View header = launcher.findViewById(R.id.header_image);
		// Measures the root twice at 480 x 800, asking the header to lay out again between the
		// passes, and checks the sizes from the second pass.
		for (int pass = 0; pass < 2; pass++, header.requestLayout())
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));

		// A quarter of the root's 800 px caps the 2:1 image at 400 x 200.
		assertEquals(200, header.getMeasuredHeight());
		// The width follows the 2:1 ratio from the capped height: 200 x 2 = 400.
		assertEquals(400, header.getMeasuredWidth());

		// An id that no ancestor has walks up to the window and sets no limit
		View unlimited = new AspectRatioImageView(launcher, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.parentId, "@id/activity_000_list").addAttribute(R.attr.heightRatio, "0.25").build());
		((ViewGroup) root).addView(unlimited, new ViewGroup.LayoutParams(100, 300));
		// Measuring from the decor view lets the search for the ancestor id climb all the way to
		// the window.
		launcher.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// With no limit, the view keeps the 300 px height its layout params give it.
		assertEquals(300, unlimited.getMeasuredHeight());
	}

	@Test
	public void glideDecodesInArgb8888() throws Exception
	{
		// Reads the private decodeFormat field of the Glide singleton through reflection.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(launcher)));
	}
}

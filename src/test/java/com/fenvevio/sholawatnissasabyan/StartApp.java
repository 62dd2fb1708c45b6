/*
 * Runs the app's launcher activity under Robolectric and prints its title and visible text. start
 * finds the launcher activity through the package manager, drives it to a shown state, then hands
 * the window's root view to print, which walks the view tree depth first.
 */
package com.fenvevio.sholawatnissasabyan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the launcher activity that the manifest names, with
 * Robolectric as the device, and prints the text that its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Only the first match is used; if no activity matches, get(0) throws.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

		// setup() takes the activity through create, start and resume, so the layout is inflated
		// before printing.
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view)
	{
		// Returning here also skips every child of a hidden or gone view.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Text views with empty text print nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

package com.fenvevio.sholawatnissasabyan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: sets the content through the setContentView() hook, shows Up when the
 * screen's parent lists it, and gives the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected boolean isParentReachable() { return false; }

	protected boolean isDetailActivity() { return false; }

	protected boolean isToolbarEnabled() { return true; }

	protected boolean getHandleCustomWindowColor() { return false; }

	public String[] getParentClassNamesArray() { return new String[0]; }

	/* Analytics are not rebuilt: the names are computed and dropped. */
	protected String getActivityTypeForAnalytics() { return ""; }

	protected String getActivityTitleForAnalytics() { return ""; }

	/** Sets the screen's content view. */
	protected abstract void setContentView();

	/** Called once the screen's views exist, with -1 for "take the toolbar theme's colours". */
	protected void onToolbarSwatchReady(int swatchColor, int fontColor) { }

	public void onDelayedAdLoad() { }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

		getActivityTypeForAnalytics();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
			onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/** The screens' menus end here; the menu is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		/* Up goes back to the parent that opened this screen */
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen's class is one of its parent's entries. */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String style)
		{
			return activity instanceof AndromoActivity
					&& Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}

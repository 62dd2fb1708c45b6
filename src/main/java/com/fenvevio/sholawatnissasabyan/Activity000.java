/*
 * Shows R.array.activity_000_titles in a list and, on a tap, reads the class name at the same
 * index of R.array.activity_000_classes, so both arrays must keep their entries in the same order.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of R.array.activity_000_classes under their titles and opens
 * the one tapped.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener
{
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.activity_000);

		ListView list = (ListView) findViewById(R.id.activity_000_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		String className = getResources().getStringArray(R.array.activity_000_classes)[position];

		// Market259334 is run through its own runIntent; every other entry is started by class
		// name within this app's package.
		if (Market259334.class.getName().equals(className))
			new Market259334().runIntent(this);
		else
			startActivity(new Intent().setClassName(this, className));
	}
}

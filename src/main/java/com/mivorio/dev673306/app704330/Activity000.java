/*
 * Shows the home list of titles and, on a tap, acts on the entry string at the same position. Two
 * fixed entry names run their own runIntent. Every other entry is started as an activity class
 * inside this app's package.
 */
package com.mivorio.dev673306.app704330;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen: lists the app's entries (R.array.activity_000_titles) and opens the screen, or runs
 * the action, named at the same position of R.array.activity_000_entries.
 */
public class Activity000 extends ActionBarListActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String entry = getResources().getStringArray(R.array.activity_000_entries)[position];
		if (entry.equals("Email25299")) {
			new Email25299().runIntent(this);
		} else if (entry.equals("Market160932")) {
			new Market160932().runIntent(this);
		} else {
			// Titles and entries must stay index-aligned. An entry here must be a bare class name,
			// because it is prefixed with getPackageName() and "."; for example, an entry
			// "Audio224959" opens that class in this package.
			startActivity(new Intent().setClassName(this, getPackageName() + "." + entry));
		}
	}
}

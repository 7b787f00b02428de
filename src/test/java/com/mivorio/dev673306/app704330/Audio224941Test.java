package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio224941Test {

	private ServiceHarness services;

	@Before
	public void bindTheServices() {
		services = new ServiceHarness();
	}

	static ActivityController<Audio224941> openFromHome(ServiceHarness services) throws Exception {
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView entries = home.findViewById(R.id.list);
		entries.performItemClick(null, 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<Audio224941> controller = Robolectric.buildActivity(Audio224941.class, intent).setup();
		services.run();
		return controller;
	}

	static List<String> rowTitles(android.app.Activity screen) {
		ViewGroup recycler = screen.findViewById(R.id.recycler);
		ListView list = (ListView) recycler.getChildAt(0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void listsTheTracks() throws Exception {
		Audio224941 screen = openFromHome(services).get();
		assertEquals(List.of("Tone A", "Tone B", "Tone C"), rowTitles(screen));
	}
}

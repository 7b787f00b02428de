/*
 * Opens the launcher screen, Activity000, taps list entries by their visible title and checks the
 * intents they start. The store entry's link depends on the manufacturer set through ShadowBuild
 * and on which activities can resolve it. withSublink swaps one string resource, as seen through
 * the application context, to test a store sublink.
 */
package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	private Activity000 open() {
		// setup() takes the activity through create, start and resume, so the list is filled
		// before a test taps it.
		return Robolectric.buildActivity(Activity000.class).setup().get();
	}

	private Intent tap(Activity000 home, String title) {
		ListView list = home.findViewById(R.id.list);
		// Looks for an item equal to the title and clicks it with a null view, using the position
		// as id; it returns the next started activity, or null if the click started none.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return shadowOf(home).getNextStartedActivity();
			}
		}
		throw new AssertionError("no entry " + title);
	}

	@Test
	public void emailEntrySendsTheMessage() {
		Activity000 home = open();
		Intent intent = tap(home, home.getString(R.string.Email25299_title));
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:" + home.getString(R.string.Email25299_address), intent.getDataString());
		assertEquals(home.getString(R.string.Email25299_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.Email25299_text), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeEntryOpensTheMarketOrFallsBackToTheWeb() {
		Activity000 home = open();
		Intent intent = tap(home, home.getString(R.string.Market160932_title));
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev673306.app704330", intent.getDataString());

		Application app = RuntimeEnvironment.getApplication();
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// market link cannot open and only the browser registered for the web page can.
		shadowOf(app).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev673306.app704330");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		assertEquals(web, tap(home, home.getString(R.string.Market160932_title)).getData());
	}

	@Test
	public void otherStoresGetTheirOwnLinks() {
		Activity000 home = open();
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.mivorio.dev673306.app704330",
				tap(home, home.getString(R.string.Market160932_title)).getDataString());

		// With the store sublink replaced on this manufacturer, no activity is started and the
		// unable-to-open toast is shown.
		new Market160932().runIntent(withSublink(home, "collection/topselling"));
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		ShadowBuild.setManufacturer("HUAWEI");
		assertEquals("appmarket://details?id=com.mivorio.dev673306.app704330",
				tap(home, home.getString(R.string.Market160932_title)).getDataString());
		// On HUAWEI the same sublink also starts no activity.
		new Market160932().runIntent(withSublink(home, "collection/topselling"));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** The activity, with its application's store link replaced. */
	private static Context withSublink(Context activity, String sublink) {
		Resources base = activity.getResources();
		Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market160932_sublink ? sublink : super.getString(id);
			}
		};
		Context application = new ContextWrapper(activity.getApplicationContext()) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		return new ContextWrapper(activity) {
			@Override
			public Context getApplicationContext() {
				return application;
			}
		};
	}
}

package com.mivorio.dev673306.app704330;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the no-argument hook, titles the action bar,
 * hands its colours to the screen and navigates Up to the first parent class the screen names.
 */
public abstract class MivorioActivity extends Activity {

	/**
	 * Tells whether a screen's parent can be reached under the named style: the Up arrow is a
	 * part of the "material" action bar.
	 */
	static class ParentChecker {
		boolean isReachable(Activity activity, String style) {
			// The activity must be a MivorioActivity, or the cast throws. Any other style is never
			// reachable.
			return "material".equals(style) && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate, so the window exists before the layout is set and the
		// action bar is read.
		setContentView();
		ActionBar actionBar = getActionBar();
		// The base isParentReachable returns false, so the Up arrow shows only in screens that
		// override it.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate, so its views exist when the colours
		// arrive.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, android.R.attr.colorPrimary),
				ThemeUtils.resolveColor(this, android.R.attr.textColorPrimaryInverse));
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** The toolbar colours, -1 when the theme has none. */
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
		// The base ignores the inflater and detailMenu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled here only when the parent is reachable. Otherwise the framework's default
		// applies.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			try {
				// Only the first name is used. It must be a fully qualified class name for
				// Class.forName.
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				// CLEAR_TOP brings back a parent already in the task and closes the screens above
				// it, rather than stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				// With an unknown class the item is not consumed and this screen stays open.
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}

package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support LinearLayoutManager: scrolls and reports the rows of the RecyclerView
 * stand-in's list.
 */
public class LinearLayoutManager {

	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		// Throws if unattached; the library keeps the position.
		recyclerView.list.setSelection(position);
	}

	/** The first row shown whole, NO_POSITION when there is none. */
	public int findFirstCompletelyVisibleItemPosition() {
		for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
			View row = recyclerView.list.getChildAt(i);
			if (row.getTop() >= 0 && row.getBottom() <= recyclerView.list.getHeight()) {
				return recyclerView.list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}

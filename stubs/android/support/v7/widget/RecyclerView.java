package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Stand-in for the support RecyclerView: a platform ListView inside lays out, scrolls and recycles
 * the rows that the adapter's view holders make and bind.
 */
public class RecyclerView extends FrameLayout {

	public static final int NO_POSITION = -1;

	/** Makes and binds the rows. */
	public abstract static class Adapter<VH extends ViewHolder> {
		private final DataSetObservable observable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		}

		public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		}

		public final void notifyDataSetChanged() {
			observable.notifyChanged();
		}
	}

	/** A row's view. */
	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	final ListView list;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = new ListView(context);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public Adapter getAdapter() {
		return adapter;
	}

	@SuppressWarnings("unchecked")
	public void setAdapter(final Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.onDetachedFromRecyclerView(this);
		}
		this.adapter = adapter;
		final BaseAdapter rows = new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The view type passed is always 0, whereas RecyclerView passes the adapter's
				// getItemViewType for the row.
				ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag()
						: adapter.onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
				adapter.onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};
		adapter.observable.registerObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				rows.notifyDataSetChanged();
			}
		});
		list.setAdapter(rows);
		adapter.onAttachedToRecyclerView(this);
	}

	/** The list keeps its size whatever the rows hold. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	/**
	 * Unlike RecyclerView, which tells the adapter only when it is replaced, this stub also calls
	 * onDetachedFromRecyclerView when the view leaves its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (adapter != null) {
			adapter.onDetachedFromRecyclerView(this);
		}
		super.onDetachedFromWindow();
	}
}

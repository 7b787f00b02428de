/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and offers a listener that hides the panel once an animation ends. A nested parcelable state
 * type carries a single visibility int.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	/**
	 * The typed array is recycled right after reading, as Android requires. The fade animation is
	 * loaded once per instance from resources.
	 */
	public SlidingPanel(Context context, AttributeSet aSet) {
		super(context, aSet);
		TypedArray a = context.obtainStyledAttributes(aSet, R.styleable.SlidingPanel,
				0, 0);
		// 300 ms is used when the attribute is absent.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context,
				R.anim.fade);
	}

	/**
	 * Saved view state holding a single int value.
	 */
	static class SavedState extends BaseSavedState {

		int visibility;

		/**
		 * Fields are read back in the same order writeToParcel writes them: superclass state
		 * first, then visibility.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * When set on an animation, this makes the view GONE only after the animation finishes. GONE
	 * takes no layout space, so the panel vanishes after the effect plays out rather than before.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {

			SlidingPanel.this.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	};

}

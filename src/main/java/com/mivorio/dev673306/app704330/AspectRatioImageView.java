/*
 * Scales an ImageView to its drawable's proportions. The constructor reads an adjust mode, an
 * optional ancestor id and two ratios from XML attributes. onMeasure takes the offered space minus
 * padding and may shrink it to a fraction of that ancestor's size. It then derives one or both
 * sides from the drawable's intrinsic size and passes exact specs to ImageView.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1, the default, means no ancestor caps the size.
	 */
	private final int parentViewId;
	private final double widthRatio;
	/**
	 * Default 1.0; when both ratios are 1.0 the ancestor cap is skipped entirely.
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray defaults = context.obtainStyledAttributes(
			attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 adjusts the height to the width, bit 2 the width to the height.
		int mode = defaults.getInt(R.styleable.AspectRatioImageView_adjustMode,0);

		adjustWidth = (mode & 1) == 1;
		adjustHeight = (mode & 2) == 2;
		parentViewId = defaults.getResourceId(R.styleable.AspectRatioImageView_limitParent, -1);
		widthRatio = defaults.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = defaults.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		defaults.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Padding-free space; the branches below size the image in it and add padding back.
		double rWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double rHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		double nsfWidth = rWidth;
		double nsfHeight = rHeight;

		// Limit the available size to a fraction of the given ancestor's size.
		if(parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// The root's parent is not a View, so the walk ends there when no ancestor matches.
			while(parent instanceof View) {
				View v = (View) parent;
				if(v.getId() == parentViewId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if(params != null) {
						// A positive layout size is fixed; MATCH_PARENT, WRAP_CONTENT and 0 fall
						// back to the ancestor's measured size, which may be from an earlier pass.
						if(params.width > 0) {
							nsfWidth = (double) (params.width * widthRatio) - hPadding;
						} else {
							nsfWidth = (double) (v.getMeasuredWidth() * widthRatio) - hPadding;
						}
						if(params.height > 0) {
							nsfHeight = (double) (params.height * heightRatio) - vPadding;
						} else {
							nsfHeight = (double) (v.getMeasuredHeight() * heightRatio) - vPadding;
						}

						// The cap only shrinks. E.g. offered width 600, ancestor 800 wide,
						// widthRatio 0.5, no padding: nsfWidth 400, so rWidth becomes 400.
						if((nsfHeight > 0) && (rHeight > nsfHeight)) {
							rHeight = nsfHeight;
						}
						if((nsfWidth > 0) && (rWidth > nsfWidth)) {
							rWidth = nsfWidth;
						}
					}
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable mDrawable = getDrawable();

		if( mDrawable != null ) {
			if(adjustWidth && adjustHeight) {
				double nWidth = mDrawable.getIntrinsicWidth();
				double nHeight = mDrawable.getIntrinsicHeight();

				if(nWidth > 0.0 && nHeight > 0.0) {
					// The smaller scale keeps both sides inside the space. E.g. space 300x400,
					// drawable 200x100: scales 1.5 and 4, so 300x150 plus padding.
					double scaleFactor = Math.min(Math.abs(rWidth / nWidth), Math.abs(rHeight / nHeight));

					// Compute the scaled size and add back in the padding.
					int w = ((int) ((nWidth * scaleFactor)+0.5) + hPadding);
					int h = ((int) (nHeight * scaleFactor+0.5) + vPadding);

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so the offered specs are used
					// unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustWidth) {
				double nHeight = mDrawable.getIntrinsicHeight();
				double nWidth = mDrawable.getIntrinsicWidth();

				if(nWidth > 0.0) {
					// Height is width times the drawable's height/width, rounded by adding 0.5
					// before truncation. E.g. rWidth 300 and a 200x100 drawable give 150 plus
					// vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) ((rWidth * nHeight) / nWidth + 0.5) + vPadding), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustHeight) {
				double nHeight = mDrawable.getIntrinsicHeight();
				double nWidth = mDrawable.getIntrinsicWidth();

				if(nHeight > 0.0) {
					// Mirrors the branch above with width derived from height.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((rHeight * nWidth) / nHeight + 0.5) + hPadding), MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

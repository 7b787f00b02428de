/*
 * Keeps a tint color list and a blend mode and applies them as the image's color filter, using the
 * color for the current drawable state. The constructors read the tint from styled attributes, and
 * setTint replaces both values. drawableStateChanged reapplies the filter when the list varies by
 * state.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * An ImageView tinted with a ColorStateList and a blend mode. The tint can be
 * set through the view's attributes or in code.
 */
public class TintableImageView extends ImageView {

  private ColorStateList tintList = null;
  /**
   * SRC_IN is the mode used when the tint comes only from attributes, since loadStyle never
   * changes it.
   */
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadStyle(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadStyle(context, attrs, defStyle);
  }

  /**
   * A null context skips attribute loading, and a missing resource is swallowed, which can leave
   * the tint unset. A resource id is tried first so that color-list resources resolve through
   * AppCompatResources; failing that, the attribute is read as a direct color list.
   */
  private void loadStyle(Context context, AttributeSet attrs, int defStyle) {
    try {
      if (null != context) {
        
        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs,
            R.styleable.TintableImageView, defStyle, 0);

        int tintResId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
        if (tintResId != 0) {
          tintList = AppCompatResources.getColorStateList(context, tintResId);
        } else {
          tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
        }
        ta.recycle();
        applyTint();
      }
    } catch (Resources.NotFoundException e) {
      // Intentionally do nothing.
    }
  }

  /**
   * A null list clears the filter, though the mode is still stored. getColorForState returns 0
   * when no state matches and the list has no default.
   */
  public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
    this.tintList = tintList;
    this.tintMode = tintMode;
    if (tintList != null) {
      super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  private void applyTint() {
    if (tintList != null) {
      setColorFilter(tintList.getColorForState(getDrawableState(), 0),
          tintMode);
    }
  }

  /**
   * Only stateful lists need reapplying. For example, a list with a pressed color switches the
   * filter when the view is pressed and back when it is released.
   */
  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }
}

package com.quarinia.reign.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.quarinia.reign.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This widget is like a RelativeLayout, except that it records its children's positions on the
 * first layout and puts the children back in the same place on every later layout.
 */

@RemoteViews.RemoteView
public class FrozenRelativeLayout extends RelativeLayout {
  /** Deep freeze? */
  private boolean deep = false;

  /** position record*/
  private Map<View, Rect> positions;

  /**
   * This constructor reads no attributes, so deep stays false.
   */
  public FrozenRelativeLayout(Context context) {
    super(context);
    start(context);
  }

  public FrozenRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    start(context);
    readAttrs(context, attrs);
  }

  public FrozenRelativeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void start(Context context) {
    resetPositions();
    deep = false;
  }

  /** clear positions*/
  public void resetPositions() {
    // This does not request a layout itself. The next onLayout then runs a full RelativeLayout
    // pass and records positions again.
    positions = null;
  }

  /**
   * Read XML attrs
   *
   * @param context - Context {@link Context}
   * @param attrs - AttributeSet {@link AttributeSet}
   */

  private void readAttrs(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs,
          R.styleable.FrozenRelativeLayout);
      // Index 0 is the first entry of R.styleable.FrozenRelativeLayout. An unset attribute keeps
      // deep false.
      deep = typedArray.getBoolean(0, deep);
      typedArray.recycle();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Only the first layout, or the first after resetPositions, measures through RelativeLayout.
    // After that, stored rects are replayed, so size changes and newly added children are not laid
    // out.
    if (positions == null) {
      super.onLayout(changed, l, t, r, b);
      freeze();
    } else {
      restore();
    }
  }

  /** Freeze all children's positions. */
  protected void freeze() {
    // A new map on every freeze, so views removed since the last freeze are dropped.
    positions = new HashMap<>();
    freeze(this, deep);
  }

  /**
   * Freeze the children positions.
   *
   * @param parent
   *          {@link ViewGroup} parent of the children
   * @param deep
   *          {@link Boolean} Should children of children be frozen?
   */

  protected void freeze(ViewGroup parent, boolean deep) {
    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View View = parent.getChildAt(i);
      // GONE children are not recorded, so restore never places them, even after they become
      // visible.
      if (View.getVisibility() != GONE) {
        Rect rect = new Rect();
        rect.left = View.getLeft();
        rect.right = View.getRight();
        rect.top = View.getTop();
        rect.bottom = View.getBottom();
        // Views are the keys. Coordinates are relative to each view's own parent, which is what
        // View.layout expects in restore.
        positions.put(View, rect);

        // With deep set, nested children are recorded too. Restore lays them out directly in
        // HashMap order, not parent first.
        if (deep && View instanceof ViewGroup) {
          freeze((ViewGroup) View, deep);
        }
      }
    }
  }

  /** restore the positions */
  protected void restore() {
    // onLayout calls this only after a freeze, so positions is non-null here.
    for (Map.Entry<View, Rect> entry : positions.entrySet()) {
      View View = entry.getKey();
      Rect rect = entry.getValue();
      View.layout(rect.left, rect.top, rect.right, rect.bottom);
    }
  }

}

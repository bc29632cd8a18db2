/*
 * Draws four time-scale labels in equal quarter-width columns and lets one be chosen by a tap or
 * by setSelection. A size change sets the text size to a third of the content height and computes
 * a vertically centered baseline; onDraw then colors each label by its selection state. Choosing
 * an index stores the previous one, animates animPercent from 0 to 1 so the new label darkens to
 * black while the old one fades to gray, and reports the matching TimeScale. Label order, the
 * INDEX constants and the enum order line up by position.
 */
package com.quarinia.reign.activity.dashboard.fragment.activitydetail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;

public class TimeScaleSelectorView extends View {

    /**
     * Label positions; they equal the ordinals of DAY to YEAR, which clickItem relies on when it
     * maps an index back through TimeScale.values().
     */
    private static final int INDEX_DAY = 0;
    private static final int INDEX_WEEK = 1;
    private static final int INDEX_MONTH = 2;
    private static final int INDEX_YEAR = 3;

    private static final int ANIM_DURATION = 320;
    private static final Interpolator ANIM_INTERP = AnimConstants.INTERP_DECELERATE;

    public enum TimeScale {
        DAY, WEEK, MONTH, YEAR
    }

    public interface TimeScaleSelectorViewListener {
        void onTimeScaleSelected(TimeScaleSelectorView view, TimeScale scale);
    }

    private float textY = 0;
    /**
     * Labels from a resource array, or fixed English text in the layout editor; drawn in array
     * order.
     */
    private String[] textItems;
    /**
     * -1 means none selected, so every label starts gray.
     */
    private int selectedIndex = -1;
    private int oldSelectedIndex = -1;
    private float animPercent = 1f;
    private RectF canvasBounds = new RectF();
    private Paint textPaint;
    private TimeScaleSelectorViewListener listener;

    public TimeScaleSelectorView(Context context) {
        super(context);
        start(context);
    }

    public TimeScaleSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start(context);
    }

    public TimeScaleSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        start(context);
    }

    /**
     * Shared setup for all three constructors; the thin typeface is loaded only outside the layout
     * editor.
     */
    private void start(Context context) {
        if (isInEditMode()) {
            textItems = new String[]{"DAY", "WEEK", "MONTH", "YEAR"};
        } else {
            textItems = context.getResources().getStringArray(R.array.activity_detail_time_scale);
        }
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        if (!isInEditMode()) {
            setFonts(context);
        }
    }

    private void setFonts(Context context) {
        Typeface font = JaybirdFonts.getFontNormalThin(context);
        textPaint.setTypeface(font);
    }

    public TimeScaleSelectorViewListener getTimeScaleSelectorViewListener() {
        return listener;
    }

    public void setTimeScaleSelectorViewListener(TimeScaleSelectorViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        final float pTop = getPaddingTop();
        final float pBottom = getPaddingBottom();
        final float pLeft = getPaddingLeft();
        final float pRight = getPaddingRight();
        canvasBounds.set(pLeft, pTop, width - pRight, height - pBottom);
        // Text size is a third of the content height.
        textPaint.setTextSize(canvasBounds.height() * (1f / 3f));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float offsetY = -fm.top;
        final float textHeight = fm.bottom - fm.top;
        // vertically center the text
        textY = ((height - textHeight) * 0.5f) + offsetY;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken as offered; unless the height is fixed exactly, it is width times the
        // same ratio as the activity strip, e.g. 1000 gives 130.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = (int) (width * 0.13009198f);
        }
        super.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw text
        float left = canvasBounds.left;
        // Each column is a quarter of the content width, and labels are centered in them: a width
        // of 1000 puts centers at 125, 375, 625 and 875.
        final float leftDelta = canvasBounds.width() * 0.25f;
        for (int index = 0; index < 4; index++) {
            final String text = textItems[index];
            final float x = (left + (0.5f + index) * leftDelta);
            final int color = getTextColor(index);
            // draw
            textPaint.setColor(color);
            canvas.drawText(text, x, textY, textPaint);
        }
    }

    /**
     * The selected label blends from gray to black as animPercent rises and stays black at 1; the
     * previous one blends from black to gray and stays gray at 1; all others are gray.
     */
    private int getTextColor(int itemIndex) {
        int color = 0xff000000;
        if (itemIndex == selectedIndex) {
            if (animPercent != 1f)
                color = AnimConstants.EVAL_ARGB.evaluate(animPercent, 0xffb5b5b5, 0xff000000);
        } else if (itemIndex == oldSelectedIndex) {
            if (animPercent != 1f)
                color = AnimConstants.EVAL_ARGB.evaluate(animPercent, 0xff000000, 0xffb5b5b5);
            else
                color = 0xffb5b5b5;
        } else
            color = 0xffb5b5b5;
        return color;
    }

    /**
     * Maps a down-press inside the content width to a column, e.g. x 600 across 1000 px gives
     * index 2, MONTH. The event is consumed then; other events or a disabled view return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    final float x = event.getX();
                    if (x > canvasBounds.left && x < canvasBounds.right) {
                        final int index = (int) (textItems.length * (x - canvasBounds.left)
                                / canvasBounds.width());
                        clickItem(index);
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Set the selection.
     */
    public void setSelection(TimeScale scale) {
        // Goes through clickItem, so it animates and notifies the listener just like a tap;
        // choosing the scale that is already selected does nothing. The default branch covers
        // YEAR.
        switch (scale) {
            case DAY:
                clickItem(INDEX_DAY);
                break;
            case WEEK:
                clickItem(INDEX_WEEK);
                break;
            case MONTH:
                clickItem(INDEX_MONTH);
                break;
            default:
                clickItem(INDEX_YEAR);
                break;
        }
    }

    /**
     * Select the item at the given index, animate and notify the listener.
     */
    private void clickItem(int index) {
        // Acts only on a change; tapping the selected label again neither deselects nor notifies.
        if (selectedIndex != index) {
            oldSelectedIndex = selectedIndex;
            selectedIndex = index;
            PropertyAnimator
                    .ofFloat(this, "animPercent", 0f, 1f)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(ANIM_INTERP)
                    .start();
            // listener
            if (listener != null) {
                // The index is turned back into a scale by enum ordinal.
                listener.onTimeScaleSelected(this, TimeScale.values()[ index ]);
            }
        }
    }

    /**
     * Named to match the animPercent property given to the animator; each step stores the value
     * and posts a redraw.
     */
    private void setAnimPercent(float value) {
        animPercent = value;
        postInvalidate();
    }
}

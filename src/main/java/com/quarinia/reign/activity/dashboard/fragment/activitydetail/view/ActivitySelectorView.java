/*
 * Draws a horizontal strip of workout-type items, each with a gray and a green icon, an hours
 * value followed by an hour letter, and a slot outline, and turns taps into selection changes. A
 * size change computes the padded content rectangle, the slot width and the icon metrics, clears
 * the scaled-icon caches and renders a static background bitmap. onDraw then copies that
 * background and draws every item into its slot. A tap selects the slot under the finger, and
 * animPercent, animated from 0 to 1, cross-fades the icons and fades edge shading in on the new
 * item and out on the old one.
 */
package com.quarinia.reign.activity.dashboard.fragment.activitydetail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.quarinia.reign.R;
import com.quarinia.reign.data.api.objects.Workout;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;

import java.util.HashMap;
import java.util.Map;

public class ActivitySelectorView extends View {

    /**
     * Length in milliseconds of each animation that drives animPercent from 0 to 1.
     */
    private static final int ANIM_DURATION = 480;
    private static final Interpolator ANIM_INTERP = AnimConstants.INTERP_DECELERATE;

    private static final int COLOR_GRAY = 0xffa5a5a5;
    private static final int COLOR_TEXT_BLACK = 0xff4d4d4d;
    private static final int BG_COLOR_DARK = 0xffeeeeee;
    private static final int BG_COLOR_LIGHT = 0xfff4f4f4;

    /**
     * Callback for selection changes; each call passes this view, so one listener can serve
     * several selectors.
     */
    public interface IActivitySelectorViewListener {
        void selectWorkoutType(ActivitySelectorView activitySelectorView, Workout.Type type);

        void deSelectAll(ActivitySelectorView activitySelectorView);
    }

    /**
     * Hour values drawn under each item, read with the same index as types, so it needs at least
     * one entry per type.
     */
    private float[] hours;
    private Workout.Type[] types;
    private IActivitySelectorViewListener listener;
    private float textX = 0;
    private float textY = 0;
    private float imageTop = 0;
    private int imageWidth = 0;
    private float imageXOffset = 0;
    /**
     * Hour unit suffix from resources, drawn in gray after each number.
     */
    private String hourLetter;
    /**
     * Icons decoded from each type's resGray or resGreen and scaled to an imageWidth square; keyed
     * by type so repeated types share one bitmap; cleared on every size change.
     */
    private Map<Workout.Type, Bitmap> gray;
    private Map<Workout.Type, Bitmap> green;
    /**
     * -1 means nothing is selected; oldSelectedIndex keeps the previous selection so it can fade
     * out while the new one fades in.
     */
    private int selectedIndex = -1;
    private int oldSelectedIndex = -1;
    /**
     * Progress of the current selection animation from 0 to 1; it starts at 1 so nothing is
     * mid-fade before the first tap.
     */
    private float animPercent = 1f;
    private float itemWidth = 0;
    private RectF canvasBounds = new RectF();
    private Bitmap bg;
    private Paint imagePaint;
    private Paint textPaint;

    public ActivitySelectorView(Context context) {
        super(context);
        start(context);
    }

    public ActivitySelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start(context);
    }

    public ActivitySelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        start(context);
    }

    /**
     * Shared setup for all three constructors; the bold typeface is loaded only outside the layout
     * editor. The text paint defaults to STROKE, so item rectangles come out as outlines, and
     * drawBgBitmap switches it to FILL only while it paints.
     */
    private void start(Context context) {
        hourLetter = getResources().getString(R.string.letter_h);
        gray = new HashMap<>();
        green = new HashMap<>();
        imagePaint = new Paint();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.STROKE);
        if (!isInEditMode()) {
            setFonts(context);
        }
    }

    private void setFonts(Context context) {
        Typeface bold = JaybirdFonts.getFontBold(context);
        textPaint.setTypeface(bold);
    }

    public IActivitySelectorViewListener getActivitySelectorViewListener() {
        return listener;
    }

    public void setActivitySelectorViewListener(IActivitySelectorViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        final float pTop = getPaddingTop();
        final float pBottom = getPaddingBottom();
        final float pLeft = getPaddingLeft();
        final float pRight = getPaddingRight();
        // The content rectangle excludes padding; every later size is derived from it or from the
        // full height.
        canvasBounds.set(pLeft, pTop, width - pRight, height - pBottom);
        textPaint.setTextSize(canvasBounds.height() * 0.15f);
        // Items share the padded content width, matching the slots used for taps.
        itemWidth = canvasBounds.width() / types.length;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        final float textHeight = fm.bottom - fm.top;
        // The baseline sits 2% of the height above the bottom, raised by half the text height.
        textY = height - height * 0.02f - textHeight * 0.5f;
        textX = itemWidth * 0.5f;
        // Example: width 1000, height 130, no padding, four types gives text size 19.5, itemWidth
        // 250, imageWidth 71, imageXOffset 89.5 and imageTop 13.
        imageWidth = (int) (height * 0.55f);
        imageXOffset = (itemWidth - imageWidth) * 0.5f;
        imageTop = canvasBounds.height() * 0.1f;
        // scaled bitmaps depend on the size, so drop the cached ones
        gray.clear();
        green.clear();
        drawBgBitmap();
        invalidate();
    }

    /**
     * Width is taken as offered; unless the height is fixed exactly, it follows the width by a
     * fixed ratio, e.g. width 1000 gives height 130.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        else
            height = (int) (width * 0.13009198f);
        super.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The prebuilt background is copied at the content origin, which matches the translate
        // used when it was drawn.
        canvas.drawBitmap(bg, canvasBounds.left, canvasBounds.top, textPaint);
        // draw items
        for (int index = 0; index < types.length; index++) {
            // Slot i starts i slot widths right of the content left edge, the same division
            // onTouchEvent uses to map taps.
            final float x = canvasBounds.left + index * itemWidth;
            drawItem(canvas, x, index);
        }
    }

    private void drawItem(Canvas canvas, float xOffset, int index) {
        // item line
        textPaint.setColor(COLOR_GRAY);
        // With the paint in STROKE style this outlines the slot in gray, forming the dividers
        // between neighbouring items.
        canvas.drawRect(xOffset, canvasBounds.top + 1f, xOffset + itemWidth,
                canvasBounds.bottom, textPaint);
        // gray bitmap
        imagePaint.setAlpha(getGrayImageAlpha(index));
        canvas.drawBitmap(getGrayBitmap(index), imageXOffset + xOffset,
                canvasBounds.top + imageTop, imagePaint);
        // green bitmap
        imagePaint.setAlpha(getGreenImageAlpha(index));
        canvas.drawBitmap(getGreenBitmap(index), imageXOffset + xOffset,
                canvasBounds.top + imageTop, imagePaint);
        // number
        String number = String.format("%.1f", hours[index]);
        textPaint.setColor(COLOR_TEXT_BLACK);
        canvas.drawText(number, textX + xOffset, textY, textPaint);
        // letter
        textPaint.setColor(COLOR_GRAY);
        // The letter is shifted right by 0.24 text sizes per character of the number: "2.5" at
        // size 19.5 moves it 14.04 px from the number's center.
        canvas.drawText(hourLetter, textX + xOffset + number.length()
                * (textPaint.getTextSize() * 0.24f), textY, textPaint);
        // gradient
        if (index == selectedIndex || index == oldSelectedIndex) {
            final float alpha = getGradientAlpha(index);
            textPaint.setColor(0xffd9d9d9);
            for (int offset = 1; offset <= 20; offset++) {
                final float alphaFactor = (20f - offset) / 20f;
                final float oaf = 200f * alphaFactor;
                final int realAlpha = (int) (alpha * oaf);
                // left
                textPaint.setAlpha(realAlpha);
                canvas.drawLine(xOffset - offset, 2f + canvasBounds.top, xOffset
                        - offset, canvasBounds.bottom - 2f, textPaint);
                // right
                canvas.drawLine(itemWidth + xOffset + offset - 1f,
                        2f + canvasBounds.top, itemWidth + xOffset + offset - 1f,
                        canvasBounds.bottom - 2f, textPaint);
            }
            // Restores full opacity on the shared paint after the shading loop.
            textPaint.setAlpha(255);
        }
    }

    /**
     * Renders the static background once per size: translating by the content origin lets the code
     * use view coordinates inside the content-sized bitmap. The top half is light, the bottom half
     * darker, and four one-pixel lines in graded grays edge the top and the bottom.
     */
    private void drawBgBitmap() {
        bg = Bitmap.createBitmap((int) canvasBounds.width(),
                (int) canvasBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);
        canvas.translate(-canvasBounds.left, -canvasBounds.top);
        // FILL is needed for the solid halves; the paint is put back to STROKE afterwards because
        // drawItem relies on outline rectangles.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(BG_COLOR_LIGHT);
        canvas.drawRect(canvasBounds.left, canvasBounds.top + 0,
                canvasBounds.right, canvasBounds.centerY(), textPaint);
        textPaint.setColor(BG_COLOR_DARK);
        canvas.drawRect(canvasBounds.left, canvasBounds.centerY(),
                canvasBounds.right, canvasBounds.bottom, textPaint);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xffe2e2e2);
        canvas.drawLine(0, canvasBounds.top, canvasBounds.right,
                canvasBounds.top, textPaint);
        textPaint.setColor(0xffd2d2d2);
        canvas.drawLine(0, canvasBounds.top + 1f, canvasBounds.right,
                canvasBounds.top + 1f, textPaint);
        textPaint.setColor(0xffffffff);
        canvas.drawLine(0, canvasBounds.top + 2f, canvasBounds.right,
                canvasBounds.top + 2f, textPaint);
        textPaint.setColor(0xfffbfbfb);
        canvas.drawLine(0, canvasBounds.top + 3f, canvasBounds.right,
                canvasBounds.top + 3f, textPaint);
        textPaint.setColor(0xffdedede);
        canvas.drawLine(0, canvasBounds.bottom, canvasBounds.right,
                canvasBounds.bottom, textPaint);
        textPaint.setColor(0xffc8c8c8);
        canvas.drawLine(0, canvasBounds.bottom - 1f, canvasBounds.right,
                canvasBounds.bottom - 1f, textPaint);
        textPaint.setColor(0xffe0e0e0);
        canvas.drawLine(0, canvasBounds.bottom - 2f, canvasBounds.right,
                canvasBounds.bottom - 2f, textPaint);
        textPaint.setColor(0xffe1e1e1);
        canvas.drawLine(0, canvasBounds.bottom - 3f, canvasBounds.right,
                canvasBounds.bottom - 3f, textPaint);
    }

    /**
     * Decodes and scales the green icon on first use for this type and size, then serves it from
     * the cache; scaling uses no filtering.
     */
    private Bitmap getGreenBitmap(int index) {
        final Workout.Type type = types[index];
        Bitmap bmp = green.get(type);
        if (bmp == null) {
            final Bitmap imageGreen = BitmapFactory.decodeResource(
                    getResources(), type.resGreen);
            bmp = Bitmap.createScaledBitmap(imageGreen, imageWidth,
                    imageWidth, false);
            green.put(type, bmp);
        }
        return bmp;
    }

    /**
     * Same lazy decode-and-scale as the green icon, using the type's gray resource and cache.
     */
    private Bitmap getGrayBitmap(int index) {
        final Workout.Type type = types[index];
        Bitmap bmp = gray.get(type);
        if (bmp == null) {
            final Bitmap imageGray = BitmapFactory.decodeResource(
                    getResources(), type.resGray);
            bmp = Bitmap.createScaledBitmap(imageGray, imageWidth, imageWidth,
                    false);
            gray.put(type, bmp);
        }
        return bmp;
    }

    /**
     * The new selection's shading follows animPercent, the previous one's fades as 1 -
     * animPercent, and any other item has none.
     */
    private float getGradientAlpha(int itemIndex) {
        if (itemIndex == selectedIndex)
            return animPercent;
        else if (itemIndex == oldSelectedIndex)
            return 1f - animPercent;
        else
            return 0;
    }

    /**
     * Example at animPercent 0.5: the new item's green is 127 and the old item's green is 128;
     * unselected items show no green.
     */
    private int getGreenImageAlpha(int itemIndex) {
        if (itemIndex == selectedIndex)
            return (int) (animPercent * 255f);
        else if (itemIndex == oldSelectedIndex) {
            int upValue = (int) (animPercent * 255f);
            return 255 - upValue;
        } else
            return 0;
    }

    /**
     * Mirror of the green alpha: at animPercent 0.5 the new item's gray is 128 and the old one's
     * is 127; unselected items stay fully gray.
     */
    private int getGrayImageAlpha(int itemIndex) {
        if (itemIndex == selectedIndex) {
            int upValue = (int) (animPercent * 255f);
            return 255 - upValue;
        } else if (itemIndex == oldSelectedIndex)
            return (int) (animPercent * 255f);
        else
            return 255;
    }

    /**
     * Only ACTION_DOWN inside the content width is handled: x is mapped proportionally to a slot,
     * e.g. x 600 across 1000 px with four types gives index 2. The event is consumed then; other
     * events, taps on the padding or a disabled view return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    final float x = event.getX();
                    if (x > canvasBounds.left && x < canvasBounds.right) {
                        final int index = (int) (types.length * (x - canvasBounds.left) / canvasBounds
                                .width());
                        clickItem(index);
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * A new index moves the current selection to oldSelectedIndex, starts the fade and reports the
     * type. Tapping the selected item clears both indices to -1 and reports deSelectAll; every
     * item then shows full gray with no green or shading, so that animation only triggers redraws.
     */
    private void clickItem(int index) {
        if (selectedIndex != index) {
            oldSelectedIndex = selectedIndex;
            selectedIndex = index;
            PropertyAnimator
                    .ofFloat(this, "animPercent", 0f, 1f)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(ANIM_INTERP)
                    .start();
            // listener
            if (listener != null)
                listener.selectWorkoutType(this, types[index]);
        } else {
            selectedIndex = -1;
            oldSelectedIndex = -1;
            // -- animation --
            PropertyAnimator
                    .ofFloat(this, "animPercent", 0f, 1f)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(ANIM_INTERP)
                    .start();
            // listener
            if (listener != null)
                listener.deSelectAll(this);
        }
    }

    /**
     * Named to match the animPercent property given to the animator; each step stores the value
     * and posts a redraw, so it may run off the UI thread.
     */
    private void setAnimPercent(float value) {
        animPercent = value;
        postInvalidate();
    }
}

/*
 * Draws one string with a smaller label beside it in a single view and sizes the view from the
 * measured glyph bounds of both. Each constructor sets defaults and then calls init, which reads
 * XML attributes when given, builds the two paints and calls setBounds. setBounds measures both
 * strings into reused Rects and derives mViewBounds, which onMeasure reports and onDraw uses to
 * place the text. Every public setter updates the shared fields or paints and then calls
 * setBounds, so size and drawing stay in step with the content.
 */
package com.quarinia.reign.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.reign.R;

public class LabeledTextView extends View {
    /**
     * Divides the main text size to get the label size (200px text gives a 100px label) and also
     * scales the label width in the layout arithmetic.
     */
    private final int LABEL_TO_TEXT_FACTOR = 2;
    /**
     * Used only as the fallback when an XML attribute set is present but has no text size, so
     * inflated views default to 20px while code-created views keep 200.
     */
    private final int DEFAULT_TEXT_SIZE = 20;
    /**
     * Pixel gap that onDraw puts between the end of the main text and the start of the label.
     */
    private final int LEFT_LABEL_PADDING;

    public enum LabelLocation {
        TOP(1),
        MIDDLE(2),
        BOTTOM(3);

        private final int id;

        LabelLocation(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    private LabelLocation mLabelLocation;

    private String mText;
    private String mLabelText;

    private int mTextColor;
    private float mTextSize;

    private String mFontFamily;
    private boolean mBold;
    private boolean mTextCaps;
    private boolean mLabelTextCaps;

    private Paint mTextPaint;
    private Paint mLabelTextPaint;

    private Rect mTextBounds;
    private Rect mLabelTextBounds;
    private Rect mViewBounds;

    public LabeledTextView(Context context) {
        super(context);
        LEFT_LABEL_PADDING = getResources().getDimensionPixelSize(R.dimen.labeled_text_view_label_left_padding);
        mLabelLocation = LabelLocation.TOP;
        mText = "";
        mLabelText = "";
        mTextColor = android.graphics.Color.BLACK;
        mTextSize = 200;
        mFontFamily = "sans-serif";
        mBold = true;
        init(context, null);
    }

    public LabeledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LEFT_LABEL_PADDING = getResources().getDimensionPixelSize(R.dimen.labeled_text_view_label_left_padding);
        mLabelLocation = LabelLocation.TOP;
        mText = "";
        mLabelText = "";
        mTextColor = android.graphics.Color.BLACK;
        mTextSize = 200;
        mFontFamily = "sans-serif";
        mBold = true;
        init(context, attrs);
    }

    public LabeledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LEFT_LABEL_PADDING = getResources().getDimensionPixelSize(R.dimen.labeled_text_view_label_left_padding);
        mLabelLocation = LabelLocation.TOP;
        mText = "";
        mLabelText = "";
        mTextColor = android.graphics.Color.BLACK;
        mTextSize = 200;
        mFontFamily = "sans-serif";
        mBold = true;
        init(context, attrs);
    }

    /**
     * Must run after the constructor defaults are set, because without attributes those defaults
     * are what the paints are built from.
     */
    private void init(Context context, AttributeSet attrs) {
        // Needed so onDraw is called at all for this custom view.
        setWillNotDraw(false);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledTextView);

            // Attribute indices here follow the order of the LabeledTextView styleable.
            mLabelLocation = LabelLocation.values()[a.getInt(0, LabelLocation.TOP.getValue())];

            mText = a.getString(1);
            mLabelText = a.getString(2);

            mTextSize = a.getDimensionPixelSize(3, DEFAULT_TEXT_SIZE);
            mTextColor = a.getColor(4, android.graphics.Color.BLACK);

            mFontFamily = a.getString(5);
            mBold = a.getBoolean(6, false);
            mTextCaps = a.getBoolean(7, false);
            mLabelTextCaps = a.getBoolean(8, false);

            // Called only after every read, since the TypedArray cannot be used once recycled.
            a.recycle();

            // getString returns null for absent attributes, and capsCheck and setBounds call
            // methods on both strings, so they are reset to empty.
            if (mText == null) {
                mText = "";
            }

            if (mLabelText == null) {
                mLabelText = "";
            }
        }

        capsCheck();

        Typeface tf = Typeface.create(mFontFamily, (mBold ? Typeface.BOLD : Typeface.NORMAL));

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTypeface(tf);

        mLabelTextPaint = new Paint();
        mLabelTextPaint.setAntiAlias(true);
        mLabelTextPaint.setColor(mTextColor);
        mLabelTextPaint.setTextSize(mTextSize / LABEL_TO_TEXT_FACTOR);
        mLabelTextPaint.setTypeface(tf);

        // Must come after both paints exist, because measuring uses their size and typeface.
        setBounds();
    }

    /**
     * Upper-cases each string only when its flag is set, so setters can run it after any string
     * change.
     */
    private void capsCheck() {
        if (mTextCaps) {
            mText = mText.toUpperCase();
        }

        if (mLabelTextCaps) {
            mLabelText = mLabelText.toUpperCase();
        }
    }

    /**
     * The Rects are allocated once and reused on later calls.
     */
    private void setBounds() {
        if (mTextBounds == null) {
            mTextBounds = new Rect();
        }

        if (mLabelTextBounds == null) {
            mLabelTextBounds = new Rect();
        }

        if (mViewBounds == null) {
            mViewBounds = new Rect();
        }

        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        mLabelTextPaint.getTextBounds(mLabelText, 0, mLabelText.length(), mLabelTextBounds);

        // Cleaner to have a rect for view bounds
        mViewBounds.left = 0;
        mViewBounds.top = 0;
        // Width is text width plus twice the label width scaled by the factor; with text width 100
        // and label width 30 this gives 100 + 60 + 60 = 220.
        mViewBounds.right = mTextBounds.width() + (LABEL_TO_TEXT_FACTOR * mLabelTextBounds.width()) + (LABEL_TO_TEXT_FACTOR * mLabelTextBounds.width());
        // Height comes from the main text only, since the label is drawn higher and smaller.
        mViewBounds.bottom = mTextBounds.height();

        // requestLayout makes onMeasure pick up the new bounds, and invalidate redraws the new
        // content.
        requestLayout();
        invalidate();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The text starts at twice the label width, and the baseline at -top puts the glyph tops
        // at y 0; a bounds top of -140 gives a baseline of 140.
        canvas.drawText(mText, (mLabelTextBounds.width() * LABEL_TO_TEXT_FACTOR), -mTextBounds.top, mTextPaint);

        canvas.drawText(mLabelText,
                (mLabelTextBounds.width() * LABEL_TO_TEXT_FACTOR)
                        + mTextBounds.width()
                        + LEFT_LABEL_PADDING,
                -mTextBounds.top / 2,
                mLabelTextPaint);
    }

    /**
     * Text must not be null, since it is upper-cased and measured.
     */
    public void setText(String text) {
        mText = text;
        capsCheck();
        setBounds();
    }

    public void setLabelText(String text) {
        mLabelText = text;
        capsCheck();
        setBounds();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mTextPaint.setColor(mTextColor);
        mLabelTextPaint.setColor(mTextColor);
        setBounds();
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
        mTextPaint.setTextSize(mTextSize);
        // The label paint is kept at the text size divided by the factor, as in init.
        mLabelTextPaint.setTextSize(mTextSize / LABEL_TO_TEXT_FACTOR);
        setBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from mViewBounds alone, and the width and height specs offered by the
        // parent are ignored.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(mViewBounds.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mViewBounds.height(), MeasureSpec.EXACTLY));
        invalidate();
    }
}

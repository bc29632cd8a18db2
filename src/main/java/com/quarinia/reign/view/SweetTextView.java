/*
 * Shows a float value either as a formatted number or as an hh:mm clock time, and can also hold
 * plain text that it leaves untouched. The stored value stays fixed while the shown number can be
 * animated by changing displayValue. Formatting state (decimals, int padding, float or int
 * display) is turned into a format string by updateFormat, which then redraws the current value.
 * Each draw fits the text size to the canvas height and paints the text with an optional gradient,
 * then an optional gloss pass over it, then an optional moving glisten band whose position is
 * animated from 0 to 1.
 */
package com.quarinia.reign.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Text view that shows a number, a time or plain text, with optional gradient, gloss and
 * glisten effects, and that can animate changes of the displayed value.
 */
public class SweetTextView extends TextView implements GlistenHandler.IGlistens {

	/**
	 * Base animation length in milliseconds; AnimConstants combines it with the per-digit bonus
	 * and the value, and getAnimationDuration then scales the result by the duration factor.
	 */
	private static final long ANIM_DURATION = 216;

	private static final long ANIM_BONUS_PER_DIGIT = 96;

	private static final long ANIM_GLISTEN_DURATION = 420;

	private static final Interpolator ANIM_INTERP = AnimConstants.INTERP_DECELERATE;

	private static final Interpolator ANIM_GLISTEN_INTERP = AnimConstants.INTERP_ACCEL_DECEL;

	public static final int ATTR_MODE_NUMBER = 0;

	public static final int ATTR_MODE_TIMEAUTO = 1;

	public static final int ATTR_MODE_TIME12 = 2;

	public static final int ATTR_MODE_TIME24 = 3;

	public static final int ATTR_MODE_TEXT = 4;

	public static final int GRADIENT_COLOR_NONE = 0;

	public static final int GRADIENT_COLOR_GREEN = 1;

	public static final int GRADIENT_COLOR_BLUE = 2;

	public static final int GRADIENT_COLOR_BLUE_LIGHT = 3;

	public static final int GRADIENT_COLOR_BLUE_DARK = 4;

	private static final float GLOSS_CORNER_OFFSET = .25f;

	/**
	 * Eight stops paired one to one with glossColors, so both arrays must stay the same length.
	 * Repeated positions make hard edges: solid color from 0 to .25, clear to .5, a jump to faint
	 * white fading back to clear by .75, then solid color to 1.
	 */
	private static final float[] GLOSS_POSITIONS = new float[]{0f, GLOSS_CORNER_OFFSET,
			GLOSS_CORNER_OFFSET, 2f * GLOSS_CORNER_OFFSET, 2f * GLOSS_CORNER_OFFSET,
			3f * GLOSS_CORNER_OFFSET, 3f * GLOSS_CORNER_OFFSET, 1f};

	public SweetTextView(Context context) {
		super(context);
		start(context);
	}

	public SweetTextView(Context context, AttributeSet attrs) {
		// Attributes are read after start so that XML values override its defaults.
		super(context, attrs);
		start(context);
		readAttrs(context, attrs);
	}

	public SweetTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		start(context);
		readAttrs(context, attrs);
	}

	private Shader gradientShader;

	private Shader glossShader;

	private int[] glistenColors;

	private int glistenColor;

	/**
	 * Size the current gloss shader was built for; MIN_VALUE ensures the first real size never
	 * matches.
	 */
	private int prevWidth = Integer.MIN_VALUE;

	private int prevHeight = Integer.MIN_VALUE;

	private int intPadding = 0;

	private int floatDecimals = 0;

	/**
	 * The value last passed to setValue; animations only change displayValue, so this stays the
	 * target.
	 */
	private float value;

	private boolean displayAsFloat = true;

	private boolean glossy = false;

	private int[] glossColors;

	private int glossColor;

	/**
	 * Only updated in NUMBER mode, so it keeps its old number while a time or text mode is active.
	 */
	private float displayValue;

	/**
	 * Null means the value is shown with plain string conversion.
	 */
	private String format;

	private float animationDurationFactor;

	/**
	 * Glisten band position from 0 to 1; 0 means no band is drawn.
	 */
	private float animGlistenPercent;

	private float getAnimGlistenPercent() {
		return animGlistenPercent;
	}

	private void setAnimGlistenPercent(float animGlistenPercent) {
		// Redraws only on a real change, which also stops the reset in onDraw from looping.
		if (this.animGlistenPercent != animGlistenPercent) {
			this.animGlistenPercent = animGlistenPercent;
			invalidate();
		}
	}

	private Mode mode;

	protected void start(Context context) {
		animationDurationFactor = 1f;
		mode = Mode.NUMBER;
		intPadding = 0;
		floatDecimals = 0;
		setFonts(context);
	}

	protected void setFonts(Context context) {
		// The layout editor skips loading the custom font.
		if(!isInEditMode()) {
		    Typeface font = JaybirdFonts.getFontBold(context);
		    setTypeface(font);
	    }
    }

	protected void readAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Attribute reads are ordered: the gradient is read before the text size changes in
			// onDraw, and the start value comes last so it is formatted with the mode and format
			// already set.
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SweetTextView, 0, 0);
			try {

				final int gradientColorInt = a.getInt(R.styleable.SweetTextView_sweetText_gradientColor, GRADIENT_COLOR_NONE);
				// Unknown or missing values leave gradientShader unset, so text uses the paint
				// color.
				switch (gradientColorInt) {
					case GRADIENT_COLOR_BLUE:
						useBlueGradient();
						break;
					case GRADIENT_COLOR_BLUE_DARK:
						useDarkBlueGradient();
						break;
					case GRADIENT_COLOR_BLUE_LIGHT:
						useLightBlueGradient();
						break;
					case GRADIENT_COLOR_GREEN:
						useGreenGradient();
						break;
				}

				final int modeInt = a.getInt(R.styleable.SweetTextView_sweetText_mode, ATTR_MODE_NUMBER);
				switch (modeInt) {
					case ATTR_MODE_NUMBER:
						mode = Mode.NUMBER;
						break;
					// Time modes call refreshValue, which goes through setValue and so also makes
					// the view visible.
					case ATTR_MODE_TIMEAUTO:
						useAutoTime();
						break;
					case ATTR_MODE_TIME12:
						useStandardTime();
						break;
					case ATTR_MODE_TIME24:
						useMilitaryTime();
						break;
					case ATTR_MODE_TEXT:
						mode = Mode.TEXT;
						break;
				}

				// setGlistenColor is always called here, so after any attribute read the glisten
				// color array exists, even when transparent.
				final int glistenColorInt = a.getColor(R.styleable.SweetTextView_sweetText_glistenColor, 0x00000000);
				setGlistenColor(glistenColorInt);

				final int glossColorInt = a.getColor(R.styleable.SweetTextView_sweetText_glossColor, 0x00000000);
				// Gloss turns on only when the alpha byte is nonzero, e.g. 0x80FFFFFF enables it
				// and 0x00FFFFFF does not.
				setGloss((glossColorInt & 0xFF000000) != 0, glossColorInt);

				final boolean displayAsFloat = a.getBoolean(R.styleable.SweetTextView_sweetText_displayAsFloat, false);
				setDisplayAsFloat(displayAsFloat);

				// MIN_VALUE acts as the marker for an attribute that was not set.
				final int intPadding = a.getInt(R.styleable.SweetTextView_sweetText_intPadding, Integer.MIN_VALUE);
				if (intPadding != Integer.MIN_VALUE) {
					setIntPadding(intPadding);
				}

				final int floatDecimals = a.getInt(R.styleable.SweetTextView_sweetText_textFloatDecimals, Integer.MIN_VALUE);
				if (floatDecimals != Integer.MIN_VALUE) {
					setFloatDecimals(floatDecimals);
				}

				// Float.MIN_VALUE (the smallest positive float) marks an unset start value, so a
				// start value of exactly that is ignored.
				float startValue = a.getFloat(R.styleable.SweetTextView_sweetText_startValue, Float.MIN_VALUE);
				if (startValue != Float.MIN_VALUE) {
					setValue(startValue);
				}
			}
			finally {
				a.recycle();
			}
		}
	}

	public void setGradientRes(int startColorResId, int endColorResId) {
		Resources res = getResources();
		final int startColor = res.getColor(startColorResId);
		final int endColor = res.getColor(endColorResId);
		setGradient(startColor, endColor);
	}

	public void setGradient(int startColor, int endColor) {
		final Paint paint = getPaint();
		// The gradient height is fixed to the paint's text size at this moment; later text size
		// changes do not resize it.
		final float height = paint.getTextSize();
		final int[] colors = new int[]{startColor, endColor};
		final float[] positions = new float[]{0f, 1f};
		// Vertical gradient from y = 0 to y = text size; CLAMP holds the end colors beyond that
		// range.
		final LinearGradient textShader = new LinearGradient(0f, 0f, 0f, height,
				colors, positions,
				Shader.TileMode.CLAMP);
		this.gradientShader = textShader;
	}

	public void useGreenGradient() {
		// Equal start and end colors give a flat color drawn through the shader.
		setGradient(0xFFA6B31E, 0xFFA6B31E);
	}

	public void useBlueGradient() {
		setGradient(0xFF2CD4F6, 0xFF0C8EE6);
	}

	public void useLightBlueGradient() {
		setGradient(0xFF1ED4FD, 0xFF1EBBFE);
	}

	public void useDarkBlueGradient() {
		setGradient(0xFF1EB0FE, 0xFF1E9DFF);
	}

	public void useNoGradient() {
		gradientShader = null;
	}

	public int getFloatDecimals() {
		return floatDecimals;
	}

	/**
	 * @param floatDecimals 0 for none, &gt;0 for the number of digits after the decimal point.
	 */
	public void setFloatDecimals(int floatDecimals) {
		this.floatDecimals = floatDecimals;
		updateFormat();
	}

	public int getIntPadding() {
		return intPadding;
	}

	/**
	 * @param intDigits 0 for none, &gt;0 for min digits (with leading 0 padding)
	 */
	public void setIntPadding(int intDigits) {
		intPadding = intDigits;
		updateFormat();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rebuilds the gloss shader for the new size; updateGlossShader reuses it when the size is
		// unchanged.
		updateGlossShader();
	}

	public void setNA() {
		// Sets text directly without changing value or mode, so the next setDisplayValue in a
		// number or time mode replaces it.
		setText("N/A");
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void setValue(float value) {
		// Making the view visible here undoes an earlier hide().
		setVisibility(View.VISIBLE);
		this.value = value;
		setDisplayValue(value);
	}

	public void setGloss(boolean glossy, int color) {
		// Only a change of the glossy flag is applied; a call with the same flag is ignored
		// entirely, including its color.
		if (isGlossy() != glossy) {
			this.glossy = glossy;
			this.glossColor = color;
			glossColors = new int[]{color, color,
					0x00FFFFFF, 0x00FFFFFF,
					0x55FFFFFF, 0x00FFFFFF,
					color, color
			};
			updateGlossShader();
			invalidate();
		}
	}

	public void setGlistenColor(int color) {
		glistenColor = color;
		// Ten colors paired with the ten positions built in createGlistenDrawable, alternating
		// clear and color pairs so the band appears as two stripes.
		glistenColors = new int[]{0, 0,
				color, color,
				0, 0,
				color, color,
				0, 0
		};
		invalidate();
	}

	public int getGlistenColor() {
		return glistenColor;
	}

	public boolean isGlossy() {
		return glossy;
	}

	public int getGlossColor() {
		return glossColor;
	}

	public void setDisplayAsFloat(boolean displayAsFloat) {
		this.displayAsFloat = displayAsFloat;
		updateFormat();
	}

	public boolean getDisplayAsFloat() {
		return displayAsFloat;
	}

	public float getValue() {
		return value;
	}

	public float getDisplayValue() {
		return displayValue;
	}

	public void unsetIntPadding() {
		intPadding = 0;
		updateFormat();
	}

	private void updateFormat() {
		if (getDisplayAsFloat()) {
			final int decimals = getFloatDecimals();
			if (decimals != 0) {
				// For example, 2 decimals builds "%.02f", which shows 3.14159 as "3.14".
				format = String.format("%%.0%df", decimals);
			}
			else {
				format = null;
			}
		}
		else {
			final int max = getIntPadding();
			if (max != 0) {
				// For example, padding 3 builds "%03d", which shows 7 as "007".
				format = String.format("%%0%dd", max);
			}
			else {
				format = null;
			}
		}
		// Redisplays the stored value at once so a format change shows without a new setValue.
		final float value = getValue();
		setDisplayValue(value);
	}

	public void setDisplayValue(float value) {
		final String text;
		switch (mode) {
			case TEXT:
				// TEXT mode never calls setText, so text set from outside is kept.
				return;
			case TIME12:
				// The cast truncates, so 90.9 minutes shows as 90 minutes.
				text = formattedTime((int) value, 12);
				break;
			case TIME24:
				text = formattedTime((int) value, 24);
				break;
			default:
				displayValue = value;
				final boolean floatDisplay = getDisplayAsFloat();
				if (format == null) {
					if (floatDisplay) {
						// Without a format, a float shows via string concatenation (5f gives
						// "5.0") and an int display truncates (5.9 gives "5").
						text = "" + value;
					}
					else {
						text = "" + ((int) value);
					}
				}
				else {
					if (floatDisplay) {
						text = String.format(format, value);
					}
					else {
						text = String.format(format, (int) value);
					}
				}
				break;
		}
		setText(text);
	}

	private String formattedTime(int totalMinutes, int clockMode) {
		// For example, 810 minutes gives m = 30 and h = 13 % 24 = 13 ("13:30") in 24-hour mode, or
		// 13 % 12 = 1 ("01:30") in 12-hour mode.
		final int m = totalMinutes % 60;
		final int h = (totalMinutes / 60) % clockMode;
		return String.format("%02d:%02d", h, m);
	}

	public PropertyAnimator createAnimationFromZero() {
		final long duration = getAnimationDuration();
		// Animates the "displayValue" property, so each frame passes through setDisplayValue and
		// its formatting while value stays unchanged.
		PropertyAnimator animator = PropertyAnimator.ofFloat(this, "displayValue", 0f, value)
				.setInterpolator(ANIM_INTERP)
				.setDuration(duration);
		return animator;
	}

	public void animateFromZero() {
		PropertyAnimator animator = createAnimationFromZero();
		animator.start();
	}

	public PropertyAnimator createAnimationToZero() {
		final long duration = getAnimationDuration();
		// When this finishes, 0 is shown but getValue still returns the old value.
		PropertyAnimator animator = PropertyAnimator.ofFloat(this, "displayValue", value, 0f)
				.setInterpolator(ANIM_INTERP)
				.setDuration(duration);
		return animator;
	}

	public void animateToZero() {
		PropertyAnimator animator = createAnimationToZero();
		animator.start();
	}

	private long getAnimationDuration() {
		final float value = getValue();
		final long baseDuration = AnimConstants.getValueAnimationDuration(value,
				ANIM_DURATION,
				ANIM_BONUS_PER_DIGIT);
		final float durationFactor = getAnimationDurationFactor();
		// The product is truncated to whole milliseconds; for example, a factor of 0.5 halves the
		// base duration.
		return (long) (baseDuration * durationFactor);
	}

	public float getAnimationDurationFactor() {
		return animationDurationFactor;
	}

	public void setAnimationDurationFactor(float animationDurationFactor) {
		this.animationDurationFactor = animationDurationFactor;
	}

	private Shader createGlossShader(final int width, final int height) {
		float x0, x1, y0, y1;

		final float mn, mx;

		// mn is the shorter side and mx the longer side.
		if (width > height) {
			mn = height;
			mx = width;
		}
		else {
			mn = width;
			mx = height;
		}

		final float mnHalf = mn / 2f;
		final float mxHalf = mx / 2f;

		x0 = 0f;
		x1 = width;

		// The gradient line spans the full width and a height of mx centered on mn/2. For width
		// 200 and height 50, it runs from (0, -75) to (200, 125), a 45 degree diagonal.
		y0 = mnHalf - mxHalf;
		y1 = mnHalf + mxHalf;

		final LinearGradient linearGradient = new LinearGradient(x0, y0, x1, y1,
				glossColors, GLOSS_POSITIONS,
				Shader.TileMode.CLAMP);
		return linearGradient;
	}

	private void updateGlossShader() {
		if (isGlossy()) {
			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();

			// Before layout the measured size is zero, so no gloss is drawn until onSizeChanged
			// rebuilds the shader.
			if ((width != 0) && (height != 0)) {
				final boolean createObj = (glossShader == null) || (width != prevWidth)
						|| (height != prevHeight);
				if (createObj) {
					glossShader = createGlossShader(width, height);
					prevHeight = height;
					prevWidth = width;
				}
			}
			else {
				glossShader = null;
			}
		}
		else {
			glossShader = null;
		}
	}

	@Override
	public void glisten() {
		createGlistenAnimator().start();
	}

	public void glisten(long delay) {
		createGlistenAnimator(delay).start();
	}

	protected PropertyAnimator createGlistenAnimator() {
		return PropertyAnimator.ofFloat(this,
				"animGlistenPercent",
				0f, 1f)
				.setInterpolator(ANIM_GLISTEN_INTERP)
				.setDuration(ANIM_GLISTEN_DURATION);
	}

	protected PropertyAnimator createGlistenAnimator(long delay) {
		// Same animation, started after the given delay in milliseconds.
		return createGlistenAnimator().setStartDelay(delay);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text size follows the canvas height in pixels on every draw, so the text fills the
		// view's height.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, canvas.getHeight());

		final float animPercent = getAnimGlistenPercent();

		final Paint paint = getPaint();
		paint.setStyle(Paint.Style.FILL);

		// First pass: fills the text with the gradient, or with the paint color when
		// gradientShader is null.
		paint.setShader(gradientShader);
		super.onDraw(canvas);

		if (glossShader != null) {
			// Second pass redraws the same text with the gloss shader, filled and stroked 2px
			// wide, so the overlay also covers a thin outline around the glyphs.
			paint.setShader(glossShader);
			paint.setStrokeWidth(2f);
			paint.setColor(getGlossColor());
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			super.onDraw(canvas);
		}
		paint.setShader(null);

		if (animPercent > 0f) {
			drawGlisten(canvas, animPercent);

			// The end of the animation resets the percent to 0; that setter invalidates, so the
			// next draw leaves the band off and the next glisten starts clean.
			if (animPercent == 1f) {
				// reset positioning
				setAnimGlistenPercent(0f);
			}
		}
	}

	private void drawGlisten(Canvas canvas, float percent) {
		// Null only when setGlistenColor was never called, as with the single-argument
		// constructor.
		if (glistenColors != null) {
			final int w = getWidth();
			final int h = getHeight();
			// A new drawable is built each frame; setting its bounds makes the shader factory
			// build a gradient for that size.
			PaintDrawable p = createGlistenDrawable(glistenColors, percent);
			p.setBounds(0, 0, w, h);
			p.draw(canvas);
		}
	}

	private PaintDrawable createGlistenDrawable(final int[] prefabGlistenColors,
	                                            final float percent) {
		ShapeDrawable.ShaderFactory factory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				float x0, x1, y0, y1;

				float mn, mx;

				if (width > height) {
					mn = height;
					mx = width;
				}
				else {
					mn = width;
					mx = height;
				}

				float mnHalf = mn / 2f;
				float mxHalf = mx / 2f;

				// The gradient runs the opposite way to the gloss, from the bottom-right toward
				// the top-left, so as percent rises the band moves up and to the left.
				x0 = width;
				x1 = 0f;

				y0 = mnHalf + mxHalf;
				y1 = mnHalf - mxHalf;

				float[] positions = new float[10];
				final float GLISTEN_POSITION_WIDTH = 0.02f;
				final float GLISTEN_POSITION_BIG_WIDTH = 0.05f;

				positions[0] = 0f;

				// With the ten glisten colors, the area is clear up to percent, has a narrow band
				// to percent + 0.02, is clear to percent + 0.1, has a wide band to percent + 0.15,
				// then is clear to 1. At 0.4 the bands cover 0.40–0.42 and 0.50–0.55.
				positions[1] = percent;
				positions[2] = percent;

				float nextPos = positions[1] + GLISTEN_POSITION_WIDTH;
				positions[3] = nextPos;
				positions[4] = nextPos;

				// the wide band starts a fixed distance after the narrow one
				nextPos = percent + 0.1f;
				positions[5] = nextPos;
				positions[6] = nextPos;

				nextPos += GLISTEN_POSITION_BIG_WIDTH;
				positions[7] = nextPos;
				positions[8] = nextPos;

				positions[9] = 1f;

				LinearGradient linearGradient = new LinearGradient(x0, y0, x1, y1,
						prefabGlistenColors,
						positions,
						Shader.TileMode.CLAMP);
				return linearGradient;
			}
		};

		PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		paintDrawable.setShaderFactory(factory);
		return paintDrawable;
	}

	//region Time Handling

	public String getSystemTimeFormat() {
		// "12" is the default shown in the layout editor. Outside the editor, the system setting
		// replaces it and may be null when unset.
		String timeFormat = "12";

		if (!isInEditMode()) {
			Context context = getContext();

			ContentResolver cv = context.getContentResolver();
			String strTimeFormat = Settings.System.getString(cv,
					Settings.System.TIME_12_24);
			timeFormat = strTimeFormat;
		}
		return timeFormat;
	}


	public boolean isMilitaryTime() {
		String timeFormat = getSystemTimeFormat();

		// Calling equals on the literal handles a null setting, which counts as 12-hour time.
		return "24".equals(timeFormat);
	}

	public void useAutoTime() {
		if (isMilitaryTime()) {
			useMilitaryTime();
		}
		else {
			useStandardTime();
		}
	}

	public void useStandardTime() {
		mode = Mode.TIME12;
		// Reapplies the stored value so the text switches to the new clock format at once.
		refreshValue();
	}

	public void useMilitaryTime() {
		mode = Mode.TIME24;
		refreshValue();
	}

	private void refreshValue() {
		final float value = getValue();
		setValue(value);
	}

	public void setTime(int totalMinutes) {
		setValue(totalMinutes);
	}

	public void setTime(int hours, int minutes) {
		// For example, 2 hours and 15 minutes gives 135 total minutes.
		setTime((hours * 60) + minutes);
	}

	public void setTime(Period p) {
		// Normalizing folds extra minutes into hours, e.g. 90 minutes becomes 1h 30m. Only hours
		// and minutes are read, so whole days drop out: 25 hours becomes 1 day 1 hour and is set
		// as 60 minutes.
		p = p.normalizedStandard();

		final int h = p.getHours();
		final int m = p.getMinutes();

		setTime(h, m);
	}

	public void setTime(DateTime t) {
		// Minute of the day, from 0 to 1439.
		final int totalMinutes = t.minuteOfDay().get();
		setTime(totalMinutes);
	}

	//endregion


	private enum Mode {
		NUMBER,
		TIME12,
		TIME24,
		TEXT
	}
}

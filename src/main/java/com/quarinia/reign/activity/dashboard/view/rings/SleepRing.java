/*
 * Draws a sleep dial: a gray arc of up to 270 degrees showing how much of the recommended sleep
 * was reached last night, last night's duration centred in the dial, and the recommended duration
 * with its label near the bottom. setSleepData computes the arc fraction, refills the two
 * spannable builders in place and calls invalidate. onDraw builds the text layouts once, on first
 * draw, around those same builders, so later edits reflow without new layouts. onSizeChanged drops
 * the arc rectangle so drawPercentRing rebuilds it from BaseCircle's circle rect.
 */
package com.quarinia.reign.activity.dashboard.view.rings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.quarinia.reign.R;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.SpannableHelper;
import com.quarinia.reign.helpers.StringHelper;

import org.joda.time.Duration;
import org.joda.time.Period;

public class SleepRing extends BaseCircle {

	/**
	 * Android measures arcs clockwise from 3 o'clock, so 135 is the lower left; a full 270 degree
	 * sweep ends at 45, the lower right, which leaves a 90 degree gap at the bottom.
	 */
	private final int PERCENT_RING_ANGLE_START = 135;
	private RectF mPercentRingRect;
	private Path mPercentRingPath;
	private Paint mPercentRingPaint;
	/**
	 * Fraction of the recommendation, kept within 0 to 1 by setSleepData; it stays 0 when no
	 * recommendation above zero was found.
	 */
	private float mSleepPercent;


	private SpannableStringBuilder mRecSleepSpan;
	private SpannableStringBuilder mLastNightSleepSpan;

	/**
	 * These DynamicLayouts wrap mLastNightSleepSpan and mRecSleepSpan, so they track any edit made
	 * to those builders.
	 */
	private DynamicLayout mLastNightSleepLayout;
	private DynamicLayout mRecSleepLayout;

	private StaticLayout mLastNightSleepLabelLayout;
	private StaticLayout mRecSleepLabelLayout;

	/**
	 * Starts as the loading text and keeps its last value when setSleepData gets no just-recorded
	 * sleep; setSleepData compares it with the N/A string to decide whether to add the hours
	 * label.
	 */
	private String mLastNightSleepString;

	/**
	 * Ten density-independent pixels in device pixels; it is both the arc stroke width and the
	 * spacing unit for the top label.
	 */
	private float mSegmentWidth;


	public SleepRing( Context context ) {
		super( context );
		init();
	}

	public SleepRing( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init();
	}

	public SleepRing( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		init();
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		drawPercentRing( canvas );

		// Layouts are made here, not in init, so that getWidth() has its laid-out value; each is
		// made only once, so later size changes keep the first width.
		if ( mLastNightSleepLabelLayout == null ) {
			mLastNightSleepLabelLayout = new StaticLayout(
					getContext().getString( R.string.sleep_ring_last_night_label ),
					mLabelPaint,
					getWidth(),
					Layout.Alignment.ALIGN_CENTER,
					1.0f,
					0f,
					false
			);
		}

		if ( mLastNightSleepLayout == null ) {
			mLastNightSleepLayout = new DynamicLayout(
					mLastNightSleepSpan,
					mMainNumberPaint,
					getWidth(),
					Layout.Alignment.ALIGN_CENTER,
					1.0f,
					0f,
					false
			);
		}

		if ( mRecSleepLabelLayout == null ) {
			mRecSleepLabelLayout = new StaticLayout(
					getContext().getString( R.string.sleep_ring_rec_label ),
					mLabelPaint,
					getWidth(),
					Layout.Alignment.ALIGN_CENTER,
					1.0f,
					0f,
					false
			);
		}

		if ( mRecSleepLayout == null ) {
			mRecSleepLayout = new DynamicLayout(
					mRecSleepSpan,
					mMediumNumberPaint,
					getWidth(),
					Layout.Alignment.ALIGN_CENTER,
					1.0f,
					0f,
					false
			);
		}

		// Puts the last-night label three segment widths below the arc rect's top, clear of the
		// stroke; with a 20px segment that is 60px lower.
		canvas.save();
		canvas.translate(
				0,
				mPercentRingRect.top + ( mSegmentWidth * 3 )
		);
		mLastNightSleepLabelLayout.draw( canvas );
		canvas.restore();

		// Stacks the recommendation label directly above the recommendation value, whose bottom
		// sits on the bottom of the inner dial bounds.
		canvas.save();
		canvas.translate(
				0,
				mInnerDialDrawingBounds.top +
						mInnerDialDrawingBounds.height() -
						mRecSleepLayout.getHeight() -
						mRecSleepLabelLayout.getHeight()
		);
		mRecSleepLabelLayout.draw( canvas );
		canvas.restore();

		canvas.save();
		canvas.translate(
				0,
				mInnerDialDrawingBounds.top +
						mInnerDialDrawingBounds.height() -
						mRecSleepLayout.getHeight()
		);
		mRecSleepLayout.draw( canvas );
		canvas.restore();

		// TOP is the bottom edge of the last-night label and BOT the top edge of the
		// recommendation label; the last-night value is centred between them.
		final float TOP = ( mPercentRingRect.top + ( mSegmentWidth * 3 ) + mLastNightSleepLabelLayout.getHeight() );
		final float BOT = mInnerDialDrawingBounds.top +
				mInnerDialDrawingBounds.height() -
				mRecSleepLayout.getHeight() -
				mRecSleepLabelLayout.getHeight();

		// DEBUG
		if ( DEBUG_LINES ) {
			canvas.drawLine(
					0,
					TOP,
					getWidth(),
					TOP,
					mLabelPaint
			);
			canvas.drawLine(
					0,
					( BOT + TOP ) / 2f,
					getWidth(),
					( BOT + TOP ) / 2f,
					mLabelPaint
			);
			canvas.drawLine(
					0,
					BOT,
					getWidth(),
					BOT,
					mLabelPaint
			);
		}

		// Example: TOP 100, BOT 300 and a 40px layout give a shift of 200 - 20 = 180, so the value
		// spans 180 to 220.
		canvas.save();
		canvas.translate(
				0,
				( ( BOT + TOP ) / 2f ) - ( mLastNightSleepLayout.getHeight() / 2 )
		);
		mLastNightSleepLayout.draw( canvas );
		canvas.restore();
	}


	@Override
	protected void init() {
		mLastNightSleepString = getContext().getString( R.string.data_loading );
		super.init();

		// Clears the will-not-draw flag so the framework calls onDraw for this view.
		setWillNotDraw( false );

		mSegmentWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				10.0f,
				getResources().getDisplayMetrics()
		);

		mPercentRingPath = new Path();
		mPercentRingPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		mPercentRingPaint.setColor( getResources().getColor( R.color.activity_dial_gray ) );
		mPercentRingPaint.setStyle( Paint.Style.STROKE );
		mPercentRingPaint.setStrokeWidth( mSegmentWidth );



		mLastNightSleepSpan = new SpannableStringBuilder(
				getContext().getString( R.string.data_loading )
		);
		mRecSleepSpan = new SpannableStringBuilder();
	}



	@Override
	protected void onSizeChanged( int w, int h, int oldW, int oldH ) {
		super.onSizeChanged( w, h, oldW, oldH );
		// Forces drawPercentRing to rebuild the arc rect from the resized circle on the next draw.
		mPercentRingRect = null;
	}

	private void drawPercentRing( Canvas canvas ) {


		// Inset by half the stroke so the stroke's outer edge lies on mWhiteCircleRect. For a 10px
		// stroke that is 5px per side. Computed on the first draw after each size change, from the
		// mWhiteCircleRect that BaseCircle has just built.
		if ( mPercentRingRect == null ) {
			mPercentRingRect = new RectF();
			mPercentRingRect.left = mWhiteCircleRect.left + ( mSegmentWidth * 0.5f );
			mPercentRingRect.top = mWhiteCircleRect.top + ( mSegmentWidth * 0.5f );
			mPercentRingRect.right = mWhiteCircleRect.right - ( mSegmentWidth * 0.5f );
			mPercentRingRect.bottom = mWhiteCircleRect.bottom - ( mSegmentWidth * 0.5f );
		}

		// Without rewind each frame would add another arc to the path.
		mPercentRingPath.rewind();
		// Sweep is the fraction times 270; at 0.5 it sweeps 135 degrees and ends at 270, the top
		// of the circle.
		mPercentRingPath.addArc(
				mPercentRingRect,
				PERCENT_RING_ANGLE_START,
				mSleepPercent * 270
		);

		canvas.drawPath( mPercentRingPath, mPercentRingPaint );
	}

	public void setSleepData( SleepData sleepData, Sleep justRecordedSleep ) {
		if ( justRecordedSleep != null) {
			// The duration is multiplied by 1000 to give milliseconds. A Period built from
			// milliseconds uses time fields only, so hours can exceed 24; seconds are dropped from
			// the text. Example: 27000 gives 7 hours 30 minutes, shown as 7: plus the padded
			// minutes.
			Period sleepDuration = new Period( (long) ( justRecordedSleep.getTotalSleepDuration() * 1000 ) );

			int totalSleep = ( sleepDuration.getHours() * 60 ) + sleepDuration.getMinutes();
			// Under one minute of sleep counts as none: N/A text and an empty arc.
			if ( totalSleep == 0 ) {
				mLastNightSleepString = getContext().getString( R.string.na );
				mSleepPercent = 0f;
			} else {
				mLastNightSleepString = sleepDuration.getHours() + ":" + StringHelper.padMinutes( sleepDuration.getMinutes() );
				// The recommendation in effect before this sleep began is the target; it is
				// treated as minutes, like totalSleepFloat.
				SleepData lastSleepData = DataServiceLayer.loadSleepRecommendationBeforeDate( getContext(), justRecordedSleep.getStart() );

				int lastNightRec = 0;
				if ( lastSleepData != null ) {
					lastNightRec = lastSleepData.getRecommendedSleepDuration();
					Log.d( "LastRec", String.valueOf( lastNightRec ) );
				}
				float totalSleepFloat = ( sleepDuration.getHours() * 60 ) + sleepDuration.getMinutes();
				Log.d( "SleepDur", String.valueOf( totalSleepFloat ) );

				if ( lastNightRec > 0 ) {
					// Example: 450 minutes against 480 gives 0.9375; 540 against 480 is capped to
					// 1.0.
					mSleepPercent = Math.min( totalSleepFloat / lastNightRec, 1.0f );
				} else {
					mSleepPercent = 0;
				}
			}
		}

		// sleepData must not be null. Its recommendation is in minutes; 450 gives 7 hours and 450
		// - 420 = 30 minutes.
		Duration recSleepDuration = new Duration( sleepData.getRecommendedSleepDuration() * 1000 * 60 );
		int recSleepHrs = (int) Math.floor( recSleepDuration.getStandardHours() );
		int recSleepMins = (int) ( Math.floor( recSleepDuration.getStandardMinutes() ) - ( recSleepHrs * 60 ) );

		String lastNightLabelText;
		// N/A gets no hours suffix.
		if ( mLastNightSleepString.equals( getContext().getString( R.string.na ) ) ) {
			lastNightLabelText = "";
		} else {
			lastNightLabelText = getContext().getString( R.string.view_sleep_dashboard_hrs_label ).toUpperCase();
		}
		// Cleared and refilled in place, not replaced, because the DynamicLayouts keep references
		// to these builders.
		mRecSleepSpan.clear();
		mLastNightSleepSpan.clear();

		SpannableHelper.makeLabeledSpan(
				mRecSleepSpan,
				recSleepHrs + ":" + StringHelper.padMinutes( recSleepMins ),
				getResources().getString( R.string.view_sleep_dashboard_hrs_label ).toUpperCase(),
				getResources().getColor( R.color.accent_800 )
		);

		SpannableHelper.makeLabeledSpan(
				mLastNightSleepSpan,
				mLastNightSleepString,
				lastNightLabelText,
				getResources().getColor( R.color.primary_500 )
		);

		invalidate();
	}
}

/*
 * Draws a 270-degree activity dial: a thin gray arc, one labeled segment per workout sized by its
 * share of points, and an inflated inner layout drawn into the middle of the ring. init must run
 * first because it creates the paths, paints and inner child views that every other method uses.
 * onMeasure sets mSmallestSide, and onDraw rebuilds all ring rectangles from it on each pass.
 * setActivityData stores the summary, goal and remaining points and fills the inner texts.
 * selectActivity highlights one segment and shows its workout panel, while taps cycle the inner
 * panels only when nothing is selected.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.views.ActivitySuggestionView;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.api.objects.Workout;
import com.quarinia.reign.data.models.ActivityGoalRecommendation;
import com.quarinia.reign.data.models.ActivityInfo;
import com.quarinia.reign.data.models.ActivitySuggestion;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.enums.ActivityType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.DistanceHelper;
import com.quarinia.reign.helpers.MathHelper;
import com.quarinia.reign.view.LabeledTextView;

import java.util.List;

/**
 * The custom view paints the ring itself in onDraw and renders the inner child layout by hand, so
 * the inner views are never attached to a parent.
 */
public class ActivityDashboardRingView2 extends View {

	/**
	 * minimum percentage of points for any single activity
	 */
	public static final float MINIMUM_PERCENT_FOR_ACTIVITY = 0.08f;

	/**
	 * The inner panel that is currently showing, set only through showView; viewTouched reads it
	 * to decide the next panel.
	 */
	private ViewState currentViewState;
	/**
	 * The stroke width of the gray arc, converted from dp to pixels once per instance.
	 */
	private final float BASE_GRAY_RING_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
	/**
	 * The label text size in pixels; multiples of it reserve room around the ring for labels drawn
	 * along the segments.
	 */
	private final float SEGMENT_LABEL_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
	/**
	 * The gap in degrees left between consecutive segments; it is added before every segment
	 * except the first.
	 */
	private final float SPACER_ANGLE = 2f;
	private final float SEGMENT_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	/**
	 * The arc starts at 135 degrees and sweeps 270 degrees, so it ends at 405; drawSegments clamps
	 * every segment to that end.
	 */
	private final int CIRCLE_START_ANGLE = 135;
	private final int CIRCLE_END_SWEEP_ANGLE = 270;
	private final int INNER_VIEW_PADDING = 50;
	private final int BOTTOM_MARGIN_TO_REMOVE = 200;
	/**
	 * Raw pixels, not dp, added to the ring inset.
	 */
	private final int PADDING = 5;

	private Context context;
	private ActivitySummary activitySummary;
	private ActivityInfo activityInfo;
	private ActivityType selectedActivity = ActivityType.UNKNOWN;
	private float activityGoal;
	/**
	 * Goal points minus scored points, rounded; viewTouched compares it to choose the tap panel.
	 */
	private int remainingPoints;
	/**
	 * Scaled by 750 in viewTouched to form the threshold for the well-done panel.
	 */
	private float remainingPercentOfDay;
	/**
	 * The side of the square the ring is laid out in; the onMeasure and onSizeChanged overrides
	 * set it and onDraw derives every rectangle from it.
	 */
	private int mSmallestSide;
	private int viewHeight = 0;
	private boolean dataLoaded = false;
	//rectangle for the base gray ring
	private RectF baseGrayRingRectangle;
	//rectangle for the activity segments
	private RectF segmentRingRectangle;
	/**
	 * One segment width larger than the gray ring, so the selected segment is drawn outside the
	 * gray line.
	 */
	private RectF selectedSegmentRingRectangle;
	//rectangle for the inner areas in the view
	private RectF innerTextRectangle;
	private RectF innerTextViewRectangle;
	//paint object for the base gray circle ring
	private Path baseGrayCirclePath;
	private Path segmentPath;
	private Path selectedSegmentPath;
	private Paint grayCirclePaint;
	private Paint segmentPaint;
	private Paint selectedSegmentPaint;
	private Paint segmentLabelPaint;

	private LinearLayout textViewsLayout;
	private LinearLayout overallPercentageView;
	private LinearLayout recommendationView;
	private RelativeLayout goalAchievedView;
	private LinearLayout wellDoneView;
	private LinearLayout workoutView;
	private LabeledTextView textPoints;
	private TextView textCalories;
	private TextView textDistance;
	private LabeledTextView overallPercent;
	private TextView activityScoreValue;
	private TextView labelWorkout;
	private TextView labelDistance;
	private TextView textDuration;
	private View distanceLayout;
	private ImageView imageWorkout;
	private ActivitySuggestionView firstActivity;
	private ActivitySuggestionView secondActivity;

	public ActivityDashboardRingView2(final Context context) {
		super(context);
		init(context);
	}

	public ActivityDashboardRingView2(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActivityDashboardRingView2(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		Log.d(getClass().getSimpleName(), "onDraw");
		super.onDraw(canvas);
		// The rectangles are allocated once and then overwritten on every draw to avoid new
		// allocations while drawing.
		if (baseGrayRingRectangle == null) {
			baseGrayRingRectangle = new RectF();
		}
		if (segmentRingRectangle == null) {
			segmentRingRectangle = new RectF();
		}
		if (selectedSegmentRingRectangle == null) {
			selectedSegmentRingRectangle = new RectF();
		}
		if (innerTextRectangle == null) {
			innerTextRectangle = new RectF();
		}
		float left = 0;
		float top = 0;
		// Each side is inset by the gray ring width, two label heights and the padding. For
		// example, with a 2 px ring width and 20 px labels, the inset is 2 + 40 + 5 = 47 px, so a
		// 600 px side gives a ring box of 47..553.
		baseGrayRingRectangle.left = left + BASE_GRAY_RING_WIDTH + 2 * SEGMENT_LABEL_TEXT_SIZE + PADDING;
		baseGrayRingRectangle.top = top + BASE_GRAY_RING_WIDTH + 2 * SEGMENT_LABEL_TEXT_SIZE + PADDING;
		baseGrayRingRectangle.right = left + mSmallestSide - (BASE_GRAY_RING_WIDTH + 2 * SEGMENT_LABEL_TEXT_SIZE + PADDING);
		baseGrayRingRectangle.bottom = top + mSmallestSide - (BASE_GRAY_RING_WIDTH + 2 * SEGMENT_LABEL_TEXT_SIZE + PADDING);

		// The segment path is inset by half a segment width. The stroke is centered on the path,
		// so its outer edge lands on the gray ring line.
		float left2 = baseGrayRingRectangle.left + 0.5f * SEGMENT_WIDTH;
		float top2 = baseGrayRingRectangle.top + 0.5f * SEGMENT_WIDTH;
		float right2 = baseGrayRingRectangle.right - 0.5f * SEGMENT_WIDTH;
		float bottom2 = baseGrayRingRectangle.bottom - 0.5f * SEGMENT_WIDTH;

		segmentRingRectangle.left = left2;
		segmentRingRectangle.top = top2;
		segmentRingRectangle.right = right2;
		segmentRingRectangle.bottom = bottom2;

		// The selected path is pushed out by half a segment width, so its wider stroke lies mostly
		// outside the gray line and stands out from the unselected segments.
		left2 = baseGrayRingRectangle.left - 0.5f * SEGMENT_WIDTH;
		top2 = baseGrayRingRectangle.top - 0.5f * SEGMENT_WIDTH;
		right2 = baseGrayRingRectangle.right + 0.5f * SEGMENT_WIDTH;
		bottom2 = baseGrayRingRectangle.bottom + 0.5f * SEGMENT_WIDTH;

		selectedSegmentRingRectangle.left = left2;
		selectedSegmentRingRectangle.top = top2;
		selectedSegmentRingRectangle.right = right2;
		selectedSegmentRingRectangle.bottom = bottom2;

		// Three points on the segment circle bound the inner text box: its left edge comes from
		// the 225 point, its right edge and bottom from the 45 point, and its top from the 270
		// point pushed down by one segment width.
		final PointF point1 = MathHelper.calculatePointOnCircle(segmentRingRectangle.centerX(), segmentRingRectangle.centerY(),
				segmentRingRectangle.width() / 2, 225);
		final PointF point2 = MathHelper.calculatePointOnCircle(segmentRingRectangle.centerX(), segmentRingRectangle.centerY(),
				segmentRingRectangle.width() / 2, 45);
		final PointF point3 = MathHelper.calculatePointOnCircle(segmentRingRectangle.centerX(), segmentRingRectangle.centerY(),
				segmentRingRectangle.width() / 2, 270);

		innerTextRectangle.left = point1.x;
		innerTextRectangle.top = point3.y + SEGMENT_WIDTH;
		innerTextRectangle.right = point2.x;
		innerTextRectangle.bottom = point2.y;

		// A quarter of the height between the 45-degree point and the bottom of the square becomes
		// the downward shift applied in the translate below.
		final float bottomSpace = point2.y;
		final float middleChunk = mSmallestSide - bottomSpace;

		float scale = 1.12f;
		final float spaceToRemove = middleChunk / 4f;

		// The translate and scale apply only until the matching restore, so they do not leak into
		// later drawing. The 2-label-height x shift centers the square inside the width that
		// onMeasure widened by four label heights. The scale enlarges the ring by 12% around the
		// square's center.
		canvas.save();
		canvas.translate(2 * SEGMENT_LABEL_TEXT_SIZE, spaceToRemove);
		canvas.scale(scale, scale, mSmallestSide / 2, mSmallestSide / 2);

		baseGrayCirclePath.rewind();
		baseGrayCirclePath.addArc(baseGrayRingRectangle, CIRCLE_START_ANGLE, CIRCLE_END_SWEEP_ANGLE);
		canvas.drawPath(baseGrayCirclePath, grayCirclePaint);
		// In the layout editor there is no data, so a sample segment is drawn for previewing.
		if (isInEditMode()) {
			drawUnselectedSegment(canvas, "Running", 135, 90);
		}

		drawSegments(canvas);
		drawInnerViews(canvas);
		canvas.restore();

		Log.d("Canvas Clip Post Draw", canvas.getClipBounds().toString());
	}

	/**
	 * The inflated layout has no parent, so it must be measured and laid out here to exactly the
	 * inner box size; otherwise it would have no size to draw. It is then drawn with the canvas
	 * moved to the box's top-left corner.
	 */
	private void drawInnerViews(final Canvas canvas) {
		Log.d("Segment Rect", segmentRingRectangle.toShortString());
		textViewsLayout.measure(MeasureSpec.makeMeasureSpec((int) innerTextRectangle.width(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) innerTextRectangle.height(), MeasureSpec.EXACTLY));
		textViewsLayout.layout(0, 0, (int) innerTextRectangle.width(), (int) innerTextRectangle.height());

		canvas.save();
		canvas.translate(innerTextRectangle.left, innerTextRectangle.top);
		textViewsLayout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Each workout's share is its points divided by the total score once the goal is exceeded, or
	 * by the goal otherwise, so the segments fill the arc only after the goal is passed. Shares
	 * below 8% are raised to 8%, and the others are shrunk by the modifier to pay for that.
	 * Example: goal 1000, points 20 and 480 give shares .02 and .48 and a modifier of .875. That
	 * yields sweeps of 21.6 and 113.4 degrees, running from 135 to 156.6 and then, after the
	 * spacer, from 158.6 to 272.
	 */
	private void drawSegments(final Canvas canvas) {

		if (null != activitySummary) {
			final List<ActivityInfo> workoutInfo = activitySummary.getWorkoutActivitiesInfo();
			float currentEndAngle = CIRCLE_START_ANGLE;
			float currentEndSweepAngle;
			final float totalScore = activitySummary.getTotalScore();
			final float percentModifier = getModifierForMinimumPercent(workoutInfo, totalScore);
			for (int index = 0; index < workoutInfo.size(); index++) {
				final ActivityInfo activityInfo = workoutInfo.get(index);
				Log.d(activityInfo.getType().name(), "" + activityInfo.getPoints());
				if (index > 0) {
					currentEndAngle += SPACER_ANGLE;
				}
				float percent;
				if (totalScore > activityGoal) {
					percent = activityInfo.getPoints() / totalScore;
				} else {
					percent = activityInfo.getPoints() / activityGoal;
				}
				if (percent < MINIMUM_PERCENT_FOR_ACTIVITY) {
					percent = MINIMUM_PERCENT_FOR_ACTIVITY;
				} else {
					percent = percent * percentModifier;
					if (percent < MINIMUM_PERCENT_FOR_ACTIVITY) {
						percent = MINIMUM_PERCENT_FOR_ACTIVITY;
					}
				}
				/*  end angle and sweep angle are preset based on percentage*/
				currentEndSweepAngle = percent * CIRCLE_END_SWEEP_ANGLE;
				// Spacers and raised minimums can push the running angle past the arc end at 405
				// (135 + 270), so the last sweep is cut to what remains.
				if ((currentEndAngle + currentEndSweepAngle) > 405) {
					/*  adjust the end angle and sweep angle to be exactly how much of the arc
					** is available */
					currentEndSweepAngle = 405 - currentEndAngle;
				}

				// The type comparison decides whether a segment is highlighted. selectActivity
				// sets the selected type, and UNKNOWN is used when nothing is selected.
				if (activityInfo.getType() == selectedActivity) {
					drawSelectedSegment(canvas, getLocalizedActivityName(activityInfo), currentEndAngle, currentEndSweepAngle);
				}else
				{
					drawUnselectedSegment(canvas, getLocalizedActivityName(activityInfo), currentEndAngle, currentEndSweepAngle);
				}
				currentEndAngle += currentEndSweepAngle;
			}
		}
	}

	/**
	 * Returns the factor that keeps the summed share unchanged after small shares are raised to
	 * the minimum: (sum of all shares − count below minimum × 0.08) ÷ sum of shares at or above
	 * the minimum. Example: shares .02 and .48 give (.50 − .08) / .48 = .875. When every share is
	 * below the minimum, the divisor is zero, but drawSegments then takes the minimum branch for
	 * all segments and never uses the factor.
	 */
	private float getModifierForMinimumPercent(final List<ActivityInfo> workoutInfo, final float score) {
		int numberOfActivitiesBelowMinimumPercent = 0;
		float totalPercent = 0;
		float totalUnadjustedPercent = 0;
		for (final ActivityInfo activityInfo : workoutInfo) {
			final float percent;
			if (score > activityGoal) {
				percent = activityInfo.getPoints() / score;
			} else {
				percent = activityInfo.getPoints() / activityGoal;
			}
			if (percent < MINIMUM_PERCENT_FOR_ACTIVITY) {
				numberOfActivitiesBelowMinimumPercent++;
			} else {
				totalUnadjustedPercent += percent;
			}
			totalPercent += percent;
		}

		return (totalPercent - numberOfActivitiesBelowMinimumPercent * MINIMUM_PERCENT_FOR_ACTIVITY) / totalUnadjustedPercent;
	}

	/**
	 * The arc is rebuilt on the shared path before each segment, so a path never holds more than
	 * one segment. The label is drawn along the same path, shifted by a segment width less two
	 * ring widths.
	 */
	private void drawUnselectedSegment(Canvas canvas, String segmentLabel, float startAngle, float sweepAngle) {
		segmentPath.rewind();
		segmentPath.addArc(segmentRingRectangle, startAngle, sweepAngle);
		canvas.drawPath(segmentPath, segmentPaint);
		canvas.drawTextOnPath(segmentLabel, segmentPath, 0, -(SEGMENT_WIDTH - 2 * BASE_GRAY_RING_WIDTH), segmentLabelPaint);
	}

	/**
	 * Same as the unselected case but on the outer rectangle with the highlight paint; the label
	 * offset is unchanged.
	 */
	private void drawSelectedSegment(final Canvas canvas, final String segmentLabel, final float startAngle, final float sweepAngle) {
		selectedSegmentPath.rewind();
		selectedSegmentPath.addArc(selectedSegmentRingRectangle, startAngle, sweepAngle);
		canvas.drawPath(selectedSegmentPath, selectedSegmentPaint);
		canvas.drawTextOnPath(segmentLabel, selectedSegmentPath, 0, -(SEGMENT_WIDTH - 2 * BASE_GRAY_RING_WIDTH), segmentLabelPaint);
	}

	/**
	 * Every constructor ends here. Paths, paints and child view references are created once and
	 * reused by all draws and updates.
	 */
	private void init(final Context context) {
		// Makes sure onDraw runs for this view.
		setWillNotDraw(false); // important
		this.context = context;
		baseGrayCirclePath = new Path();
		segmentPath = new Path();
		selectedSegmentPath = new Path();
		grayCirclePaint = new Paint();
		grayCirclePaint.setColor(getResources().getColor(R.color.activity_dial_gray));
		grayCirclePaint.setAntiAlias(true);
		grayCirclePaint.setStyle(Paint.Style.STROKE);
		grayCirclePaint.setStrokeWidth(BASE_GRAY_RING_WIDTH);
		segmentPaint = new Paint();
		segmentPaint.setColor(getResources().getColor(R.color.activity_dial_gray));
		segmentPaint.setAntiAlias(true);
		segmentPaint.setStyle(Paint.Style.STROKE);
		segmentPaint.setStrokeWidth(SEGMENT_WIDTH);
		selectedSegmentPaint = new Paint();
		selectedSegmentPaint.setColor(getResources().getColor(R.color.primary_500));
		selectedSegmentPaint.setAntiAlias(true);
		selectedSegmentPaint.setStyle(Paint.Style.STROKE);
		// The highlight stroke is 5 px wider than a normal segment.
		selectedSegmentPaint.setStrokeWidth(SEGMENT_WIDTH + 5);
		segmentLabelPaint = new Paint();
		segmentLabelPaint.setColor(getResources().getColor(R.color.jaybird_dark_gray));
		segmentLabelPaint.setTextAlign(Paint.Align.RIGHT);
		segmentLabelPaint.setAntiAlias(true);
		segmentLabelPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		segmentLabelPaint.setTextSize(SEGMENT_LABEL_TEXT_SIZE);
		// Inflated with no root, so the layout stays detached and is measured and drawn manually
		// in drawInnerViews.
		textViewsLayout = (LinearLayout) inflate(context, R.layout.activity_ring_inner_text, null);
		overallPercentageView = (LinearLayout) textViewsLayout.findViewById(R.id.overallPercentageView);
		workoutView = (LinearLayout) textViewsLayout.findViewById(R.id.workoutView);
		recommendationView = (LinearLayout) textViewsLayout.findViewById(R.id.recommendationView);
		goalAchievedView = (RelativeLayout) textViewsLayout.findViewById(R.id.goalAchievedView);
		wellDoneView = (LinearLayout) textViewsLayout.findViewById(R.id.wellDoneView);
		overallPercent = (LabeledTextView) textViewsLayout.findViewById(R.id.overall_percentage);
		activityScoreValue = (TextView) textViewsLayout.findViewById(R.id.activity_score_value);
		labelWorkout = (TextView) textViewsLayout.findViewById(R.id.label_workout);
		imageWorkout = (ImageView) textViewsLayout.findViewById(R.id.image_workout);
		textPoints = (LabeledTextView) textViewsLayout.findViewById(R.id.text_points);
		labelDistance = (TextView) textViewsLayout.findViewById(R.id.label_distance);
		textCalories = (TextView) textViewsLayout.findViewById(R.id.text_calories);
		textDistance = (TextView) textViewsLayout.findViewById(R.id.text_distance);
		textDuration = (TextView) textViewsLayout.findViewById(R.id.activity_ring_duration_value);
		distanceLayout = textViewsLayout.findViewById(R.id.layout_distance);
		firstActivity = (ActivitySuggestionView) textViewsLayout.findViewById(R.id.activity_dial_suggestion_one);
		secondActivity = (ActivitySuggestionView) textViewsLayout.findViewById(R.id.activity_dial_suggestion_two);
		// The view starts on the overall percentage panel.
		currentViewState = ViewState.MAIN_VIEW;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The ring is sized from the smaller requested side, or from the width alone when the height
		// is unspecified. Four label heights are added to the width to leave room for labels on
		// both sides.
		mSmallestSide = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.getSize(widthMeasureSpec)
				: Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		// The width includes four label heights beyond the ring square, which onDraw offsets by
		// two of them to center the ring.
		setMeasuredDimension(mSmallestSide + (int) (4 * SEGMENT_LABEL_TEXT_SIZE), mSmallestSide);
		invalidate();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		Log.d("onSizedChanged", w + "," + h + "," + oldw + "," + oldh);
		// The side is recomputed from the size actually assigned, which can differ from what
		// onMeasure requested.
		mSmallestSide = Math.min(MeasureSpec.getSize(w), MeasureSpec.getSize(h));

		super.onSizeChanged(mSmallestSide + (int) (4 * SEGMENT_LABEL_TEXT_SIZE), mSmallestSide, oldw, oldh);
		invalidate();
	}

	/**
	 * The recommendation's goal wins, and user's initial goal is used only when there is none, so
	 * user must be non-null in that case. A null summary counts as zero points. suggestions must
	 * be non-null. Example: goal 1000 and score 600 give remainingPoints 400 and show "60" and
	 * "600/1000".
	 */
	public void setActivityData(final ActivitySummary activitySummary, final ActivityGoalRecommendation activityGoalRecommendation,
			final List<ActivitySuggestion> suggestions, final float remainingPercentOfDay, final User user) {
		this.activitySummary = activitySummary;
		if (null != activityGoalRecommendation) {
			activityGoal = activityGoalRecommendation.getCurrentActivityGoal();
		}else {
            activityGoal = (float) user.getInitialGoal();
        }
		int totalScore = 0;
		if(activitySummary != null) {
            totalScore = activitySummary.getTotalScore();
        }
		remainingPoints = Math.round(activityGoal) - totalScore;
		this.remainingPercentOfDay = remainingPercentOfDay;
        float goalPercent =0;
        // A goal of zero or less leaves the percentage at 0 instead of dividing by it.
        if(activityGoal >0){
            goalPercent = (totalScore / activityGoal) * 100;
        }
		overallPercent.setText(String.valueOf((int) goalPercent));
		activityScoreValue.setText(totalScore + "/" + Math.round(activityGoal));
		setActivitySuggestions(suggestions);
		dataLoaded = true;
		invalidate();
	}

	/**
	 * A non-null activity fills the workout panel and shows it in place of the overall percentage;
	 * showView first makes that percentage visible, then it is hidden again. Null clears the
	 * selection, so no segment is highlighted and the workout panel is hidden.
	 */
	public void selectActivity(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;

		if (null != activityInfo) {
			selectedActivity = activityInfo.getType();
			setActivityDataInnerViews(activityInfo);
			showView(ViewState.MAIN_VIEW);
			overallPercentageView.setVisibility(GONE);
			workoutView.setVisibility(VISIBLE);
		}else {
            selectedActivity = ActivityType.UNKNOWN;
            showView(ViewState.MAIN_VIEW);
            workoutView.setVisibility(GONE);
        }

		invalidate();
	}
	/**
	 * Types without a localized string fall back to the enum constant's name.
	 */
	private String getLocalizedActivityName(ActivityInfo activityInfo)
    {
        String name;
        switch (activityInfo.getType())
        {

            case SWIM:
                name = getResources().getString(R.string.activity_swimming_short);
                break;
            case WALK:
                name = getResources().getString(R.string.activity_walking);
                break;
            case RUN:
                name = getResources().getString(R.string.activity_running);
                break;
            case CYCLE:
                name = getResources().getString(R.string.activity_biking);
                break;
            case GENERAL_ACTIVITY:
                name = getResources().getString(R.string.activity_general);
                break;
            case GENERAL_SPORT:
                name = getResources().getString(R.string.activity_sport);
                break;
            default:
                name = activityInfo.getType().name();
                break;
        }
        return name;
    }

	/**
	 * Always returns true so the view keeps receiving the gesture; only the finger lift acts as a
	 * tap.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("Activiy Dial", "TOUCHED");
			viewTouched();
		}// end if event.getAction() == MotionEvent.ACTION_UP

		return true;
	}

	/**
	 * Taps cycle panels only when no activity is selected. From the main panel, remainingPoints of
	 * 1 or less shows goal achieved. Otherwise points below remainingPercentOfDay × 750 show well
	 * done and the rest show recommendations. For example, at 0.5 the threshold is 375, so 300
	 * remaining gives well done and 500 gives recommendations. Any non-main panel returns to main.
	 */
	private void viewTouched() {
		if (null == activityInfo) {
			Log.d("Current View State",currentViewState.name());
			workoutView.setVisibility(GONE);
			if (currentViewState == ViewState.MAIN_VIEW) {
				if (remainingPoints <= 1) {
					showView(ViewState.GOAL_ACHIEVED_VIEW);
				} else if (remainingPoints < remainingPercentOfDay * 750f) {
					showView(ViewState.WELL_DONE_VIEW);
				} else {
					showView(ViewState.RECOMMENDATION_VIEW);
				}
			} else {
				showView(ViewState.MAIN_VIEW);
			}
			invalidate();
		}
	}

	/**
	 * Fills the workout panel: points are truncated, calories are rounded and duration is rounded
	 * to whole seconds before formatting. Distance and its unit appear only for running, using the
	 * current user's metric setting.
	 */
	private void setActivityDataInnerViews(final ActivityInfo estimatedActivityScore) {
		final Workout.Type type = estimatedActivityScore.getType().getType();
		imageWorkout.setImageResource(type.resGreen);
		labelWorkout.setText(getLocalizedActivityName(estimatedActivityScore));
		textPoints.setText(String.valueOf((int) estimatedActivityScore.getPoints()));
		textCalories.setText(String.valueOf(Math.round(estimatedActivityScore.getCalories())));
		textDuration.setText(DateHelpers.formatSecondsToTimeString(Math.round(estimatedActivityScore.getDuration())));
		if (type.equals(Workout.Type.RUNNING)) {
			final boolean isMetric = JaybirdApplication.getCurrentUser().isMetric();
			final DistanceHelper distanceHelper = new DistanceHelper();
			distanceLayout.setVisibility(VISIBLE);
			textDistance.setText(distanceHelper.getDistanceDisplayString(estimatedActivityScore.getDistance(), isMetric));
			int resId = DistanceHelper.getUnitResId(isMetric);
			labelDistance.setText(resId);
		} else {
			distanceLayout.setVisibility(GONE);
		}
	}

	/**
	 * Only the first two suggestions are shown, and any further entries are ignored.
	 */
	private void setActivitySuggestions(final List<ActivitySuggestion> suggestions) {
		if (suggestions.size() > 0) {
			final ActivitySuggestion suggestionOne = suggestions.get(0);
			firstActivity.setWorkoutType(suggestionOne.getActivity().getType());
			firstActivity.setTime(suggestionOne.getMinutesSuggested());
		}
		if (suggestions.size() > 1) {
			final ActivitySuggestion suggestionTwo = suggestions.get(1);
			secondActivity.setWorkoutType(suggestionTwo.getActivity().getType());
			secondActivity.setTime(suggestionTwo.getMinutesSuggested());
		}
	}

	/**
	 * All four inner panels are hidden before the requested one is shown, so at most one is
	 * visible. The workout panel is not touched here, so callers set it themselves.
	 */
	private void showView(final ViewState viewState) {
		currentViewState = viewState;
		overallPercentageView.setVisibility(GONE);
		recommendationView.setVisibility(GONE);
		goalAchievedView.setVisibility(GONE);
		wellDoneView.setVisibility(GONE);
		switch (viewState) {
		case MAIN_VIEW:
			overallPercentageView.setVisibility(VISIBLE);
			break;
		case RECOMMENDATION_VIEW:
			recommendationView.setVisibility(VISIBLE);
			break;
		case WELL_DONE_VIEW:
			wellDoneView.setVisibility(VISIBLE);
			break;
		case GOAL_ACHIEVED_VIEW:
			goalAchievedView.setVisibility(VISIBLE);
			break;
		}
	}

	/**
	 * One value per inner panel, and showView makes the matching panel the only visible one.
	 */
	private enum ViewState {
		MAIN_VIEW, RECOMMENDATION_VIEW, WELL_DONE_VIEW, GOAL_ACHIEVED_VIEW
	}
}

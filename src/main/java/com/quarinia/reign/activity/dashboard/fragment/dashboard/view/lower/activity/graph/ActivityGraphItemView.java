/*
 * Builds one row of an activity timeline graph from a Moment and animates it between a compact
 * closed form and an expanded open form showing duration, calories, distance and step figures.
 * start() must run first, because it looks up the child views and reads the colors and dimensions
 * that every later method uses. setWorkoutAdapterItem() binds an item, fills the text and
 * visibility per moment type, and derives the open and closed minimum heights from the moment's
 * time span. The open/closed state is stored on the bound WorkoutGraphAdapterItem rather than in
 * the view. startAnimation(), toggleState() and updateVisualAnimState() all read that state, and
 * the animator listeners write it back as each transition starts, ends or is cancelled.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.activity.graph.WorkoutGraphAdapterItem.AnimState;
import com.quarinia.reign.data.api.objects.Workout;
import com.quarinia.reign.data.models.Moment;
import com.quarinia.reign.enums.MomentType;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.DistanceHelper;
import com.quarinia.reign.view.anim.IAnimatableView;

import io.explod.android.app.view.anim.AnimConstants;
import io.explod.android.app.view.anim.PropertyAnimator;
import io.explod.android.app.view.anim.PropertyAnimatorSet;
import io.explod.android.app.view.anim.SimpleAnimatorListener;
import io.explod.android.app.view.group.EasyRelativeLayout;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The AnimState of the bound item is the state this view reads and writes. Each transition is a
 * single PropertyAnimatorSet held in the animations field, so only one open or close animation can
 * be tracked at a time.
 */
public class ActivityGraphItemView extends EasyRelativeLayout implements IAnimatableView {
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

  /**
   * Durations and delays are in milliseconds and are handed to the animators. Title labels are
   * staggered by ANIM_LABEL_TITLE_DELAY, and value groups by ANIM_LABEL_VALUE_DELAY plus
   * ANIM_LABEL_ALPHA_SEG_DELAY for each view inside a group.
   */
  private static final int ANIM_HEADER_DURATION = 325;
  private static final Interpolator ANIM_HEIGHT_INTERP = AnimConstants.INTERP_DECELERATE;
  private static final int ANIM_HEIGHT_DURATION = 225;
  private static final Interpolator ANIM_HEADER_INTERP = AnimConstants.INTERP_DECELERATE;
  private static final TypeEvaluator<?> ANIM_RGB_EVAL = AnimConstants.EVAL_ARGB;
  private static final int ANIM_LABEL_TITLE_DELAY = 100;
  private static final int ANIM_LABEL_TITLE_DURATION = 225;
  private static final Interpolator ANIM_LABEL_TITLE_INTERP = AnimConstants.INTERP_DECELERATE;
  private static final int ANIM_LABEL_VALUE_DELAY = 100;
  private static final int ANIM_LABEL_ALPHA_DURATION = 225;
  private static final Interpolator ANIM_LABEL_ALPHA_INTERP = AnimConstants.INTERP_DECELERATE;
  private static final int ANIM_LABEL_ALPHA_SEG_DELAY = 25;

  /**
   * The closed height is this fraction of the open height. For example, an open height of 480
   * gives a closed height of 393.
   */
  private static final float DURATION_CLOSED_HEIGHT_FACTOR = 0.82f;

  private ViewGroup vgHeader;
  private ViewGroup vgBody;
  private ViewGroup vgData;
  private View divider;

  private TextView textTime;
  private ImageView icon;
  private TextView textActivity;
  private TextView labelTime;
  private TextView textHours;
  private TextView labelHours;
  private TextView textMinutes;
  private TextView labelMinutes;
  private TextView labelCalories;
  private TextView labelDistance;
  private TextView labelAction;
  private TextView textCalories;
  private TextView textDistance;
  private TextView labelUnit;
  private TextView textAction;
  private TextView textAlsoIncluded;
  private LinearLayout alsoIncludedGroup;

  private Moment mMoment;
  /**
   * Holds the set that is currently running so cancelOpenCloseAnimation() can stop it. It is null
   * when nothing has been started since the last cancel.
   */
  private PropertyAnimatorSet animations;

  private View[] titleViews;
  private View[] dataViews;
  /**
   * These are pixel minimums computed from the moment's start and end in setWorkoutAdapterItem().
   * Both the settled-state setters and the height animators move between them.
   */
  private int minHeightOpen;
  private int minHeightClose;

  private int iconPaddingSmall;
  private int iconPaddingLarge;

  private int colorGray;
  private int colorGreen;

  private float headerTextSizeSmall;
  private float headerTextSizeBig;

  /**
   * Only bound through setWorkoutAdapterItem(). Methods that call item.getAnimState() without a
   * null check need this to be set first.
   */
  private WorkoutGraphAdapterItem item;

  private Context mContext;

  public ActivityGraphItemView(Context context) {
    super(context);
  }

  public ActivityGraphItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ActivityGraphItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void start(Context context) {
    // All view lookups happen here, so any method that touches a child view fails if it runs
    // before start().
    super.start(context);
    mContext = context;
    Resources res = getResources();
    // These packed ARGB ints are the resting header text colors and also the endpoints of the
    // ARGB-evaluated textColor animation.
    colorGray = -10790053;
    colorGreen = -3285959;

    headerTextSizeSmall = res.getDimension(R.dimen.text_size_smaller_dp);
    headerTextSizeBig = res.getDimension(R.dimen.text_size_small_dp);

    iconPaddingSmall = (int) res.getDimension(R.dimen.view_activity_graph_item_icon_padding_small);
    iconPaddingLarge = (int) res.getDimension(R.dimen.view_activity_graph_item_icon_padding_large);

    vgHeader = (ViewGroup) findViewById(R.id.vg_header);
    textTime = (TextView) vgHeader.findViewById(R.id.text_time);
    icon = (ImageView) vgHeader.findViewById(R.id.image_icon);
    textActivity = (TextView) vgHeader.findViewById(R.id.text_activity);

    vgBody = (ViewGroup) findViewById(R.id.vg_body);
    divider = findViewById(R.id.view_divider);
    vgData = (ViewGroup) findViewById(R.id.vg_data);
    labelTime = (TextView) vgData.findViewById(R.id.label_time);
    textHours = (TextView) vgData.findViewById(R.id.text_hours);
    labelHours = (TextView) vgData.findViewById(R.id.label_hours);
    textMinutes = (TextView) vgData.findViewById(R.id.text_minutes);
    labelMinutes = (TextView) vgData.findViewById(R.id.label_minutes);
    labelCalories = (TextView) vgData.findViewById(R.id.label_calories);
    textCalories = (TextView) vgData.findViewById(R.id.text_calories);
    labelDistance = (TextView) vgData.findViewById(R.id.label_distance);
    textDistance = (TextView) vgData.findViewById(R.id.text_distance);
    labelUnit = (TextView) vgData.findViewById(R.id.label_unit);
    labelAction = (TextView) vgData.findViewById(R.id.label_action);
    textAction = (TextView) vgData.findViewById(R.id.text_action);

    // The order of this array sets the resting rows in resetTitleY(): index i sits at i times the
    // detail line height.
    titleViews = new View[]{labelTime, labelCalories, labelDistance, labelAction};
    // This array lists every label and value that the settled-state setters fade fully in or out
    // in one step.
    dataViews = new View[]{labelTime, labelCalories, labelDistance, labelAction, textHours,
        labelHours, textMinutes, labelMinutes, textCalories, textDistance, labelUnit, textAction};

    alsoIncludedGroup = (LinearLayout) findViewById(R.id.group_also_included);
    textAlsoIncluded = (TextView) findViewById(R.id.text_also_included);
  }

  @Override
  public void setFonts(Context context) {
  }

  @Override
  public int getLayoutId() {
    return R.layout.view_activity_graph_item;
  }

  public void setWorkoutAdapterItem(WorkoutGraphAdapterItem item) {
    // A running set is stopped before the fields change. Its listeners read this.item when they
    // fire, so without this step they could overwrite the state of the newly bound item.
    cancelOpenCloseAnimation();

    this.item = item;

    Moment moment = item.getMoment();
    mMoment = moment;
    int duration = moment.getDuration();

    Resources res = getResources();
    textTime.setText(DateHelpers.formatTime12or24(moment.getStart(), mContext));

    String name = "";
    // The group is hidden by default here and shown again only by showAlsoIncludedActivities(),
    // which runs only in the ACTIVE and INACTIVE cases.
    alsoIncludedGroup.setVisibility(View.GONE);
    switch (moment.getMomentType()) {
      case ACTIVE: {
        Workout.Type primaryType = moment.getPrimaryActivityType();
        Workout.Type secondaryType = moment.getSecondaryActivityType();
        if (primaryType != null) {
          icon.setVisibility(VISIBLE);
          icon.setImageResource(primaryType.resGray);
          name = res.getString(primaryType.resWorkoutName);
        } else {
          icon.setVisibility(GONE);
        }
        if (secondaryType != null) {
          name += " + " + res.getString(secondaryType.resWorkoutName);
        }

        // Calories are floored, so 245.9 is shown as 245.
        int calories = (int) Math.floor(moment.getCalories());
        textCalories.setText(String.valueOf(calories));

        boolean useMetric = useMetric();
        // updateMetric() writes a converted distance and the unit label. The parsed display string
        // below then replaces the distance text, and if parsing throws, the value from
        // updateMetric() stays.
        updateMetric(useMetric);

        DistanceHelper distanceHelper = new DistanceHelper();
        String distanceDisplayString = distanceHelper.getDistanceDisplayString(moment.getDistance(),useMetric);
        NumberFormat format = NumberFormat.getInstance();
        try {
          // NumberFormat.getInstance() parses in the default locale, so the display string has to
          // use that locale's number format to parse.
          Number number = format.parse(distanceDisplayString);
          float distanceConverted = number.floatValue();
          textDistance.setText(distanceConverted + "");
        } catch (ParseException e) {
          e.printStackTrace();
        }

        int actions = moment.getSteps();
        textAction.setText(String.valueOf(actions));

        textAction.setVisibility(VISIBLE);
        labelAction.setVisibility(VISIBLE);

        textCalories.setVisibility(VISIBLE);
        labelCalories.setVisibility(VISIBLE);
        labelDistance.setVisibility(VISIBLE);
        textDistance.setVisibility(VISIBLE);
        labelUnit.setVisibility(VISIBLE);

        // Swimming and biking keep the calories row but hide the step and distance rows, which
        // were made visible just above.
        if (primaryType == Workout.Type.SWIMMING || primaryType == Workout.Type.BIKING) {
          textAction.setVisibility(GONE);
          labelAction.setVisibility(GONE);
          labelDistance.setVisibility(GONE);
          textDistance.setVisibility(GONE);
          labelUnit.setVisibility(GONE);
        }

        showAlsoIncludedActivities(moment);

        divider.setBackgroundResource(R.drawable.gradient_green_vert);
        break;
      }
      case INACTIVE:
        name = getContext().getString(R.string.moments_inactive_name);
        icon.setImageResource(R.drawable.ic_grey_sedentary);
        icon.setVisibility(VISIBLE);
        hideLabelsAndAddDivider();

        // This call has to come after hideLabelsAndAddDivider(), which hides the also-included
        // group; calling it afterwards lets a non-empty list show the group again.
        showAlsoIncludedActivities(moment);
        break;
      case CHARGING:
        icon.setVisibility(GONE);
        name = getContext().getString(R.string.moments_charging_name);
        icon.setImageResource(R.drawable.ic_grey_charging);
        icon.setVisibility(VISIBLE);
        hideLabelsAndAddDivider();
        break;
      case SLEEP:
        hideLabelsAndAddDivider();
        name = getContext().getString(R.string.moments_sleep_name);
        icon.setImageResource(Workout.Type.SLEEP.resGray);
        icon.setVisibility(VISIBLE);
        break;
      case NONUSE:
        hideLabelsAndAddDivider();
        name = getContext().getString(R.string.moments_nonuse_name);
        icon.setImageResource(R.drawable.ic_grey_nonuse);
        icon.setVisibility(VISIBLE);
        break;
      default:
        break;
    }
    // Every header gets a dash prefix, so "Running" becomes "— Running". A moment type with no
    // case here shows just the dash and a space.
    name = String.format("%s %s", "—", name);
    textActivity.setText(name);

    // A duration of 5430 gives floor(5430 / 3600) = 1 hour and floor((5430 % 3600) / 60) =
    // floor(30.5) = 30 minutes.
    int hours = (int) Math.floor(duration / 3600f);
    int minutes = (int) Math.floor((duration % 3600) / 60f);
    textHours.setText(String.valueOf(hours));
    textMinutes.setText(String.valueOf(minutes));

    // calculate the min height of the layout from the moment's duration
    DateTime end = new DateTime(moment.getEnd());
    DateTime start = new DateTime(moment.getStart());
    // The height scales at one pixel per 7500 ms of the moment's span. A one-hour moment gives
    // 3,600,000 / 7500 = 480 for the open height and (int) (480 * 0.82) = 393 for the closed
    // height.
    long h = (end.getMillis() - start.getMillis()) / 7500;
    minHeightOpen = (int) h;
    minHeightClose = (int) (h * DURATION_CLOSED_HEIGHT_FACTOR);
    setMinimumHeight(minHeightClose);

    // The item's stored state is shown right away without animating. An item that was mid-opening
    // is snapped fully open, and any other state is snapped closed.
    AnimState state = item.getAnimState();
    if (state == AnimState.OPEN || state == AnimState.OPENING) {
      setOpenState();
    } else {
      setClosedState();
    }
  }

  private void showAlsoIncludedActivities(Moment moment) {
    List<Workout.Type> additionalTypes = moment.getAdditionalActivityTypes();
    // An empty list leaves the group's visibility as it was. Otherwise the text is cleared and
    // each name is added on its own line, with a trailing newline after the last one.
    if (additionalTypes.size() > 0) {
      alsoIncludedGroup.setVisibility(VISIBLE);
      textAlsoIncluded.setText("");
      for (Workout.Type type : additionalTypes) {
        textAlsoIncluded.append(getContext().getString(type.resWorkoutName) + "\n");
      }
    }
  }

  private void hideLabelsAndAddDivider() {
    labelCalories.setVisibility(GONE);
    textCalories.setVisibility(GONE);
    labelDistance.setVisibility(GONE);
    textDistance.setVisibility(GONE);
    labelUnit.setVisibility(GONE);
    labelAction.setVisibility(GONE);
    textAction.setVisibility(GONE);
    // Non-active moment types show only the time row and the gray divider. The ACTIVE case sets
    // the green gradient divider instead.
    alsoIncludedGroup.setVisibility(GONE);

    divider.setBackgroundResource(R.drawable.gray_vert);
  }


  protected int getUnitResId(boolean useMetric) {
    return useMetric ? R.string.view_activity_graph_item_label_kilometers
            : R.string.view_activity_graph_item_label_miles;
  }

  private boolean useMetric() {
    // isInEditMode() is true in the layout editor, where no value has been set, so the preview
    // always shows metric. At runtime, isMetric defaults to false until setMetric() is called.
    return isInEditMode() || isMetric;
  }


  private boolean isMetric;

  /**
   * Only stores the flag. Text already displayed changes only when setWorkoutAdapterItem() or
   * updateMetric() runs again.
   */
  public void setMetric(boolean isMetric) {
    this.isMetric = isMetric;
  }

  public void updateMetric(boolean isMetric) {
    if (mMoment != null) {
      Workout.Type type = mMoment.getPrimaryActivityType();
      if (type != Workout.Type.SEDENTARY) {
        // The stored distance is divided by 1000 and multiplied by 0.621371 for miles. A distance
        // of 5000 shows "5.0" in metric or about 3.106855 otherwise.
        float distanceTotal = mMoment.getDistance() / 1000f * (isMetric ? 1f : .621371f);
        textDistance.setText(String.valueOf(distanceTotal));
        int unitResId = getUnitResId(isMetric);
        labelUnit.setText(unitResId);
      }
    }
  }

  public void updateVisualAnimState() {
    if (item == null) {
      setClosedState();
      return;
    }
    AnimState animState = item.getAnimState();

    // The in-between states are resolved to where they were heading and written back to the item,
    // so a rebind or redraw never leaves the item stuck in OPENING or CLOSING.
    switch (animState) {
      case OPEN:
        setOpenState();
        break;
      case OPENING:
        item.setAnimState(AnimState.OPEN);
        setOpenState();
        break;
      case CLOSING:
        item.setAnimState(AnimState.CLOSED);
        setClosedState();
        break;
      case CLOSED:
        setClosedState();
        break;
    }
  }

  private synchronized void setOpenState() {
    // Only INACTIVE moments count as limited. They keep the gray header even when open, while
    // other types turn green.
    boolean isLimited = isLimitedDataDisplayed();

    textActivity.setTextColor(isLimited ? colorGray : colorGreen);
    setMinimumHeight(minHeightOpen);
    setIconPadding(iconPaddingLarge);

    vgData.setVisibility(VISIBLE);

    for (View v : dataViews) {
      v.setAlpha(1);
    }
    resetTitleY();
    // Both settled-state setters write to the bound item. setOpenState needs an item to be bound
    // before it is called.
    item.setAnimState(AnimState.OPEN);
  }

  /**
   * Unlike setOpenState(), this tolerates an unbound item, which is why updateVisualAnimState()
   * can fall back to it when item is null.
   */
  private synchronized void setClosedState() {
    textActivity.setTextColor(colorGray);
    setMinimumHeight(minHeightClose);
    setIconPadding(iconPaddingSmall);
    vgData.setVisibility(INVISIBLE);
    for (View v : dataViews) {
      v.setAlpha(0);
    }
    resetTitleY();
    if (item != null) {
      item.setAnimState(AnimState.CLOSED);
    }
  }

  /**
   * Puts each title label back on its row at i times the line height, so labelTime is at 0 and
   * labelAction at three lines. This undoes the 10 px offset that the open and close animations
   * apply.
   */
  private void resetTitleY() {
    float dim = getResources().getDimension(R.dimen.view_activity_graph_item_detail_line_height);

    for (int i = 0; i < titleViews.length; i++) {
      titleViews[i].setY(i * dim);
    }
  }

  public WorkoutGraphAdapterItem getWorkoutGraphAdapterItem() {
    return item;
  }

  @Override
  public void startAnimation(int id) {
    // The closed-state id snaps to closed from any state without animating. The other ids need a
    // bound item, since they read its state.
    if (id == R.id.anim_state_closed) {
      cancelOpenCloseAnimation();
      setClosedState();
    } else {
      AnimState animState = item.getAnimState();

      // Opening is accepted from CLOSED, or from CLOSING after cancelling the running set. Closing
      // mirrors this from OPEN or OPENING. Any other combination does nothing.
      if (id == ANIMATION_OPEN) {
        if (animState == AnimState.CLOSED) {
          open();
        } else if (animState == AnimState.CLOSING) {
          cancelOpenCloseAnimation();
          open();
        }
      } else if (id == ANIMATION_CLOSE) {
        if (animState == AnimState.OPEN) {
          close();
        } else if (animState == AnimState.OPENING) {
          cancelOpenCloseAnimation();
          close();
        }
      }
    }
  }

  public void cancelOpenCloseAnimation() {
    if (animations != null) {
      animations.cancel();
    }
    // The reference is cleared even when nothing is running, so calling this twice is harmless.
    animations = null;
  }

  public void close() {
    // The also-included group disappears at once instead of fading, while the rest of the row
    // animates closed.
    alsoIncludedGroup.setVisibility(GONE);
    animateClose();
  }

  public void open() {
    // The group is refilled from the current moment before the animation starts, because close()
    // hid it.
    showAlsoIncludedActivities(mMoment);

    animateOpen();
  }

  public void toggleState() {
    // Only the settled states can toggle. While the item is OPENING or CLOSING, neither check
    // passes and the call does nothing.
    if (canOpen()) {
      open();
    } else if (canClose()) {
      close();
    }
  }

  public boolean canOpen() {
    return item.getAnimState() == AnimState.CLOSED;
  }

  public boolean canClose() {
    return item.getAnimState() == AnimState.OPEN;
  }

  private boolean isLimitedDataDisplayed() {
    return mMoment.getMomentType() == MomentType.INACTIVE;
  }

  private void setIconPadding(int pad) {
    icon.setPadding(pad, pad, pad, pad);
  }

  private void animateOpen() {
    float dim = getResources().getDimension(R.dimen.view_activity_graph_item_detail_line_height);

    // vgData has to be visible before the fades begin, since setClosedState() left it INVISIBLE.
    vgData.setVisibility(VISIBLE);

    PropertyAnimatorSet set = new PropertyAnimatorSet();
    // Icon padding and minimum height grow together over the same duration, from the closed values
    // to the open ones.
    set.add(
            PropertyAnimator.ofInt(this, "iconPadding", iconPaddingSmall, iconPaddingLarge)
                    .setDuration(ANIM_HEIGHT_DURATION)
                    .setInterpolator(ANIM_HEIGHT_INTERP),
            PropertyAnimator.ofInt(this, "minimumHeight", minHeightClose, minHeightOpen)
                    .setDuration(ANIM_HEIGHT_DURATION)
                    .setInterpolator(ANIM_HEIGHT_INTERP)
    );

    boolean isLimited = isLimitedDataDisplayed();
    // For limited moments, the start and end colors are both gray, so this animator holds the
    // color steady.
    set.add(
            PropertyAnimator.ofInt(textActivity, "textColor", colorGray, isLimited ? colorGray : colorGreen)
                    .setDuration(ANIM_HEADER_DURATION)
                    .setInterpolator(ANIM_HEADER_INTERP)
                    .setEvaluator(ANIM_RGB_EVAL)
    );

    // Limited moments animate only the time and calories rows. Row i of titles pairs with row i of
    // allTextViewGroups below.
    TextView[] titles;
    if (isLimited) {
      titles = new TextView[]{labelTime, labelCalories};
    } else {
      titles = new TextView[]{labelTime, labelCalories, labelDistance,
          labelAction};
    }

    TextView[][] allValueTextViewGroups;
    if (isLimited) {
      allValueTextViewGroups = new TextView[][]{{textHours, textMinutes},
          {textCalories},};
    } else {
      allValueTextViewGroups = new TextView[][]{{textHours, textMinutes},
          {textCalories}, {textDistance}, {textAction}};
    }

    TextView[][] allTextViewGroups;
    if (isLimited) {
      allTextViewGroups = new TextView[][]{
          {textHours, labelHours, textMinutes, labelMinutes},
          {textCalories},};
    } else {
      allTextViewGroups = new TextView[][]{
          {textHours, labelHours, textMinutes, labelMinutes},
          {textCalories}, {textDistance, labelUnit}, {textAction}};
    }

    // Titles start at 0, 100, 200 and 300 ms. Values start at 100 and each view in a group adds 25
    // ms, with 100 ms added between groups. In the full layout this gives hours 100–175, calories
    // 300, distance 425 and unit 450, and steps 575.
    long labelDelay = 0;
    long valueDelay = ANIM_LABEL_VALUE_DELAY;
    for (int i = 0; i < titles.length; i++) {
      TextView title = titles[i];
      // Each title fades in while sliding up 10 px onto its row. The listener pins it to the row
      // if the slide ends or is cancelled.
      float y = (i * dim);
      title.setAlpha(0);
      set.add(
              PropertyAnimator.ofFloat(title, "alpha", 0, 1)
                      .setDuration(ANIM_LABEL_TITLE_DURATION)
                      .setStartDelay(labelDelay)
                      .setInterpolator(ANIM_LABEL_TITLE_INTERP),
              PropertyAnimator.ofFloat(title, "y", y + 10, y)
                      .setDuration(ANIM_LABEL_TITLE_DURATION)
                      .setStartDelay(labelDelay)
                      .setInterpolator(ANIM_LABEL_TITLE_INTERP)
                      .addListener(createYResetListener(title, y))
      );
      labelDelay += ANIM_LABEL_TITLE_DELAY;

      TextView[] allValueTextViews = allTextViewGroups[i];
      for (int j = 0; j < allValueTextViews.length; j++) {
        TextView valueTv = allValueTextViews[j];
        valueTv.setAlpha(0);
        set.add(
                PropertyAnimator.ofFloat(valueTv, "alpha", 0, 1)
                        .setDuration(ANIM_LABEL_ALPHA_DURATION)
                        .setStartDelay(valueDelay)
                        .setInterpolator(ANIM_LABEL_ALPHA_INTERP)
        );
        valueDelay += ANIM_LABEL_ALPHA_SEG_DELAY;
      }
      valueDelay += ANIM_LABEL_VALUE_DELAY;
    }

    // These listener callbacks keep the item's state in step with the set: OPENING when it starts
    // and OPEN when it ends. On start, the header text also gets a view animation whose fillAfter
    // keeps its final transform.
    set.addListener(new SimpleAnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
        item.setAnimState(AnimState.OPENING);

        // Animating title

        Animation shrinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.grow_activity_title);
        shrinkAnimation.reset();
        shrinkAnimation.setFillAfter(true);
        textActivity.clearAnimation();
        textActivity.startAnimation(shrinkAnimation);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        // If the set reports a cancel, the row is snapped to its fully open appearance, and
        // setOpenState() records OPEN on the item.
        setOpenState();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        item.setAnimState(AnimState.OPEN);
      }
    });

    setAnimations(set);
    set.start();
  }

  private void animateClose() {
    float dim = getResources().getDimension(R.dimen.view_activity_graph_item_detail_line_height);

    // This mirrors animateOpen() in reverse. Height and padding shrink to the closed values, and
    // the header color goes back to gray.
    PropertyAnimatorSet set = new PropertyAnimatorSet();
    set.add(
            PropertyAnimator.ofInt(this, "iconPadding", iconPaddingLarge, iconPaddingSmall)
                    .setDuration(ANIM_HEIGHT_DURATION)
                    .setInterpolator(ANIM_HEIGHT_INTERP),
            PropertyAnimator.ofInt(this, "minimumHeight", minHeightOpen, minHeightClose)
                    .setDuration(ANIM_HEIGHT_DURATION)
                    .setInterpolator(ANIM_HEIGHT_INTERP)
    );

    boolean isLimited = isLimitedDataDisplayed();

    set.add(
            PropertyAnimator.ofInt(textActivity, "textColor", isLimited ? colorGray : colorGreen, colorGray)
                    .setDuration(ANIM_HEADER_DURATION)
                    .setInterpolator(ANIM_HEADER_INTERP)
                    .setEvaluator(ANIM_RGB_EVAL)
    );

    TextView[] titles;
    if (isLimited) {
      titles = new TextView[]{labelTime, labelCalories};
    } else {
      titles = new TextView[]{labelTime, labelCalories, labelDistance,
          labelAction};
    }

    TextView[][] allValueTextViewGroups;
    if (isLimited) {
      allValueTextViewGroups = new TextView[][]{{textHours, textMinutes},
          {textCalories},};
    } else {
      allValueTextViewGroups = new TextView[][]{{textHours, textMinutes},
          {textCalories}, {textDistance}, {textAction},};
    }

    TextView[][] allTextViewGroups;
    if (isLimited) {
      allTextViewGroups = new TextView[][]{
          {textHours, labelHours, textMinutes, labelMinutes},
          {textCalories},};
    } else {
      allTextViewGroups = new TextView[][]{
          {textHours, labelHours, textMinutes, labelMinutes},
          {textCalories}, {textDistance, labelUnit}, {textAction}};
    }

    // The stagger timings match animateOpen(), but each title fades out while sliding 10 px down
    // from its row.
    long label_delay = 0;
    long value_delay = ANIM_LABEL_VALUE_DELAY;
    for (int i = 0; i < titles.length; i++) {
      TextView title = titles[i];
      float y = dim * i;
      title.setAlpha(1);
      set.add(
              PropertyAnimator.ofFloat(title, "alpha", 1, 0)
                      .setDuration(ANIM_LABEL_TITLE_DURATION)
                      .setStartDelay(label_delay)
                      .setInterpolator(ANIM_LABEL_TITLE_INTERP),
              PropertyAnimator.ofFloat(title, "y", y, y + 10)
                      .setDuration(ANIM_LABEL_TITLE_DURATION)
                      .setStartDelay(label_delay)
                      .setInterpolator(ANIM_LABEL_TITLE_INTERP)
                      .addListener(createYResetListener(title, y))
      );
      label_delay += ANIM_LABEL_TITLE_DELAY;

      TextView[] allValueTextViews = allTextViewGroups[i];
      // Inside each group the views fade in reverse order, so in the duration row labelMinutes
      // fades first and textHours last.
      for (int j = allValueTextViews.length - 1; j >= 0; j--) {
        TextView valueTv = allValueTextViews[j];
        valueTv.setAlpha(1);
        set.add(
                PropertyAnimator.ofFloat(valueTv, "alpha", 1, 0)
                        .setDuration(ANIM_LABEL_ALPHA_DURATION)
                        .setStartDelay(value_delay)
                        .setInterpolator(ANIM_LABEL_ALPHA_INTERP)
        );
        value_delay += ANIM_LABEL_ALPHA_SEG_DELAY;
      }
      value_delay += ANIM_LABEL_VALUE_DELAY;
    }

    set.addListener(new SimpleAnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {
        item.setAnimState(AnimState.CLOSING);

        // Animating title

        Animation shrinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shrink_activity_title);
        shrinkAnimation.reset();
        shrinkAnimation.setFillAfter(true);
        textActivity.clearAnimation();
        textActivity.startAnimation(shrinkAnimation);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        // If the set reports a cancel, the row is snapped fully closed and CLOSED is recorded on
        // the item.
        setClosedState();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        item.setAnimState(AnimState.CLOSED);
      }
    });

    setAnimations(set);
    set.start();
  }

  /**
   * This is the only place animations is assigned a set, which makes that set the one
   * cancelOpenCloseAnimation() stops.
   */
  private void setAnimations(PropertyAnimatorSet animations) {
    this.animations = animations;
  }

  /**
   * Both ending paths put the label back at its resting y, so an interrupted slide does not leave
   * it up to 10 px off its row.
   */
  private Animator.AnimatorListener createYResetListener(final View label, final float y) {
    return new SimpleAnimatorListener() {

      @Override
      public void onAnimationCancel(Animator animation) {
        label.setY(y);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        label.setY(y);
      }
    };
  }

  @Override
  public void setMinimumHeight(int minHeight) {
    // The body group is kept at the same minimum height as the row, so the settled-state setters
    // and the "minimumHeight" animators, which use this setter's name, resize both together.
    super.setMinimumHeight(minHeight);
    vgBody.setMinimumHeight(minHeight);
  }
}

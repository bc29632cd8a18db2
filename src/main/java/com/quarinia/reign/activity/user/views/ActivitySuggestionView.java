/*
 * A clickable card that shows a workout type's icon and name with zero-padded hours and minutes.
 * setTime splits a minute total into the two fields. A click on the root reports this view to an
 * optional listener.
 */
package com.quarinia.reign.activity.user.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.data.api.objects.Workout;

import io.explod.android.app.view.group.EasyLinearLayout;

public class ActivitySuggestionView extends EasyLinearLayout {

  private static final String TAG = "ActivitySuggestionView";
  private TextView mName;
  private TextView mHours;
  private TextView mMinutes;
  private ImageView mIcon;
  private IActivitySuggestionViewListener mListener;

  public ActivitySuggestionView(final Context context) {
    super(context);
  }

  public ActivitySuggestionView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ActivitySuggestionView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setFonts(final Context context) {}

  @Override
  public int getLayoutId() {
    return R.layout.view_activity_suggestion;
  }

  /**
   * Binds the child views. Every setter below dereferences them, so they must run only after
   * start.
   */
  @Override
  public void start(final Context context) {
    super.start(context);

    mName = (TextView) findViewById(R.id.tv_activity_name);
    mIcon = (ImageView) findViewById(R.id.image_activity_icon);
    mHours = (TextView) findViewById(R.id.tv_hours);
    mMinutes = (TextView) findViewById(R.id.tv_minutes);

    final View root = findViewById(R.id.root);
    root.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        if (mListener != null) {
          mListener.onViewClick(ActivitySuggestionView.this);
        }
      }
    });

  }

  /**
   * The Workout.Type value carries its own black icon and name resources.
   */
  public void setWorkoutType(final Workout.Type type) {
    mIcon.setImageResource(type.resBlack);
    mName.setText(type.resWorkoutName);
  }

  public void setHours(int hours) {

    // %02d pads to at least two digits: 5 becomes "05", and 123 stays "123".
    final String hrs = String.format("%02d", hours);
    mHours.setText(hrs);
  }

  public void setMinutes(int minutes) {
    final String min = String.format("%02d", minutes);
    mMinutes.setText(min);
  }

  /**
   * Hours are the whole hours in the total, and the modulo keeps the remainder. For example, 135
   * gives floor(2.25) = 2 hours and 135 % 120 = 15 minutes. For 45, hours is 0, so minutes stays
   * 45.
   */
  public void setTime(final int totalTimeInMinutes) {
    int hours = (int) Math.floor(totalTimeInMinutes / 60F);
    int minutes = totalTimeInMinutes;

    if (hours > 0) {
      minutes = minutes % (hours * 60);
    }

    // A negative total such as -30 gives floor(-0.5) = -1 hours, so both fields are reset to show
    // 00:00.
    if (totalTimeInMinutes < 0) {
      hours = 0;
      minutes = 0;
    }

    setHours(hours);
    setMinutes(minutes);
  }

  public void setListener(final IActivitySuggestionViewListener listener) {
    mListener = listener;
  }

  /**
   * The callback passes the clicked view itself, so one listener can serve several cards.
   */
  public interface IActivitySuggestionViewListener {
    void onViewClick(final ActivitySuggestionView view);
  }
}

/*
 * A clickable row that shows one activity type as an icon and a name, with an optional time label
 * underneath. The type comes from an XML attribute or from setActivitySetupType. The iconSelected
 * flag chooses between grey and green drawables, and setImage and setTitle redraw from the current
 * type. Clicks on the inflated root are forwarded to whatever listener setClickListener has stored
 * at that moment.
 */
package com.quarinia.reign.activity.user.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.enums.ActivityType;

public class ActivitySetupView2 extends RelativeLayout {

    /**
     * Stays WALK when the plain constructor is used or the attribute is absent.
     */
    private ActivityType activitySetupType = ActivityType.WALK;
    /**
     * Remembered so that setActivitySetupType redraws the icon in the same grey or green state.
     */
    private boolean iconSelected;
    private ImageView icon;
    private TextView activityName;
    private ImageView arrow;
    private TextView activityTimeSelection;

    /**
     * May be null. The root handler checks it at click time, so it can be set any time after
     * construction.
     */
    private OnClickListener onClickListener;

    public ActivitySetupView2(final Context context) {
        super(context);
        initView(context, null);
    }

    public ActivitySetupView2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ActivitySetupView2(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * The attributes are read before inflating so the first icon and title match the XML type.
     * Children are looked up right after inflate because setImage and setTitle dereference them.
     */
    private void initView(final Context context, final AttributeSet attrs){
        if (attrs != null) {
            // Attribute index 0 holds an integer used as an ordinal into ActivityType.values().
            // For example, 2 selects the third constant, and a missing attribute yields WALK's
            // ordinal. Recycling in finally releases the array even if the lookup throws.
            final TypedArray arr = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ActivitySetupView2,
                    0,
                    0);

            // Load the styles
            try {
                // Setup type
                activitySetupType = ActivityType.values()[
                        arr.getInt(
                                0,
                                ActivityType.WALK.ordinal())];
            }
            finally {
                arr.recycle();
            }
        }

        // Passing this as the root attaches the layout's children directly under this
        // RelativeLayout.
        inflate(context, R.layout.view_activity_setup, this);

        icon = (ImageView) findViewById(R.id.image_activity_icon);
        activityName = (TextView) findViewById(R.id.tv_activity_name);
        arrow = (ImageView) findViewById(R.id.image_arrow);
        activityTimeSelection = (TextView) findViewById(R.id.tv_activity_time_selection);

        // Every row starts grey (unselected), whatever its type.
        setImage(false);
        setTitle();

        final RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    /**
     * Stores the type and redraws the icon and the title for it.
     */
    public void setActivitySetupType(final ActivityType activitySetupType) {
        this.activitySetupType = activitySetupType;
        setImage(iconSelected);
        setTitle();
    }

    /**
     * Picks the grey drawable when unselected and the green one when selected. Any type outside
     * the five cases falls back to walking.
     */
    private void setImage(final boolean selected) {
        if (!selected) {
            switch (activitySetupType) {
                case WALK:
                    icon.setImageResource(R.drawable.ic_grey_walking);
                    break;
                case RUN:
                    icon.setImageResource(R.drawable.ic_grey_running);
                    break;
                case SWIM:
                    icon.setImageResource(R.drawable.ic_grey_swimming);
                    break;
                case CYCLE:
                    icon.setImageResource(R.drawable.ic_grey_biking);
                    break;
                case GENERAL_SPORT:
                    icon.setImageResource(R.drawable.ic_grey_sports);
                    break;
                default:
                    icon.setImageResource(R.drawable.ic_grey_walking);
                    break;
            }
        } else {
            switch (activitySetupType) {
                case WALK:
                    icon.setImageResource(R.drawable.ic_green_walking);
                    break;
                case RUN:
                    icon.setImageResource(R.drawable.ic_green_running);
                    break;
                case SWIM:
                    icon.setImageResource(R.drawable.ic_green_swimming);
                    break;
                case CYCLE:
                    icon.setImageResource(R.drawable.ic_green_biking);
                    break;
                case GENERAL_SPORT:
                    icon.setImageResource(R.drawable.ic_green_sports);
                    break;
                default:
                    icon.setImageResource(R.drawable.ic_green_walking);
                    break;
            }
        }
    }

    /**
     * Any type outside the five cases shows the walking name.
     */
    private void setTitle() {
        switch (activitySetupType) {
            case WALK:
                activityName.setText(getResources().getString(R.string.activity_walking));
                break;
            case RUN:
                activityName.setText(getResources().getString(R.string.activity_running));
                break;
            case SWIM:
                activityName.setText(getResources().getString(R.string.activity_swimming));
                break;
            case CYCLE:
                activityName.setText(getResources().getString(R.string.activity_biking));
                break;
            case GENERAL_SPORT:
                activityName.setText(getResources().getString(R.string.activity_sport));
                break;
            default:
                activityName.setText(getResources().getString(R.string.activity_walking));
                break;
        }
    }

    /**
     * Records the flag before redrawing. This override only swaps the icon drawable.
     */
    @Override
    public void setSelected(final boolean selected) {
        iconSelected = selected;
        setImage(selected);
    }

    public void setClickListener(final OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Only a GONE label is switched to VISIBLE. The text is set on every call, so an empty string
     * leaves the label visible but blank.
     */
    public void setActivityTimeSelection(final String timeSelection) {
        if (activityTimeSelection.getVisibility() == View.GONE) {
            activityTimeSelection.setVisibility(View.VISIBLE);
        }
        activityTimeSelection.setText(timeSelection);
    }
}

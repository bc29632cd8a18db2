/*
 * Wraps an inflated layout of two text views around an arrow image and gives setters for the texts
 * and the arrow's look. The arrow can be mirrored vertically with showUpArrow. Its rotation sign
 * depends on the opened flag, so setOpened has to be called before setArrowRotation for the
 * direction to match.
 */
package com.quarinia.reign.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;

public class SlidingUpPanelDividerView extends LinearLayout {
    LinearLayout mView;
    TextView mTextBeforeArrow, mTextAfterArrow;
    ImageView mArrowImage;
    private boolean opened;

    public SlidingUpPanelDividerView(Context context) {
        super(context);
        createView(context);
    }

    public SlidingUpPanelDividerView(Context context, AttributeSet attr) {
        super(context, attr);
        createView(context);
    }

    public SlidingUpPanelDividerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        createView(context);
    }

    public void createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate adds the layout's children to this view and returns this
        // view, so the child lookups search its subtree.
        mView = (LinearLayout) inflater.inflate(R.layout.view_sliding_up_panel_divider, this, true);
        mTextBeforeArrow = (TextView) mView.findViewById(R.id.divider_text_before_arrow);
        mTextAfterArrow = (TextView) mView.findViewById(R.id.divider_text_after_arrow);
        mArrowImage = (ImageView) mView.findViewById(R.id.divider_arrow);
    }

    public void setTextBeforeArrow(String text) {
        mTextBeforeArrow.setText(text);
    }

    public void setTextAfterArrow(String text) {
        mTextAfterArrow.setText(text);
    }

    /**
     * Both branches set the same drawable, and only the vertical scale differs: -1 mirrors it to
     * point the other way.
     */
    public void showUpArrow(boolean showUpArrow) {
        if (showUpArrow) {
            mArrowImage.setImageResource(R.drawable.divider_arrow);
            mArrowImage.setScaleY(1f);
        } else {
            mArrowImage.setImageResource(R.drawable.divider_arrow);
            mArrowImage.setScaleY(-1f);
        }
    }

    public void setArrowRotation(float degree) {
        // When opened, the angle is negated, so 90 becomes -90 and the arrow turns back the other
        // way.
        if(!opened){
            mArrowImage.setRotation(degree);
        }else {
            mArrowImage.setRotation(-degree);
        }
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}

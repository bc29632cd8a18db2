/*
 * Inflates a FAQ item into itself and shows a title plus a description that each tap on the item
 * shows or hides.
 */
package com.quarinia.reign.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;

/**
 * Display the title of goal zone faq, can click to show the description.
 *
 */

public class GoZoneFaqView extends LinearLayout {
  LinearLayout mView;

  public GoZoneFaqView(Context context) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, inflate returns this view, so mView is this same LinearLayout and
    // the click listener covers the whole item.
    mView = (LinearLayout) inflater.inflate(R.layout.view_go_zone_faq, this, true);

    mView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleDescription();
      }
    });
  }

  public void setTitle(String title) {
    TextView titleTextView = (TextView) mView.findViewById(R.id.faq_title);
    titleTextView.setText(title);
  }

  public void setDescription(String description) {
    TextView descriptionTextView = (TextView) mView.findViewById(R.id.faq_description);
    descriptionTextView.setText(description);
  }

  /**
   * Only GONE counts as hidden, so an INVISIBLE description becomes GONE on the first tap and
   * VISIBLE on the second.
   */
  private void toggleDescription() {
    TextView descriptionTextView = (TextView) mView.findViewById(R.id.faq_description);
    if (descriptionTextView.getVisibility() == View.GONE) {
      descriptionTextView.setVisibility(VISIBLE);
    } else {
      descriptionTextView.setVisibility(View.GONE);
    }
  }
}

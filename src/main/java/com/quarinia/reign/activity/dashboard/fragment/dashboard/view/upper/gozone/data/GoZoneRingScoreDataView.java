/*
 * Shows a go-zone score and suggestion as whole numbers, with the score block able to be hidden.
 * `start` caches the views that `setGoZoneRingData` and `showGoZoneScore` use, so it must have run
 * before either of those is called. `setFonts` finds its own views by id, so it does not depend on
 * `start`.
 */
package com.quarinia.reign.activity.dashboard.fragment.dashboard.view.upper.gozone.data;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.group.EasyLinearLayout;

public class GoZoneRingScoreDataView extends EasyLinearLayout {

    private TextView textScore;
    private TextView textSuggestion;
    private LinearLayout layoutScore;
    private TextView labelScore;

    public GoZoneRingScoreDataView(Context context) {
        super(context);
    }

    public GoZoneRingScoreDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoZoneRingScoreDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void start(Context context) {
        // Until these lookups run, the cached fields stay null, and the setters below would throw
        // on them.
        textScore = (TextView) findViewById(R.id.text_gzscore);
        textSuggestion = (TextView) findViewById(R.id.text_suggestion);
        layoutScore = (LinearLayout) findViewById(R.id.layout_gzscore);
        labelScore = (TextView) findViewById(R.id.label_score);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_gozone_ring_score_data;
    }

    @Override
    public void setFonts(Context context) {
        Typeface fontThin = JaybirdFonts.getFontThin(context);
        Typeface fontNormalThin = JaybirdFonts.getFontNormalThin(context);

        ((TextView)findViewById(R.id.text_goal)).setTypeface(fontThin);

        ((TextView)findViewById(R.id.label_score)).setTypeface(fontNormalThin);
        ((TextView)findViewById(R.id.label_suggestion)).setTypeface(fontNormalThin);
    }

    public void setGoZoneRingData(float score, float suggestion) {
        // The `(int)` casts truncate toward zero rather than round, so 72.9 shows as "72" and -0.5
        // shows as "0".
        textScore.setText(String.valueOf((int)score));
        textSuggestion.setText(String.valueOf((int)suggestion));
    }

    public void showGoZoneScore(boolean showScore) {
        // `GONE` rather than `INVISIBLE` removes the score block's space from the layout, so the
        // views around it close the gap.
        layoutScore.setVisibility(showScore ? View.VISIBLE : View.GONE);
        labelScore.setVisibility(showScore ? View.VISIBLE : View.GONE);
    }
}

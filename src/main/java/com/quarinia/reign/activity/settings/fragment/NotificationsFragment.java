/*
 * Inflates the notification settings layout and gives four of its labels a thin, bold typeface; no
 * setting values are read or stored here. setFonts finds the labels through mView, so it can only
 * run after onCreateView has assigned that view, which is why onCreateView calls it after
 * inflating.
 */
package com.quarinia.reign.activity.settings.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

/**
 * A fragment that allows the user to control the settings for notifications.
 *      -Inactivity Monitor
 *      -Voice reminders
 *      -Pop-up reminders
 */
public class NotificationsFragment extends Fragment {

    //Views
    View mView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_settings_notifications, container, false);

        setFonts(getActivity());

        return mView;
    }

    /**
     * Public, but it depends on mView already being inflated; calling it before onCreateView would
     * throw a NullPointerException on the null view.
     */
    public void setFonts(Context context) {
        Typeface font = JaybirdFonts.getFontNormalThin(context);

        // Set fonts
        ((TextView) mView.findViewById(R.id.settings_notifications_text_pop_up_reminders)).setTypeface(font, Typeface.BOLD);
        ((TextView) mView.findViewById(R.id.settings_notifications_inactivity_alert)).setTypeface(font, Typeface.BOLD);
        ((TextView) mView.findViewById(R.id.settings_notifications_inactivity_alert_description)).setTypeface(font, Typeface.BOLD);
        ((TextView) mView.findViewById(R.id.settings_notifications_voice_reminders)).setTypeface(font, Typeface.BOLD);

    }
}

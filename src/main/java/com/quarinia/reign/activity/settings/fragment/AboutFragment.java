/*
 * Shows the app's version name and the device firmware version, with a link that opens the
 * open-source licenses screen. onCreateView inflates the layout, fills both version fields and
 * applies fonts. The firmware text always comes from the static currentLocalFirmware field on the
 * application class. While the fragment is resumed, a broadcast receiver rewrites the firmware
 * field from that same static value, and if the value is null or empty on resume, a request
 * broadcast is sent first. The receiver is registered in onResume and unregistered in onPause, so
 * those two calls must stay paired.
 */
package com.quarinia.reign.activity.settings.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.settings.LicensesActivity;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.view.fonts.JaybirdFonts;

/**
 * A fragment that displays information about the app
 */
public class AboutFragment extends Fragment {

    //Views
    private View mView;
    private TextView mAppVersion;
    private TextView mFirmwareVersion;

    /**
     * Ignores the intent's contents and rereads the shared static firmware string, so the text
     * only changes if that field already holds the new value when the broadcast arrives.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFirmwareVersion.setText(JaybirdApplication.currentLocalFirmware);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (JaybirdApplication.currentLocalFirmware == null || JaybirdApplication.currentLocalFirmware.equals("")) {
            // Requests the firmware version only when none is cached; the reply is handled by the
            // receiver registered just below.
            getActivity().sendBroadcast(new Intent("com.quarinia.reign.request_firmware_version"));
        }

        // Each registration here is balanced by the unregister in onPause; moving either call to
        // another lifecycle step would unbalance them.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("com.quarinia.reign.firmware_version_received"));
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView ossLicenses = (TextView) mView.findViewById(R.id.oss_licenses);
        ossLicenses.setText(Html.fromHtml("<a href='#'>"+getString(R.string.title_activity_licenses)+"</a>"));
        ossLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), LicensesActivity.class);
                startActivity(i);
            }
        });


        mAppVersion = (TextView) mView.findViewById(R.id.app_version);
        mFirmwareVersion = (TextView) mView.findViewById(R.id.app_fw_version);

        PackageInfo pInfo;

        try {
            // Reads versionName for this app's own package; if the lookup throws, the exception is
            // printed and the app version text is left as the layout set it.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            mAppVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // May be null or empty at this point; the receiver fills it in later while the fragment is
        // resumed.
        mFirmwareVersion.setText(JaybirdApplication.currentLocalFirmware);

        setFonts(getActivity());

        GAHelper.sendScreenHit(getActivity().getApplicationContext(), this.getClass().getSimpleName());

        return mView;
    }

    private void setFonts(Context context) {
        Typeface font = JaybirdFonts.getFontNormalThin(context);

        // Set fonts
        mAppVersion.setTypeface(font, Typeface.BOLD);
        mFirmwareVersion.setTypeface(font, Typeface.BOLD);
        ((TextView) mView.findViewById(R.id.app_version_title)).setTypeface(font, Typeface.BOLD);
        ((TextView) mView.findViewById(R.id.app_fw_version_title)).setTypeface(font, Typeface.BOLD);

    }
}

/*
 * Builds the share section of the settings screen, where each of two social networks has a
 * connected row and a disconnected row in one inflated layout. onCreateView inflates the layout,
 * caches the rows and username labels in fields, gives every row a click listener, and hides both
 * connected rows. Tapping either row of a network calls that network's toggle method, which swaps
 * which of its two rows is visible. Row visibility is the only connection state kept. setFonts
 * looks its views up under mView, so it only works after onCreateView has inflated the layout.
 */
package com.quarinia.reign.activity.settings.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

/**
 * Fragment that contains the share options such as social networks for the settings screen
 */
public class ShareFragment extends Fragment {

    /**
     * Root of the inflated layout; null until onCreateView runs, and setFonts finds its labels
     * under it.
     */
    private View mView;
    private TextView mFacebookUsername;
    private LinearLayout mFacebookDisconnected;
    private LinearLayout mFacebookConnected;
    private TextView mTwitterUsername;
    private LinearLayout mTwitterDisconnected;
    private LinearLayout mTwitterConnected;

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_settings_share, container, false);
        mFacebookUsername = (TextView) mView.findViewById(R.id.settings_facebook_username);
        mFacebookDisconnected = (LinearLayout) mView.findViewById(R.id.settings_facebook_disconnected);
        mFacebookConnected = (LinearLayout) mView.findViewById(R.id.settings_facebook_connected);

        mTwitterUsername = (TextView) mView.findViewById(R.id.settings_twitter_username);
        mTwitterDisconnected = (LinearLayout) mView.findViewById(R.id.settings_twitter_disconnected);
        mTwitterConnected = (LinearLayout) mView.findViewById(R.id.settings_twitter_connected);

        // Both rows of a network call the same toggle, so tapping whichever row is showing flips
        // the pair.
        mFacebookDisconnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleFacebook();
            }
        });
        mFacebookConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleFacebook();
            }
        });
        mTwitterDisconnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleTwitter();
            }
        });
        mTwitterConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleTwitter();
            }
        });
        // Only the connected rows are hidden here; the disconnected rows keep the visibility the
        // layout gives them, which makes disconnected the starting state.
        mFacebookConnected.setVisibility(View.GONE);
        mFacebookUsername.setText("johndoe42");
        mTwitterConnected.setVisibility(View.GONE);
        mTwitterUsername.setText("@johndoerunner");

        // Fonts are applied last, once every cached field is assigned and both username labels
        // have their text.
        setFonts(getActivity());
        return mView;
    }

    private void toggleTwitter() {
        // The connected row's visibility decides the branch: if it shows, hide it and show the
        // disconnected row, otherwise do the reverse. LinearLayout.VISIBLE and View.VISIBLE are
        // the same inherited constant, as are the GONE values.
        if(mTwitterConnected.getVisibility() == LinearLayout.VISIBLE) {
            mTwitterConnected.setVisibility(View.GONE);
            mTwitterDisconnected.setVisibility(LinearLayout.VISIBLE);
        } else {
            mTwitterConnected.setVisibility(View.VISIBLE);
            mTwitterDisconnected.setVisibility(LinearLayout.GONE);
        }
    }

    private void toggleFacebook() {
        // Same swap as toggleTwitter, applied to the mFacebookConnected and mFacebookDisconnected
        // pair.
        if(mFacebookConnected.getVisibility() == LinearLayout.VISIBLE) {
            mFacebookConnected.setVisibility(View.GONE);
            mFacebookDisconnected.setVisibility(LinearLayout.VISIBLE);
        } else {
            mFacebookConnected.setVisibility(View.VISIBLE);
            mFacebookDisconnected.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Public, but it reads views through mView, so calling it before onCreateView fails on a null
     * view. Every label listed, including both username fields, gets the thin normal face in bold
     * style.
     */
    public void setFonts(Context context) {
        Typeface regular = JaybirdFonts.getFontNormalThin(context);
        // bold the header views regardless
        TextView textView = (TextView) mView.findViewById(R.id.settings_share_text_header);
        // Passing Typeface.BOLD with the face asks the platform for a bold variant of it, which is
        // synthesized when the face has no bold form.
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_text_disconnect_description);
        textView.setTypeface(regular, Typeface.BOLD);
        // facebook options
        textView = (TextView) mView.findViewById(R.id.settings_share_text_facebook_connect);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_text_facebook_disconnect);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_text_facebook_sharing_as);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_facebook_auto_share);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_facebook_achievement);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_facebook_gozone);
        textView.setTypeface(regular, Typeface.BOLD);
        // twitter options
        textView = (TextView) mView.findViewById(R.id.settings_share_text_twitter_connect);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_text_twitter_disconnect);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_text_twitter_sharing_as);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_twitter_auto_share);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_twitter_achievement);
        textView.setTypeface(regular, Typeface.BOLD);
        textView = (TextView) mView.findViewById(R.id.settings_share_twitter_gozone);
        textView.setTypeface(regular, Typeface.BOLD);
        mFacebookUsername.setTypeface(regular, Typeface.BOLD);
        mTwitterUsername.setTypeface(regular, Typeface.BOLD);
    }

}

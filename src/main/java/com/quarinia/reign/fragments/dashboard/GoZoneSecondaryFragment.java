/*
 * Builds a dashboard page with a collapsible banner, a list of videos and a list of FAQ entries,
 * and opens a player when a video is tapped. onAttach stores the application context, which the
 * background load, the row views and the screen hit all use. onCreateView inflates the layout,
 * wires the banner toggle and starts a background task that fetches FAQs and video details. When
 * that task finishes on the main thread, it fills the video container and then the FAQ container.
 * Each video row reports clicks back to this fragment, which logs an analytics event and starts
 * the playback activity.
 */
package com.quarinia.reign.fragments.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.view.CompoundVideoView;
import com.quarinia.reign.activity.multimedia.PlayVideoActivity;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.helpers.GoZoneHelper;
import com.quarinia.reign.models.GoZoneFaq;
import com.quarinia.reign.models.GoZoneVideo;
import com.quarinia.reign.view.GoZoneFaqView;

import java.util.ArrayList;

/**
 * A {@link Fragment} subclass.
 * Use the {@link GoZoneSecondaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GoZoneSecondaryFragment extends Fragment implements CompoundVideoView.ICompoundVideoViewListener {
	/**
	 * Parents for the generated rows; found in onCreateView and only ever appended to by the two
	 * fill methods.
	 */
	private LinearLayout videoContainer, faqContainer;
	/**
	 * Application context from onAttach; it is null until then, which setUserVisibleHint checks
	 * for.
	 */
	private Context mContext;

	public GoZoneSecondaryFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment GoZoneSecondaryFragment.
	 */
	public static GoZoneSecondaryFragment newInstance() {
		GoZoneSecondaryFragment fragment = new GoZoneSecondaryFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_go_zone_secondary, container, false);

		videoContainer = (LinearLayout) v.findViewById(R.id.go_zone_video_container);
		faqContainer = (LinearLayout) v.findViewById(R.id.go_zone_faq_container);

		LinearLayout reignProBannerLayout = (LinearLayout) v.findViewById(R.id.reign_pro_banner);
		reignProBannerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleBannerArrow(view);
			}

			// The clicked view is the banner itself, so the description is looked up among its
			// children; any state other than GONE, including INVISIBLE, switches to GONE.
			private void toggleBannerArrow(View view) {
				View reignProDescription = view.findViewById(R.id.reign_pro_description);
				if (reignProDescription.getVisibility() == View.GONE) {
					reignProDescription.setVisibility(View.VISIBLE);
				} else {
					reignProDescription.setVisibility(View.GONE);
				}
			}
		});

		// Load FAQs and videos off the main thread, then populate the containers
		new AsyncTask<Void, Void, Void>() {
			// Lists
			ArrayList<GoZoneFaq> faqs;
			ArrayList<GoZoneVideo> vids;

			// Runs on a pool thread and stores its results in the task's own fields, which
			// onPostExecute then reads on the main thread.
			@Override
			protected Void doInBackground(Void... voids) {
				// The thread pool executor lets this load run alongside other tasks instead of
				// queuing behind them on the serial default.
				faqs = GoZoneHelper.getGoZoneFAQs();
				vids = GoZoneHelper.getGoZoneVideoDetails(mContext);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				setVideoViewDetails(vids);
				setFAQDetails(faqs);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return v;
	}

	/**
	 * Adds one row per video, each reporting clicks to this fragment; an empty list adds nothing
	 * and existing children are kept.
	 */
	public void setVideoViewDetails(ArrayList<GoZoneVideo> videos) {
		// Init vars
		CompoundVideoView videoView;

		for (GoZoneVideo video : videos ) {
			videoView = new CompoundVideoView(mContext);
			videoView.setVideo(video);
			videoView.setListener(this);
			videoContainer.addView(videoView);
		}
	}

	public void setFAQDetails(ArrayList<GoZoneFaq> faqs) {
		// Init vars
		GoZoneFaqView faqView;

		for (GoZoneFaq faq : faqs ) {
			faqView = new GoZoneFaqView(mContext);
			faqView.setTitle(faq.getTitle());
			faqView.setDescription(faq.getDescription());
			faqContainer.addView(faqView);
		}
	}

	/**
	 * The analytics label is built from the view's tag, and the clicked view's video is handed to
	 * PlayVideoActivity as an intent extra.
	 */
	@Override
	public void onCompoundVideoViewClick(CompoundVideoView compoundVideoView) {
		// Log event to GA
		GAHelper.sendEventHit(getActivity().getApplicationContext(), "ui_action", "button_press", "Video View - " + compoundVideoView.getTag());

		// Open intent for video
		Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
		intent.putExtra("com.quarinia.reign.go_zone_video", compoundVideoView.getVideo());
		startActivity(intent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity.getApplicationContext();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		// Skips the screen hit when the hint arrives before onAttach, since no context exists yet.
		if (isVisible && mContext != null) {
			GAHelper.sendScreenHit(mContext, getClass().getSimpleName());
		}
	}
}

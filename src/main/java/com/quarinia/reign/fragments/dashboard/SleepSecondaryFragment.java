/*
 * Shows one sleep on the dashboard (total time, bed and wake times, awake, restless and deep
 * durations, and a graph) and lets the user edit or delete it. While resumed the fragment is
 * registered on the Otto bus, and each SleepDataPayload it receives is passed to setSleep, which
 * fills the views and starts LoadSleepGraphDataTask to build the graph off the main thread. Edits
 * and deletes from EditSleepDialog run as background tasks. These rewrite the stored sleep
 * periods, adjust the sleep recommendation kept by getTorteVan(), rebuild activity summaries and
 * then broadcast a data-updated intent. mLastLoadedSleep records which sleep is on screen, so
 * repeated payloads and stale graph results are ignored.
 */
package com.quarinia.reign.fragments.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.reign.Constants;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.dialogs.EditSleepDialog;
import com.quarinia.reign.activity.dashboard.fragment.dashboard.view.lower.sleep.graph.SleepGraphView;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.analysis.DataAnalyzer;
import com.quarinia.reign.data.analysis.SleepAnalyzer;
import com.quarinia.reign.data.api.objects.SleepData;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.data.models.ActivitySummary;
import com.quarinia.reign.data.models.Progress;
import com.quarinia.reign.data.models.Sleep;
import com.quarinia.reign.helpers.DateHelpers;
import com.quarinia.reign.helpers.GAHelper;
import com.quarinia.reign.payloads.SleepDataPayload;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;

public class SleepSecondaryFragment extends Fragment
{

	/**
	 * Tag for the Log.d calls in UpdateSleepTask.
	 */
	public static final String TAG = SleepSecondaryFragment.class.getSimpleName();

	private SleepGraphView graph;
	private TextView timeSleptHours;
	private TextView timeSleptMin;
	private TextView bedTime;
	private TextView wakeTime;
	private TextView sleepCategoryAwakeTime;
	private TextView sleepCategoryRestlessTime;
	private TextView sleepCategorySleepTime;
	/**
	 * The sleep currently shown, or null in the empty state; setSleep compares it by total
	 * duration to skip redraws, and LoadSleepGraphDataTask compares it by identity to drop stale
	 * results.
	 */
	private Sleep mLastLoadedSleep = null;

	private ProgressDialog waitingDialog;
	private Button editSleepButton;
	/**
	 * Created once and reused; createEditSleepDialog leaves an existing instance in place.
	 */
	private EditSleepDialog editSleepDialog;

	/**
	 * Exactly one of these two layouts is visible: showWaitingDialog shows loadingLayout and
	 * hideWaitingDialog shows secondaryContainer.
	 */
	LinearLayout loadingLayout;
	LinearLayout secondaryContainer;

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are currently unused.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SleepSecondaryFragment.
     */
    public static SleepSecondaryFragment newInstance(String param1, String param2)
    {
        SleepSecondaryFragment fragment = new SleepSecondaryFragment();
        return fragment;
    }

    public SleepSecondaryFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

	/**
	 * Application context taken in onAttach; null before attachment, which setUserVisibleHint
	 * checks for.
	 */
	private Context mContext;
	private Bus mBus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_sleep_secondary, container, false);

		loadingLayout = (LinearLayout) v.findViewById(R.id.sleep_secondary_loading);
		secondaryContainer = (LinearLayout) v.findViewById(R.id.sleep_secondary_container);

		graph = (SleepGraphView) v.findViewById(R.id.graph_sleep);
		timeSleptHours = (TextView) v.findViewById(R.id.sleep_grid_sleep_hours);
		timeSleptMin = (TextView) v.findViewById(R.id.sleep_grid_sleep_min);
		bedTime = (TextView) v.findViewById(R.id.sleep_grid_bed);
		wakeTime = (TextView) v.findViewById(R.id.sleep_grid_wake);
		editSleepButton = (Button) v.findViewById(R.id.sleep_grid_edit_sleep);
		sleepCategoryAwakeTime = (TextView) v.findViewById(R.id.sleep_category_awake_time);
		sleepCategoryRestlessTime = (TextView) v.findViewById(R.id.sleep_category_restless_time);
		sleepCategorySleepTime = (TextView) v.findViewById(R.id.sleep_category_sleep_time);

		// Repeated in setSleep; the null guard in createEditSleepDialog keeps it to a single
		// dialog.
		createEditSleepDialog();

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mBus = JaybirdApplication.getBus();
		// Registration lasts until onPause, so payloads posted while the fragment is paused are
		// not delivered here.
		mBus.register(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mBus = JaybirdApplication.getBus();
		mBus.unregister(this);
	}

	@Subscribe
	public void getSleepDataPayload(SleepDataPayload sleepDataPayload)
	{
		// Otto calls this for each posted SleepDataPayload; a null payload changes nothing.
		if (sleepDataPayload != null)
		{
			User user = sleepDataPayload.getUser();
			Sleep sleep = sleepDataPayload.getSleep();
			setSleep(user, sleep);
		}
	}

	public void showWaitingDialog()
	{
		loadingLayout.setVisibility(View.VISIBLE);
		secondaryContainer.setVisibility(View.GONE);
	}

	public void hideWaitingDialog()
	{
		loadingLayout.setVisibility(View.GONE);
		secondaryContainer.setVisibility(View.VISIBLE);
	}

	public void setSleep(User user, Sleep sleep)
	{
		createEditSleepDialog();

		// With no sleep, the dialog edits a placeholder that ends now and starts the user's
		// optimal sleep amount, in seconds, earlier (28800 gives 8 hours before now). user must be
		// non-null in that case.
		editSleepDialog.setSleep( sleep != null
				                          ? sleep
				                          : new Sleep(new DateTime().minusSeconds( user.getOptimalSleepAmount() ),
						                                     new DateTime()));
		// The listener is replaced on every call, but it always shows the same dialog, which holds
		// whichever sleep was set last.
		editSleepButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editSleepDialog.show();
			}
		});

		if (sleep != null)
		{
			// Only getTotalSleepAndAwakeDuration is compared, so a payload whose total equals the
			// shown sleep's leaves every view and the graph as they are.
			if (mLastLoadedSleep == null || mLastLoadedSleep.getTotalSleepAndAwakeDuration() != sleep.getTotalSleepAndAwakeDuration())
			{
				mLastLoadedSleep = sleep;

				// The duration is scaled to milliseconds and not normalized, so hours are not
				// rolled into days; 27000 seconds shows 7 hours and 30 minutes.
				Period sleepPeriod = new Period( (long) (sleep.getTotalSleepDuration() * Constants.MILLISECONDS_PER_SECOND) );
				timeSleptHours.setText( String.valueOf( sleepPeriod.getHours() ) );
				timeSleptMin.setText( String.valueOf( sleepPeriod.getMinutes() ) );
				bedTime.setText( DateHelpers.formatTime12or24(sleep.getStart(), mContext) );
				wakeTime.setText( DateHelpers.formatTime12or24(sleep.getEnd(), mContext) );
				bedTime.setVisibility(View.VISIBLE);
				wakeTime.setVisibility(View.VISIBLE);

				sleepCategoryAwakeTime.setText( formatSleepTime( sleep.getAwakeDuration() ) );
				sleepCategoryRestlessTime.setText( formatSleepTime( sleep.getRestlessDuration() ) );
				sleepCategorySleepTime.setText( formatSleepTime( sleep.getDeepDuration() ) );

				// Runs on the thread pool, so several graph tasks can overlap; onPostExecute only
				// draws for the sleep that is still current.
				new LoadSleepGraphDataTask( sleep ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}
		else
		{
			// Clearing this makes the next non-null sleep always pass the redraw check.
			mLastLoadedSleep = null;
			timeSleptHours.setText( String.valueOf( 0 ) );
			timeSleptMin.setText( String.valueOf( 0 ) );

			bedTime.setVisibility(View.INVISIBLE);
			wakeTime.setVisibility(View.INVISIBLE);
			sleepCategoryAwakeTime.setText("");
			sleepCategoryRestlessTime.setText("");
			sleepCategorySleepTime.setText("");

			graph.hideGraph();
		}
	}

	private void createEditSleepDialog()
	{
		if (editSleepDialog == null)
		{
			// Uses getActivity(), so the fragment must be attached when this first runs.
			editSleepDialog = new EditSleepDialog( getActivity() );
			editSleepDialog.setEditSleepTimeSetListener(new EditSleepDialog.EditSleepTimeSetListener()
			{
				@Override
				public void onTimesSelected(Sleep originalSleep, DateTime start, DateTime end)
				{
					GAHelper.sendEventHit(mContext, "ui_action", "button_press", "User Updated Sleep");
					// execute() queues update and delete tasks on AsyncTask's serial executor, so
					// they run one after another.
					new UpdateSleepTask(originalSleep, start, end).execute();
				}

				@Override
				public void onSleepDeleted(Sleep sleepToDelete)
				{
					new DeleteSleepTask().execute( sleepToDelete );
				}
			});
		}
	}

	private String formatSleepTime(float timeInSeconds)
	{
		// Seconds are dropped. 4500 seconds gives "1 hr 15 min", 9000 gives "2 hrs 30 min" and
		// 2700 gives "45 min".
		Period period = new Period( (long) (timeInSeconds * Constants.MILLISECONDS_PER_SECOND) ).normalizedStandard();
		String formattedTime;
		if ( period.getHours() == 1 )
		{
			formattedTime = String.format( "%d hr %d min", period.getHours(), period.getMinutes() );
		}
		else if ( period.getHours() > 1 )
		{
			formattedTime = String.format( "%d hrs %d min", period.getHours(), period.getMinutes() );
		}
		else
		{
			formattedTime = String.format( "%d min", period.getMinutes() );
		}
		return formattedTime;
	}

	private class LoadSleepGraphDataTask extends AsyncTask<Void, Void, int[]>
	{
		private Sleep sleep;

		public LoadSleepGraphDataTask(Sleep sleep)
		{
			this.sleep = sleep;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Runs on the main thread before loading and swaps the content for the loading layout.
			showWaitingDialog();
		}

		@Override
		protected int[] doInBackground(Void... voids)
		{
			// Uses this task's own sleep window, not mLastLoadedSleep, which may have changed in
			// the meantime.
			List<Progress> sleepPoints = DataServiceLayer.loadProgress( mContext,
			                                                            sleep.getStart(),
			                                                            sleep.getEnd() );

			SleepAnalyzer sleepAnalyzer = new SleepAnalyzer();
			return sleepAnalyzer.calcSleepGraph( sleepPoints.toArray( new Progress[sleepPoints.size()] ) );
		}

		@Override
		protected void onPostExecute(int[] sleepCategories)
		{
			// setSleep may have replaced mLastLoadedSleep while this task was loading; the stale
			// result is then discarded without drawing.
			if (sleep != mLastLoadedSleep)
			{
				// A newer sleep's task hides the loading view; with no sleep left, this one does.
				if (mLastLoadedSleep == null)
				{
					hideWaitingDialog();
				}
				return;
			}
			graph.createGraph( sleep, sleepCategories );
			hideWaitingDialog();
		}
	}

	private class DeleteSleepTask extends AsyncTask<Sleep, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			showWaitingDialog();
		}

		@Override
		protected Void doInBackground(Sleep... sleeps)
		{
			// Each sleep passed in is removed; onSleepDeleted passes exactly one.
			for (Sleep sleep : sleeps)
			{
				DataServiceLayer.deleteSleepPeriods(mContext, sleep.getStart(), sleep.getEnd());
				// Both adjustments are set back to zero, and the result is persisted by
				// backupTorteVan.
				JaybirdApplication.getTorteVan().updateSleepBedtime(0);
				JaybirdApplication.getTorteVan().updateSleepDuration(0);
				JaybirdApplication.backupTorteVan();
				recalculateActivitySummary(sleep);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			// Tells other parts of the app that stored data changed, then restores the content
			// view.
			mContext.sendBroadcast(new Intent("com.quarinia.reign.data_updated"));
			hideWaitingDialog();
		}
	}

	private void recalculateActivitySummary(Sleep sleep)
	{
		// Every stored summary that ends after the sleep's start is deleted, and so are all
		// moments whenever any summary is removed. analyze(false) then rebuilds from the stored
		// data.
		List<ActivitySummary> activitySummaries = DataServiceLayer.loadActivitySummaries(mContext);
		for (ActivitySummary activitySummary : activitySummaries)
		{
			if (activitySummary != null && activitySummary.getEndTime().isAfter(sleep.getStart()))
			{
				DataServiceLayer.deleteActivitySummary(mContext, activitySummary );
				DataServiceLayer.deleteAllMoments(mContext);  //if we delete 1, we need to delete all
			}
		}

		//Recalculate Activity Summary
		new DataAnalyzer(mContext).analyze(false);
	}

	private class UpdateSleepTask extends AsyncTask<Void, Void, Void>
	{
		Sleep sleepToDelete;
		DateTime start;
		DateTime end;

		/**
		 * sleepToDelete is the sleep as it was; start and end are the times picked in the dialog.
		 */
		public UpdateSleepTask(Sleep sleepToDelete, DateTime start, DateTime end)
		{

			this.sleepToDelete = sleepToDelete;
			this.start = start;
			this.end = end;
		}

		@Override
		protected void onPreExecute()
		{
			showWaitingDialog();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// The new window is re-analyzed from stored progress points, so the deep, restless and
			// awake durations match the edited times.
			List<Progress> newSleepPoints = DataServiceLayer.loadProgress(mContext, start, end);

			SleepAnalyzer sleepAnalyzerNew = new SleepAnalyzer();
			Sleep sleepDurations = sleepAnalyzerNew.findSleepDurations(newSleepPoints);
			final Sleep newSleep = new Sleep( start, end,
			                                  sleepDurations.getDeepDuration(),
			                                  sleepDurations.getRestlessDuration(),
			                                  sleepDurations.getAwakeDuration());

			// Old periods are removed before saving so the stored data holds only the edited sleep
			// for this range.
			DataServiceLayer.deleteSleepPeriods(mContext, sleepToDelete.getStart(), sleepToDelete.getEnd());
			DataServiceLayer.saveSleep(mContext, newSleep);

			// The stored recommendation is looked up by the old wake time.
			SleepData previousSleepData = DataServiceLayer.loadSleepRecommendationForWakeTime(mContext, sleepToDelete.getEnd());

			if (previousSleepData != null)
			{
				Log.d(TAG, String.format( "Previous Sleep start minutes: %s end minutes: %s duration: %d",
				                          sleepToDelete.getStart().getMinuteOfDay(),
				                          sleepToDelete.getEnd().getMinuteOfDay(),
				                          Math.round( sleepToDelete.getTotalSleepDuration() / 60f ) ) );
				DataServiceLayer.deleteSleepRecommendation(mContext, previousSleepData);
			}
			else
			{
				Log.d(TAG, " No Previous Sleep" );
			}

			Log.d(TAG, String.format( "New Sleep start minutes: %s end minutes: %s duration: %d",
			                          newSleep.getStart().getMinuteOfDay(),
			                          newSleep.getEnd().getMinuteOfDay(),
			                          Math.round( newSleep.getTotalSleepDuration() / 60f ) ) );

			SleepData sleepData = null;
			// With no earlier recommendation, a fresh one is computed from the new start, end and
			// duration in minutes.
			if ( previousSleepData == null )
			{
				sleepData = JaybirdApplication.getTorteVan().sleepRecommendation( newSleep.getStart(),
				                                                                     newSleep.getEnd(),
				                                                                     Math.round( newSleep.getTotalSleepDuration() / 60f ) );
			}
			else
			{

				// Compared by minute of day; the delta is from old start to new start, so moving
				// bedtime from 23:00 to 22:30 passes -30.
				if ( sleepToDelete.getStart().getMinuteOfDay() != newSleep.getStart().getMinuteOfDay() )
				{
					Log.d(TAG, "Updating sleep start Time" );
					sleepData = JaybirdApplication.getTorteVan().updateSleepBedtime( Minutes.minutesBetween(sleepToDelete.getStart(),
					                                                                                           newSleep.getStart() ).getMinutes() );
				}

				// Minutes are old minus new: 28800 s (480 min) edited to 27000 s (450 min) passes
				// 30. If both branches run, this result replaces the bedtime one; if neither runs,
				// sleepData stays null and nothing is saved below.
				if ( Math.round( sleepToDelete.getTotalSleepDuration() / 60f ) != Math.round( newSleep.getTotalSleepDuration() / 60f ) )
				{
					Log.d(TAG, "Updating sleep duration" );

					sleepData = JaybirdApplication.getTorteVan().updateSleepDuration( Math.round( sleepToDelete.getTotalSleepDuration() / 60f )
					                                                                     - Math.round( newSleep.getTotalSleepDuration() / 60f ) );
				}
			}

			if (sleepData != null)
			{
				Log.d(TAG, "New sleep recommendation: " + sleepData.getIdealSleepDuration() );
				// Stamping the new wake time lets later lookups by wake time find this
				// recommendation.
				sleepData.setWakeTime( newSleep.getEnd() );
				DataServiceLayer.saveSleepRecommendation(mContext, sleepData);
			}

			JaybirdApplication.backupTorteVan();

			recalculateActivitySummary(newSleep);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			mContext.sendBroadcast(new Intent("com.quarinia.reign.data_updated"));
			hideWaitingDialog();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The application context is kept so that background tasks use it rather than the
		// activity.
		mContext = activity.getApplicationContext();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisible)
	{
		super.setUserVisibleHint(isVisible);
		// Sends a screen hit only when the page becomes visible and the fragment is attached.
		if(isVisible && mContext != null)
		{
			GAHelper.sendScreenHit(mContext, getClass().getSimpleName() );
		}
	}
}

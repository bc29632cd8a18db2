package com.quarinia.reign.helpers;

import com.quarinia.reign.R;

import java.text.DecimalFormat;

/**
 * Provide common logic and helper methods for handling/converting distances
 */
public class DistanceHelper {

	/**
	 * 1 km = 0.621371 mi.
	 */
	public static final float KILOMETERS_TO_MILES = 0.621371f;
	public static final int NUMBER_OF_DECIMAL_PLACES_IN_DISTANCE = 1;
	public static final float METERS_IN_KILOMETER = 1000;

	/**
	 * Convert distance into most appropriate unit and format it properly to
	 * display. For now, distance is in meters.
	 * @param distanceInM
	 * @return
	 */
	public String getDistanceDisplayString(float distanceInM, boolean preferredUnitIsMetric) {
		// Convert m into km
		float distance = distanceInM / METERS_IN_KILOMETER; //1000 meters in a kilometer

		if (!preferredUnitIsMetric) {
			// Use American units instead
			// distance converting from km to miles
			distance *= KILOMETERS_TO_MILES;
		}

		// Formats in the default locale with HALF_EVEN rounding and no trailing zeros. For
		// example, 5000 m gives "5" in metric and "3.1" in miles.
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(NUMBER_OF_DECIMAL_PLACES_IN_DISTANCE);

		return decimalFormat.format(distance);
	}

	/**
	 * Convert distance into most appropriate unit and format it properly to
	 * display. For now, distance is in meters.
	 * @param distanceInM
	 * @return
	 */
	public static String getDistanceDisplayString(float distanceInM, boolean preferredUnitIsMetric, int numOfDecimaPlaces) {

		// Convert m into km
		float distance = distanceInM/METERS_IN_KILOMETER;

		if (!preferredUnitIsMetric) {

			// Use American units instead
			// distance converting from km to miles
			distance *= KILOMETERS_TO_MILES;
		}

		// AchievementsHelper.formatDistance parses this string back, which relies on the same
		// default locale.
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(numOfDecimaPlaces);

		return decimalFormat.format(distance);
	}

	/**
	 * Returns whether the string should show miles or km
	 * @param preferredUnitIsMetric
	 * @return
	 */
	public static int getUnitResId(boolean preferredUnitIsMetric) {

		int resourceId;
		if (preferredUnitIsMetric) {

			resourceId = R.string.view_activity_dashboard_summary_segment_km;

		} else {

			resourceId = R.string.view_activity_dashboard_summary_segment_miles;
		}

		return resourceId;
	}

	/**
	 * Short unit label, used by formatDistanceWithAbbrev.
	 */
	public static int getAbbreviatedUnitResId(boolean preferredUnitIsMetric) {

		int resourceId;

		if(preferredUnitIsMetric) {

			resourceId = R.string.view_lower_dashboard_activity_grid_km;

			} else {

				resourceId = R.string.view_lower_dashboard_activity_grid_mi;
			}
		return resourceId;
	}

}

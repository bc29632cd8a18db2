package com.quarinia.reign.helpers;

/**
 * Provide helpers for common Unit conversions
 */
public class Conversions {

	private static final String TAG = "Conversions";

	/**
	 * Converts lbs to kg
	 * @param pounds
	 */
	public static float poundsToKilos(float pounds) {
		
		return (float) (pounds * 0.453592);
		
	}

	/**
	 * Converts kg to lbs
	 * @param kilos
	 */
	public static float kilosToPounds(float kilos) {
		
		return (float) (kilos / 0.453592);
		
	}

	/**
	 * Converts feet to meters
	 * @param feet
	 */
	public static float feetToMeters(float feet) {
		
		float meters = (float) (feet * 0.3048);
		// Truncates to one decimal, e.g. 6 ft → 1.8288 m → 1.8.
		return (int)(meters * 10) / 10f;
	}

	/**
	 * Converts meters to feet
	 * @param meters
	 */
	public static float metersToFeet(float meters) {
		return  (float) (meters / 0.3048);
	}
	
	/**
	 * Converts feet and inches to centimeters
	 * @param feet
	 * @param inches
	 */
	public static float imperialToMetric(int feet, int inches) {
		
		// e.g. 5 ft 11 in → 71 in → 180.34 cm.
		int totalInches = feet * 12 + inches; 
		return (float) (totalInches * 2.54);
	}

	/**
	 * Converts centimeters to feet and inches
	 * @param cm
	 */
	public static int[] metricToImperial(float cm) {

		int[] heightArr = {0, 0};

		double heightInInches = cm / 2.54;
		double feet = cm / 30.48;
		double leftoverInches = heightInInches - ((int)feet * 12);
		// Rounding can reach 12 inches, e.g. 182.5 cm → 5 ft 11.85 in → 12. That is carried into
		// feet and gives [6, 0].
		int inches = Math.round((float) leftoverInches);
		if (inches == 12) {
			inches = 0;
			feet += 1;
		}

		heightArr[0] = (int)feet;
		heightArr[1] = inches;

		return heightArr;
	}

}

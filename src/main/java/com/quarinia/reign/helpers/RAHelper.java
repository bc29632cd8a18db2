/*
 * Converts integer choice indices into the enum values of the net.tortevan types. Each method
 * falls back to a default value for any index it does not list, so it never fails on out-of-range
 * input.
 */
package com.quarinia.reign.helpers;

import net.tortevan.TorteVan.energyLevel;
import net.tortevan.TorteVan.sessionDuration;
import net.tortevan.TorteVan.sessionsPerWeek;
import net.tortevan.TorteVan.trainingDaysPerWeek;

public class RAHelper {
	/**
	 * Only index 2 gives Hard. Index 0, index 1, negative numbers and every other value give
	 * Moderate.
	 */
	public static energyLevel workoutIntensityToEnergyLevel(int workoutIntensityIndex) {
		switch (workoutIntensityIndex) {
			case 1: return energyLevel.Moderate;
			case 2: return energyLevel.Hard;
			default: return energyLevel.Moderate;
		}
	}

	/**
	 * Index 4 is the "90+" choice; any other unlisted value gives less than thirty.
	 */
	public static sessionDuration workoutLengthToSessionDuration(int workoutLengthIndex) {
		switch (workoutLengthIndex) {
			case 1: return sessionDuration.ThirtyToFortyFive;
			case 2: return sessionDuration.FortyFiveToSixty;
			case 3: return sessionDuration.SixtyToNinety;
			case 4: return sessionDuration.NinetyPlus;
		}

		return sessionDuration.LessThanThirty;
	}

	/**
	 * Indices 2 and 3 both give FivePlus. Index 0 and any unlisted value give OneToTwo.
	 */
	public static trainingDaysPerWeek workoutDaysIndexToTrainingDaysPerWeek(int workoutDaysIndex) {
		switch (workoutDaysIndex) {
			case 1: return trainingDaysPerWeek.ThreeToFour;
			case 2: return trainingDaysPerWeek.FivePlus;
			case 3: return trainingDaysPerWeek.FivePlus;
		}

		return trainingDaysPerWeek.OneToTwo;
	}

	/**
	 * The listed cases start at 2, so indices 0 and 1 both fall through to OneToTwo along with any
	 * other unlisted value.
	 */
	public static sessionsPerWeek activityIndexToSessionsPerWeek(int activityIndex) {
		switch (activityIndex) {
			case 2: return sessionsPerWeek.ThreeToFour;
			case 3: return sessionsPerWeek.FivePlus;
		}
		return sessionsPerWeek.OneToTwo;
	}
}

/*
 * Checks that the wizard's last two workout length choices map to the engine's session durations.
 */
package com.quarinia.reign.account;

import com.quarinia.reign.helpers.RAHelper;

import net.tortevan.TorteVan.sessionDuration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The wizard's workout length choices (<30, 30-45, 45-60, 60-90, 90+) as the engine's session durations. */
public class WorkoutLengthTest {

    @Test
    public void eachChoiceHasItsOwnDuration() {
        // Indices count from zero, so 3 is the fourth choice, 60-90.
        assertEquals(sessionDuration.SixtyToNinety, RAHelper.workoutLengthToSessionDuration(3));
        assertEquals(sessionDuration.NinetyPlus, RAHelper.workoutLengthToSessionDuration(4));
    }
}

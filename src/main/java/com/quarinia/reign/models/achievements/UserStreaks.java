/*
 * Wraps a package-visible list of Goal entries that starts empty and has no accessors.
 */
package com.quarinia.reign.models.achievements;

import java.util.ArrayList;
import java.util.List;

public class UserStreaks {

    List<Goal> userGoals = new ArrayList<>();
}

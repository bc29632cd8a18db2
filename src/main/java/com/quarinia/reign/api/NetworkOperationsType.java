package com.quarinia.reign.api;

/** Enumeration of the network operations that can be tracked.
 * These values are used in SharedPrefs with simple string keys, so the order of them does not matter
 */
public enum NetworkOperationsType {
    /**
     * Keys are the constant names, so renaming a constant orphans any flag already stored under
     * the old name.
     */
    GET_USER_FROM_SERVER,
    UPDATE_USER_ON_SERVER,
    GET_EPOCHS_AND_SCORES
}

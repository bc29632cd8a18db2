/*
 * Plain constants classifying moments, with UNKNOWN at ordinal 0 and no raw values.
 */
package com.quarinia.reign.enums;

public enum MomentType {
    UNKNOWN,
    ACTIVE,
    INACTIVE,
    SLEEP,
    CHARGING,
    NONUSE
}

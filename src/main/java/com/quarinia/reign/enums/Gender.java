/*
 * Two plain gender constants; their ordinals 0 and 1 carry no stored value.
 */
package com.quarinia.reign.enums;

public enum Gender {
    MALE,
    FEMALE
}

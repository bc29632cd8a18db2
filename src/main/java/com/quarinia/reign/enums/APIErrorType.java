/*
 * Plain constants naming kinds of API error, with NONE at ordinal 0.
 */
package com.quarinia.reign.enums;

public enum APIErrorType {

    NONE,
    UNKNOWN,

    NETWORK,
    UNAUTHORIZED,
    MISSING_POD,
    NOT_FOUND,

    MISSING_USERNAME,
    MISSING_PASSWORD,
    USER_EXISTS
}

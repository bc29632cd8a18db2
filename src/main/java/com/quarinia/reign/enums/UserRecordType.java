/*
 * Four plain constants naming kinds of user record, without raw values.
 */
package com.quarinia.reign.enums;

public enum UserRecordType {
	POINTS,
	DISTANCE,
	STEPS,
	TIME
}

/*
 * Three plain sync-progress constants, with NONE first and no raw values.
 */
package com.quarinia.reign.enums;

public enum SyncState {
	NONE,
	SYNCING,
	COMPLETED
}

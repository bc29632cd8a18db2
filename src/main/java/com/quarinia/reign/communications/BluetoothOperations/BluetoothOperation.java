/*
 * Names the band operations that BluetoothOperationService dispatches on through its
 * OPERATION_TYPE extra.
 */
package com.quarinia.reign.communications.BluetoothOperations;

public enum BluetoothOperation {
	SYNC, UPDATE_GOAL, GO_ZONE, REQUEST_FIRMWARE_VERSION, SWIMMING_DETECTION
}

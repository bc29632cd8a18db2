package com.quarinia.reign.enums;

//
//  An enum identifying a ready active mode.
//
public enum TorteVanMode {
	/**
	 * Raw values start at zero and follow declaration order.
	 */
	GO_ZONE(0),
	BOOST(1);

	private int value;

	TorteVanMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

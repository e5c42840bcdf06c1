package com.common;

/**
 * Curtain motor tables. The motor byte holds the swing time index in its low 6 bits and the start
 * time index in its top 2 bits.
 */
public final class ConstantsCurtain {

	/** Swing times of 1 to 64 seconds. */
	public static final String[] swingTimes = new String[64];

	/** Start delays of 250 to 1000 milliseconds. */
	public static final String[] startTimes = new String[4];

	static {
		for (int i = 0; i < swingTimes.length; i++) {
			// Index 0 is "1s" and index 63 is "64s", matching the six low bits of the motor byte.
			swingTimes[i] = (i + 1) + "s";
		}
		for (int i = 0; i < startTimes.length; i++) {
			// Index 0 is "250ms" and index 3 is "1000ms", matching the two top bits.
			startTimes[i] = ((i + 1) * 250) + "ms";
		}
	}

	private ConstantsCurtain() {
	}
}

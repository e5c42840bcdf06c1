package com.common;

/** Air conditioner tables: the index of a name is the value sent to and read from the device. */
public final class ConstantsAc {

	/**
	 * The position is the device value, so reordering or inserting names changes what is sent and
	 * how replies are read.
	 */
	public static final String[] modeNames = { "auto", "cool", "dry", "fan", "heat", "eco", "sleep", "turbo", "quiet",
			"smart" };

	public static final String[] fanStateNames = { "auto", "quiet", "low", "medium_low", "medium", "medium_high",
			"high" };

	private ConstantsAc() {
	}
}

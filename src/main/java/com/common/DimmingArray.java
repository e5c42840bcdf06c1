package com.common;

import java.math.BigDecimal;

/**
 * Tables for the DALI logarithmic dimming curve, where arc power level n (1..254) gives
 * X(n) = 10 ^ ((n - 1) / (253 / 3) - 1) percent of light output and level 0 is off.
 */
public final class DimmingArray {

	private static final double STEPS_PER_DECADE = 253.0 / 3.0;

	/** Arc power level 0..254 to percent of light output, as text with one decimal at most. */
	public static final String[] levels = new String[255];

	/** Percent 0..100 to the arc power level whose light output is closest on the curve. */
	public static final int[] dimmingLevels = new int[101];

	static {
		levels[0] = "0";
		for (int n = 1; n < levels.length; n++) {
			// Level 1 gives 10^-1 = 0.1 percent, and level 254 gives 10^(3 - 1) = 100 percent.
			double percent = Math.pow(10, (n - 1) / STEPS_PER_DECADE - 1);
			// One decimal, then trailing zeros dropped: 100.0 becomes "100" and 0.1 stays "0.1".
			levels[n] = BigDecimal.valueOf(Math.round(percent * 10) / 10.0).stripTrailingZeros().toPlainString();
		}
		dimmingLevels[0] = 0;
		for (int p = 1; p < dimmingLevels.length; p++) {
			// Inverse of the curve. 1 percent gives round(1 + 84.33) = 85, 50 gives 229, and 100
			// gives 254.
			dimmingLevels[p] = (int) Math.round(1 + STEPS_PER_DECADE * (Math.log10(p) + 1));
		}
	}

	private DimmingArray() {
	}
}

package com.common;

/**
 * Names of the DALI commands 0..31 that an input device instance can send: the indirect arc power
 * commands 0..10, the reserved codes 11..15 and "go to scene" 0..15 as 16..31.
 */
public final class ConstantsInstance {

	public static final String[] commandNames = new String[32];

	static {
		String[] direct = { "off", "up", "down", "step_up", "step_down", "recall_max", "recall_min", "step_down_off",
				"on_step_up", "enable_dapc", "last_active_level" };
		for (int i = 0; i < 16; i++) {
			// Codes 11 to 15 get "reserved11" to "reserved15", so every index below 16 has a name.
			commandNames[i] = i < direct.length ? direct[i] : "reserved" + i;
			// Index 16 + n is "scene" + n; for example, "scene2" is command 18.
			commandNames[16 + i] = "scene" + i;
		}
	}

	private ConstantsInstance() {
	}
}

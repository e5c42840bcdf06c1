package com.main;

import com.common.Constants;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON device requests into ordered lists of DaliphyPkt for one gateway and one target
 * address. The packet order in each list is the order in which they are built here.
 */
public class BusCom implements Constants {
	private NetworkCommunication networkCommunication;
	private String accessKey = "";
	private String host = "bus-server.example";
	private String gatewayAddress = "192.168.10.1";

	// A "?" value queues a query packet and replaces the value with a placeholder holding the packet number.
	private List<DaliphyPkt> buildSwitchPackets(JSONObject result, JSONObject object, int gatewayId, int targetAddress, List<DaliphyPkt> dpList, DaliphyPkt pkt) {
		JSONObject swtch = object.getJSONObject("SL-SW");
		if (swtch.has("state")) {
			String status = swtch.getString("state");
			if ("?".equals(status)) {
				// Queries use the odd address byte (gatewayId << 1) + 1. For example, gatewayId 3
				// gives 7.
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 160, 128, 120));
				// The size is read after the add, so the placeholder is the 1-based position of
				// the query packet. If the list was empty, the first query becomes "Sktno0001".
				// State queries use the "S" prefix and all other queries use "Q".
				swtch.put("state", String.format("Sktno%04d", dpList.size()));

			} else if ("on".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 5, 0, 120));
			} else if ("off".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 6, 0, 120));
			} else {
				// The bad value is overwritten in the caller's JSON so the reply shows which key
				// failed. A later failure replaces "msg", so only the last error message is kept.
				swtch.put("state", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "state has invalid value");
			}
		}
		if (swtch.has("power_on")) {
			String status = swtch.getString("power_on");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 163, 128, 120));
				swtch.put("power_on", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("power_on", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "power_on has invalid value");
			} else {
				// The value packet must come before the two command packets that follow. Those two
				// repeat the same command, first with 40 and then with 120 as the last argument.
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 120));
			}
		}
		if (swtch.has("sys_fail")) {
			String status = swtch.getString("sys_fail");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 164, 128, 120));
				swtch.put("sys_fail", String.format("Qktno%04d", dpList.size()));

			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("sys_fail", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "sys_fail has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 120));
			}
		}
		// Scene entries without "address" are skipped silently, with no failure recorded. A
		// non-integer address makes getInt throw instead of failing softly.
		if (swtch.has("scene")) {
			int level = -1;
			String status = "";
			JSONArray scene = swtch.getJSONArray("scene");
			for (int index = 0; index < scene.length(); index++) {
				JSONObject obScene = scene.getJSONObject(index);
				if (obScene.has("address")) {
					int addr = obScene.getInt("address");
					// Only addresses 0 to 15 are accepted. The command number is 176 + addr for a
					// query and 64 + addr for a set, so address 15 gives 191 and 79.
					int checkResult = checkRange(addr, 0, 15);
					if (checkResult >= 0) {
						if (obScene.has("level")) {
							status = obScene.getString("level");
							if ("?".equals(status)) {
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 176 + addr, 128, 120));
								obScene.put("level", String.format("Qktno%04d", dpList.size()));
							} else if ("".equals(status)) {
								dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 120));
							} else if ("".equals(percentTo254(status))) {
								obScene.put("level", "Invalid Value");
								result.put("status", "fail");
								result.put("msg", "level has invalid value");
							} else {
								level = Integer.parseInt(percentTo254(status));
								dpList.add(DaliphyPkt.create(targetAddress, 163, level, 0, 120));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 120));
							}
						} else {
							result.put("status", "fail");
							result.put("msg", "Wrong Key Format");
						}
					} else {
						// The address is replaced with a string, so getInt on this entry would
						// throw if the JSON were processed again.
						obScene.put("address", "invalid address");
						result.put("status", "fail");
						result.put("msg", "Wrong Format");
					}
				}
			}
		}
		return dpList;
	}

	/**
	 * Builds packets for the "SL-PLUG" object. It follows the same keys, command numbers and
	 * placeholder rules as buildSwitchPackets, including the soft failures that let later keys
	 * continue.
	 */
	private List<DaliphyPkt> buildPlugPackets(JSONObject result, JSONObject object, int gatewayId, int targetAddress, List<DaliphyPkt> dpList, DaliphyPkt pkt) {
		JSONObject swtch = object.getJSONObject("SL-PLUG");
		if (swtch.has("state")) {
			String status = swtch.getString("state");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 160, 128, 120));
				swtch.put("state", String.format("Sktno%04d", dpList.size()));

			} else if ("on".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 5, 0, 120));
			} else if ("off".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 6, 0, 120));
			} else {
				swtch.put("state", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "state has invalid value");
			}
		}
		if (swtch.has("power_on")) {
			String status = swtch.getString("power_on");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 163, 128, 120));
				swtch.put("power_on", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("power_on", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "power_on has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 120));
			}
		}
		if (swtch.has("sys_fail")) {
			String status = swtch.getString("sys_fail");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 164, 128, 120));
				swtch.put("sys_fail", String.format("Qktno%04d", dpList.size()));

			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("sys_fail", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "sys_fail has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 120));
			}
		}
		if (swtch.has("scene")) {
			int level = -1;
			String status = "";
			JSONArray scene = swtch.getJSONArray("scene");
			for (int index = 0; index < scene.length(); index++) {
				JSONObject obScene = scene.getJSONObject(index);
				if (obScene.has("address")) {
					int addr = obScene.getInt("address");
					int checkResult = checkRange(addr, 0, 15);
					if (checkResult >= 0) {
						if (obScene.has("level")) {
							status = obScene.getString("level");
							if ("?".equals(status)) {
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 176 + addr, 128, 120));
								obScene.put("level", String.format("Qktno%04d", dpList.size()));
							} else if ("".equals(status)) {
								dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 120));
							} else if ("".equals(percentTo254(status))) {
								obScene.put("level", "Invalid Value");
								result.put("status", "fail");
								result.put("msg", "level has invalid value");
							} else {
								level = Integer.parseInt(percentTo254(status));
								dpList.add(DaliphyPkt.create(targetAddress, 163, level, 0, 120));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 120));
							}
						} else {
							result.put("status", "fail");
							result.put("msg", "Wrong Key Format");
						}
					} else {
						obScene.put("address", "invalid address");
						result.put("status", "fail");
						result.put("msg", "Wrong Format");
					}
				}
			}
		}
		return dpList;
	}

	/**
	 * Builds packets for the "SL-DSW" object. It adds level, dim, max_level and min_level to the
	 * shared keys. Because level and dim come first, their packets are queued ahead of state.
	 */
	private List<DaliphyPkt> buildDimmerPackets(JSONObject result, JSONObject object, int gatewayId, int targetAddress, List<DaliphyPkt> dpList, DaliphyPkt pkt) {
		JSONObject swtch = object.getJSONObject("SL-DSW");
		if (swtch.has("level")) {
			String status = swtch.getString("level");
			// The level query and the state query both use command 160, but the level placeholder
			// uses the "Q" prefix and the state placeholder uses "S".
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 160, 128, 120));
				swtch.put("level", String.format("Qktno%04d", dpList.size()));

			} else if ("".equals(percentTo254(status))) {
				swtch.put("level", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "level has invalid value");
			} else {
				int level = Integer.parseInt(percentTo254(status));
				// Direct level: even address byte
				dpList.add(DaliphyPkt.create(targetAddress, gatewayId << 1, level, 0, 120));
			}
		}
		if (swtch.has("dim")) {
			String status = swtch.getString("dim");
			// Only the four exact strings "up", "down", "step_up" and "step_down" are accepted,
			// and matching is case-sensitive. The dim key has no query form.
			if ("up".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 1, 0, 120));
			} else if ("down".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 2, 0, 120));
			} else if ("step_up".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 3, 0, 120));
			} else if ("step_down".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 4, 0, 120));
			} else {
				swtch.put("dim", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "dim has invalid value");
			}
		}
		if (swtch.has("state")) {
			String status = swtch.getString("state");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 160, 128, 120));
				swtch.put("state", String.format("Sktno%04d", dpList.size()));
			} else if ("on".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 5, 0, 120));
			} else if ("off".equals(status)) {
				// In this method "off" sends command 0, while the switch and plug builders send 6.
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 0, 0, 120));
			} else {
				swtch.put("state", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "state has invalid value");
			}
		}
		if (swtch.has("power_on")) {
			String status = swtch.getString("power_on");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 163, 128, 120));
				swtch.put("power_on", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("power_on", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "power_on has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 45, 0, 120));
			}
		}
		if (swtch.has("sys_fail")) {
			String status = swtch.getString("sys_fail");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 164, 128, 120));
				swtch.put("sys_fail", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("sys_fail", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "sys_fail has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 44, 0, 120));
			}
		}
		// Max and min level follow the value-then-command pattern but have no empty-string branch.
		// An empty string follows whatever percentTo254 returns.
		if (swtch.has("max_level")) {
			String status = swtch.getString("max_level");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 161, 128, 120));
				swtch.put("max_level", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("max_level", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "max_level has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 42, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 42, 0, 120));
			}
		}
		if (swtch.has("min_level")) {
			String status = swtch.getString("min_level");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 162, 128, 120));
				swtch.put("min_level", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("min_level", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "min_level has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(targetAddress, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 43, 0, 40));
				dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 43, 0, 120));
			}
		}
		if (swtch.has("scene")) {
			int level = -1;
			String status = "";
			JSONArray scene = swtch.getJSONArray("scene");
			for (int index = 0; index < scene.length(); index++) {
				JSONObject obScene = scene.getJSONObject(index);
				if (obScene.has("address")) {
					int addr = obScene.getInt("address");
					int checkResult = checkRange(addr, 0, 15);
					if (checkResult >= 0) {
						if (obScene.has("level")) {
							status = obScene.getString("level");
							if ("?".equals(status)) {
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 176 + addr, 128, 120));
								obScene.put("level", String.format("Qktno%04d", dpList.size()));

							} else if ("".equals(status)) {
								dpList.add(DaliphyPkt.create(targetAddress, 163, 0xff, 0, 120));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 120));
							} else if ("".equals(percentTo254(status))) {
								obScene.put("level", "Invalid Value");
								result.put("status", "fail");
								result.put("msg", "level has invalid value");
							} else {
								level = Integer.parseInt(percentTo254(status));
								dpList.add(DaliphyPkt.create(targetAddress, 163, level, 0, 120));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 64 + addr, 0, 120));
							}
						} else {
							result.put("status", "fail");
							result.put("msg", "Wrong Key Format");
						}
					} else {
						obScene.put("address", "invalid address");
						result.put("status", "fail");
						result.put("msg", "Wrong Format");
					}
				}
			}
		}

		return dpList;
	}

	/**
	 * Queues the four packets in a fixed order: detachType as a value, a 193/0x06 packet, then
	 * command 227 twice with 40 and then 120 as the last argument. It appends to the given list
	 * and returns that same list.
	 */
	private static List<DaliphyPkt> addBasePackets(List<DaliphyPkt> dpList, DaliphyPkt pkt, int gatewayId, int targetAddress, int detachType) {
		dpList.add(DaliphyPkt.create(targetAddress, 163, detachType, 0, 120));
		dpList.add(DaliphyPkt.create(targetAddress, 193, 0x06, 0, 120));
		dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 227, 0, 40));
		dpList.add(DaliphyPkt.create(targetAddress, (gatewayId << 1) + 1, 227, 0, 120));
		return dpList;
	}
}

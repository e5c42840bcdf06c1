/*
 * Drives the library end to end through BusCom's public calls, one test per area of use, checking
 * the JSON replies field by field. Most tests build a bus with bus(KEY32), send a JSON request
 * through command and walk the reply with node or plain JSONObject navigation. Many write values
 * and read them back later in the same request or in a later request on the same bus, so the
 * assertions depend on entries being handled in request order and on state lasting between calls.
 * The account and cloud tests share the cloudAccount helper, and the offline test completes the
 * slbus round trip by hand, as a caller would.
 */
package com.main;

import static com.main.StandIns.KEY15;
import static com.main.StandIns.KEY32;
import static com.main.StandIns.bus;
import static com.main.StandIns.command;
import static com.main.StandIns.node;
import static com.main.StandIns.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The library's uses, one test each, through BusCom as a caller uses it, against the stand-ins. */
class JobsTest {

	/**
	 * A JSON fragment, not a whole object: it starts with a quoted key and has no outer braces,
	 * because it is spliced after other fields inside a scheduler object; groups later expects its
	 * daysOfWeek back unchanged.
	 */
	private static final String SCHEDULE = "\"time\":{\"enable\":\"on\",\"daysOfWeek\":\"SMtWtFs\",\"hours\":7,\"minutes\":30,\"seconds\":0}";

	@Test
	void libVersion() throws IOException {
		String version;
		// getResourceAsStream gives null when the resource is absent, so a missing version.txt
		// fails here with a NullPointerException on in; try-with-resources closes the stream, and
		// trim drops any trailing newline before the comparison.
		try (InputStream in = BusCom.class.getClassLoader().getResourceAsStream("com/resources/version.txt")) {
			version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		BusCom bus = new BusCom(new NetworkCommunication());
		JSONObject alone = new JSONObject(bus.getLibVersion());
		assertEquals(version, alone.getString("version"));
		assertEquals("pass", alone.getString("status"));
		// Through Command the same version comes back nested under the request's own key,
		// getLibVersion.
		assertEquals(version, new JSONObject(bus.Command("{\"getLibVersion\":\"?\"}")).getJSONObject("getLibVersion")
				.getString("version"));
	}

	@Test
	void deviceInfo() {
		BusCom bus = bus(KEY32);
		// The first request writes name, site and geotag; the second reads them back, so the
		// written values have to last on the same bus between the two calls.
		assertEquals("pass", command(bus, "{\"device\":{\"name\":\"Lobby\",\"site\":\"Plant 2\","
				+ "\"geotag\":{\"longitude\":\"77.5\",\"lattitude\":\"12.9\"}}}").getString("status"));
		// Reads are mixed with actions: reboot yes is expected back as done, auto_addr Nodes as
		// Nstart, and the interface key sent beside external is reported inside external.
		JSONObject reply = command(bus, "{\"device\":{\"uuid\":\"?\",\"name\":\"?\",\"type\":\"?\",\"max_islands\":\"?\","
				+ "\"fw_version\":\"?\",\"site\":\"?\",\"geotag\":{\"longitude\":\"?\",\"lattitude\":\"?\"},"
				+ "\"ipv4_address\":\"?\",\"mac_id\":\"?\",\"license\":\"?\",\"mfg_date\":\"?\",\"serial_no\":\"?\","
				+ "\"reboot\":\"yes\",\"auto_addr\":\"Nodes\",\"scheduler\":\"?\","
				+ "\"external\":{\"data\":\"ab\"},\"interface\":\"uart\"}}");
		JSONObject device = reply.getJSONObject("device");
		assertEquals("pass", reply.getString("status"));
		assertEquals("Lobby", device.getString("name"));
		assertEquals("Plant 2", device.getString("site"));
		assertEquals("77.5", device.getJSONObject("geotag").getString("longitude"));
		assertEquals("12.9", device.getJSONObject("geotag").getString("lattitude"));
		assertEquals("127.0.0.1", device.getString("ipv4_address"));
		assertEquals("02:00:7f:00:00:01", device.getString("mac_id"));
		assertEquals(1, device.getInt("max_islands"));
		assertEquals("done", device.getString("reboot"));
		assertEquals("Nstart", device.getString("auto_addr"));
		assertEquals("uart", device.getJSONObject("external").getString("interface"));
		// A scheduler query of ? is expected back as a JSON array, not as a string.
		assertTrue(device.get("scheduler") instanceof JSONArray);
		// The whole reply is passed as the failure message, so the offending text shows when GET
		// turns up anywhere in it.
		assertFalse(reply.toString().contains("GET"), reply.toString());
	}

	@Test
	void islandNodesPerDeviceType() {
		// Writes for each device type come first (entries 0..9), then reads of the same addresses
		// (10..18), then the min_level, state and IR entries (19..27); every index passed to node
		// below follows this order, so inserting or removing an entry shifts them all.
		JSONObject reply = command(bus(KEY32), nodes(
				"{\"address\":30,\"SL-SW\":{\"state\":\"on\"},\"SL-PLUG\":{\"state\":\"on\"}},"
				+ "{\"address\":31,\"SL-DSW\":{\"level\":\"50%\"}},{\"address\":32,\"SL-LEDM\":{\"level\":\"40%\"}},"
				+ "{\"address\":33,\"SL-FAN\":{\"speed\":\"60%\"}},"
				+ "{\"address\":34,\"SL-CMC\":{\"position\":\"30%\",\"motor\":{\"swing_time\":\"12s\",\"start_time\":\"500ms\"}}},"
				+ "{\"address\":35,\"SL-DLC\":{\"state\":\"?\",\"open\":\"0000\"}},"
				+ "{\"address\":36,\"SL-RGBC\":{\"color\":{\"red\":\"20%\",\"green\":\"40%\",\"blue\":\"60%\"},\"level\":\"80%\"}},"
				+ "{\"address\":37,\"SL-IRB\":{\"rinfo\":{\"remote\":\"tv\"}}},"
				+ "{\"address\":38,\"SL-AIRC\":{\"state\":\"on\",\"mode\":\"cool\",\"temperature\":\"22\",\"fan_state\":\"high\"}},"
				+ "{\"address\":39,\"SL-WCT\":{\"color_temperature\":\"300\",\"state\":\"on\"}},"
				+ "{\"address\":30,\"type\":\"?\",\"SL-SW\":{\"state\":\"?\"},\"SL-PLUG\":{\"state\":\"?\"}},"
				+ "{\"address\":31,\"SL-DSW\":{\"level\":\"?\"}},{\"address\":32,\"SL-LEDM\":{\"level\":\"?\"}},"
				+ "{\"address\":33,\"SL-FAN\":{\"speed\":\"?\"}},"
				+ "{\"address\":34,\"SL-CMC\":{\"position\":\"?\",\"motor\":{\"swing_time\":\"?\",\"start_time\":\"?\"}}},"
				+ "{\"address\":35,\"SL-DLC\":{\"state\":\"?\"}},"
				+ "{\"address\":36,\"SL-RGBC\":{\"color\":{\"red\":\"?\",\"green\":\"?\",\"blue\":\"?\"},\"level\":\"?\"}},"
				+ "{\"address\":38,\"SL-AIRC\":{\"state\":\"?\",\"mode\":\"?\",\"temperature\":\"?\",\"fan_state\":\"?\"}},"
				+ "{\"address\":39,\"SL-WCT\":{\"color_temperature\":\"?\",\"state\":\"?\"}},"
				+ "{\"address\":29,\"SL-DSW\":{\"min_level\":\"10%\"}},{\"address\":29,\"SL-SW\":{\"state\":\"off\"}},"
				+ "{\"address\":28,\"SL-DSW\":{\"min_level\":\"10%\"}},{\"address\":28,\"SL-PLUG\":{\"state\":\"off\"}},"
				+ "{\"address\":29,\"SL-SW\":{\"state\":\"?\"}},{\"address\":28,\"SL-PLUG\":{\"state\":\"?\"}},"
				+ "{\"address\":37,\"SL-IRB\":{\"rem_button\":{\"button\":1,\"create\":{\"bg_image\":1,\"memory_pointer\":255},"
				+ "\"assign\":{\"code_index\":10,\"total_assigned_code\":1}}}},"
				+ "{\"address\":37,\"SL-IRB\":{\"buttons\":\"?\"}},{\"address\":37,\"SL-IRB\":{\"ir_code\":{\"scan\":\"all\"}}}"));
		assertEquals("pass", reply.getString("status"), reply.toString());
		// Entry 5 both asks for the state and sends open 0000: the state is read as closed and the
		// open code is answered granted.
		assertEquals("closed", node(reply, 5).getJSONObject("SL-DLC").getString("state"));
		assertEquals("granted", node(reply, 5).getJSONObject("SL-DLC").getString("open"));
		assertEquals("tv", node(reply, 7).getJSONObject("SL-IRB").getJSONObject("rinfo").getString("remote"));
		// The type query on address 30 is expected as the string 6, not a number.
		assertEquals("6", node(reply, 10).getString("type"));
		assertEquals("on", node(reply, 10).getJSONObject("SL-SW").getString("state"));
		assertEquals("on", node(reply, 10).getJSONObject("SL-PLUG").getString("state"));
		assertEquals("50%", node(reply, 11).getJSONObject("SL-DSW").getString("level"));
		assertEquals("40%", node(reply, 12).getJSONObject("SL-LEDM").getString("level"));
		assertEquals("60%", node(reply, 13).getJSONObject("SL-FAN").getString("speed"));
		// Entry 14 reads back the curtain written at entry 4; 12s and 500ms match
		// ConstantsCurtain.swingTimes[11] and startTimes[1], since those tables hold (i + 1)
		// seconds and (i + 1) * 250 milliseconds.
		JSONObject curtain = node(reply, 14).getJSONObject("SL-CMC");
		assertEquals("30%", curtain.getString("position"));
		assertEquals("12s", curtain.getJSONObject("motor").getString("swing_time"));
		assertEquals("500ms", curtain.getJSONObject("motor").getString("start_time"));
		// Read again at entry 15, after the open sent at entry 5, the same controller is expected
		// to report opened.
		assertEquals("opened", node(reply, 15).getJSONObject("SL-DLC").getString("state"));
		// Colours are written and read back as percentages; green is written but only red, blue
		// and level are checked.
		JSONObject rgb = node(reply, 16).getJSONObject("SL-RGBC");
		assertEquals("20%", rgb.getJSONObject("color").getString("red"));
		assertEquals("60%", rgb.getJSONObject("color").getString("blue"));
		assertEquals("80%", rgb.getString("level"));
		// cool and high are names in ConstantsAc, at index 1 of modeNames and index 6 of
		// fanStateNames.
		JSONObject ac = node(reply, 17).getJSONObject("SL-AIRC");
		assertEquals("on", ac.getString("state"));
		assertEquals("cool", ac.getString("mode"));
		assertEquals("22", ac.getString("temperature"));
		assertEquals("high", ac.getString("fan_state"));
		assertEquals("300", node(reply, 18).getJSONObject("SL-WCT").getString("color_temperature"));
		assertEquals("on", node(reply, 18).getJSONObject("SL-WCT").getString("state"));
		// Addresses 29 and 28 each get a min_level and then an off state; entries 23 and 24 read
		// those states back.
		assertEquals("off", node(reply, 23).getJSONObject("SL-SW").getString("state"));
		assertEquals("off", node(reply, 24).getJSONObject("SL-PLUG").getString("state"));
		// The button created at entry 25 with button 1 is expected in the list read at entry 26,
		// and the scan of all IR codes at entry 27 is expected to give keys marked learn yes.
		assertEquals(1, node(reply, 26).getJSONObject("SL-IRB").getJSONArray("buttons").getInt(0));
		assertEquals("yes", node(reply, 27).getJSONObject("SL-IRB").getJSONObject("ir_code").getJSONArray("ir_keys")
				.getJSONObject(0).getString("learn"));
	}

	@Test
	void groups() {
		BusCom bus = bus(KEY32);
		StringBuilder membership = new StringBuilder();
		// All 16 groups 0..15 are listed, joined by commas after the first, and group 5 is the
		// only one set to yes.
		for (int g = 0; g < 16; g++) {
			membership.append(g > 0 ? "," : "").append("{\"address\":").append(g).append(",\"member\":\"")
					.append(g == 5 ? "yes" : "no").append("\"}");
		}
		// Names holding a percent sign, Hall 5% and Lamp 50%, are expected back unchanged in later
		// reads. The groups array carries three differently shaped entries: naming group 5 with
		// its scene and node, a node scheduler under a nodes key, and an occupancy query through
		// group 5.
		JSONObject set = command(bus, "{\"islands\":[{\"bus_id\":0,\"nodes\":[{\"address\":41,\"groupmembership\":[" + membership
				+ "]}],\"groups\":[{\"address\":5,\"name\":\"Hall 5%\",\"scenes\":{\"address\":3,\"name\":\"Evening\"},"
				+ "\"config_nodes\":{\"address\":41,\"name\":\"Lamp 50%\"}},"
				+ "{\"nodes\":[{\"address\":41,\"SL-SW\":{\"scheduler\":{\"action\":\"add\",\"id\":11,\"state\":\"on\"," + SCHEDULE + "}}}]},"
				+ "{\"address\":5,\"sensors\":{\"address\":42,\"instance_id\":0,\"SEN-OCC\":{\"state\":\"?\"}}}]}]}");
		assertEquals("pass", set.getString("status"), set.toString());
		// The sensor read is the third groups entry, index 2, and the occupancy state is expected
		// as vacant.
		assertEquals("vacant", set.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(2)
				.getJSONObject("sensors").getJSONObject("SEN-OCC").getString("state"));

		// Adds scheduler 12 for scene 3 of group 5, which the last read of this test expects back.
		assertEquals("pass", command(bus, "{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":5,\"scene\":{\"address\":3,"
				+ "\"scheduler\":{\"action\":\"add\",\"id\":12," + SCHEDULE + "}}}]}]}").getString("status"));
		// A single allinfo scan of group 5 is expected to gather the group name, its member nodes
		// with names and addresses, and its scenes.
		JSONObject scan = command(bus, "{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":5,\"scan\":\"allinfo\"}]}]}");
		JSONObject group = scan.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(0);
		assertEquals("Hall 5%", group.getString("name"));
		assertEquals("Lamp 50%", group.getJSONArray("nodes").getJSONObject(0).getString("name"));
		assertEquals(41, group.getJSONArray("nodes").getJSONObject(0).getInt("address"));
		assertEquals("Evening", group.getJSONArray("scenes").getJSONObject(0).getString("name"));

		// Each name read comes back at the same groups index as it was asked.
		JSONObject names = command(bus, "{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":5,"
				+ "\"scenes\":{\"address\":3,\"name\":\"?\"}},{\"address\":5,\"config_nodes\":{\"address\":41,\"name\":\"?\"}}]}]}");
		assertEquals("Evening", names.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
				.getJSONObject("scenes").getString("name"));
		assertEquals("Lamp 50%", names.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(1)
				.getJSONObject("config_nodes").getString("name"));

		// The island-wide group scan has to include the name written above, matched together with
		// its quotes.
		assertTrue(command(bus, "{\"islands\":[{\"bus_id\":0,\"scan\":\"groups\"}]}").toString().contains("\"Hall 5%\""));

		// A scheduler with level abc is refused, and the test matches the msg text exactly, so
		// changing that wording breaks it.
		JSONObject invalid = command(bus, nodes("{\"address\":41,\"SL-SW\":{\"scheduler\":{\"action\":\"add\",\"id\":13,\"level\":\"abc\","
				+ SCHEDULE + "}}}"));
		assertEquals("level has invalid value", invalid.getString("msg"));
		// The first timer read back is the id 11 event added in the first request, with the state
		// and days it was sent with.
		JSONObject timers = command(bus, nodes("{\"address\":41,\"SL-SW\":{\"scheduler\":{\"action\":\"readall\"}}}"));
		JSONObject event = node(timers, 0).getJSONObject("SL-SW").getJSONArray("scheduler").getJSONObject(0);
		assertEquals(11, event.getInt("id"));
		assertEquals("on", event.getString("state"));
		assertEquals("SMtWtFs", event.getJSONObject("time").getString("daysOfWeek"));
		// The scene scheduler reads back with the id 12 added earlier.
		JSONObject scenes = command(bus, "{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":5,"
				+ "\"scene\":{\"address\":3,\"scheduler\":{\"action\":\"readall\"}}}]}]}");
		assertEquals(12, scenes.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
				.getJSONObject("scene").getJSONArray("scheduler").getJSONObject(0).getInt("id"));
	}

	@Test
	void islandAndNodeScans() {
		BusCom bus = bus(KEY32);
		// Group 0 is yes, and the loop adds groups 1..15 with only 9 set to yes, 16 entries in
		// all.
		String membership = "{\"address\":0,\"member\":\"yes\"}";
		for (int g = 1; g < 16; g++) {
			membership += ",{\"address\":" + g + ",\"member\":\"" + (g == 9 ? "yes" : "no") + "\"}";
		}
		// One request sets membership on 44, moves short address 45 to 46, names 47 Kitchen, and
		// sends arc level 200 to node 43 through a groups entry.
		JSONObject set = command(bus, "{\"islands\":[{\"bus_id\":0,\"nodes\":[{\"address\":44,\"groupmembership\":["
				+ membership + "]},{\"address\":45,\"shortaddress\":46},{\"address\":47,\"advance\":[{\"name\":\"Kitchen\"}]}],"
				+ "\"groups\":[{\"nodes\":[{\"address\":43,\"arc_level\":\"200\"}]}]}]}");
		// The second nodes entry answers with the new short address, 46.
		assertEquals(46, set.getJSONArray("islands").getJSONObject(0).getJSONArray("nodes").getJSONObject(1).getInt("shortaddress"));

		// Groups 0, 8 and 9 are checked against what was written: yes, no and yes.
		JSONObject read = command(bus, "{\"islands\":[{\"bus_id\":0,\"nodes\":[{\"address\":44,\"scan\":\"groupmembership\"},"
				+ "{\"address\":47,\"advance\":[{\"name\":\"?\"},{\"version\":\"?\",\"led_intensity\":{\"off\":\"?\",\"on\":\"?\"}}]}]}]}");
		JSONArray readNodes = read.getJSONArray("islands").getJSONObject(0).getJSONArray("nodes");
		JSONArray groups = readNodes.getJSONObject(0).getJSONArray("groupmembership");
		assertEquals("yes", groups.getJSONObject(0).getString("member"));
		assertEquals("no", groups.getJSONObject(8).getString("member"));
		assertEquals("yes", groups.getJSONObject(9).getString("member"));
		assertEquals("Kitchen", readNodes.getJSONObject(1).getJSONArray("advance").getJSONObject(0).getString("name"));
		// The version and led_intensity entry must not come back holding an empty-string key.
		assertFalse(readNodes.getJSONObject(1).getJSONArray("advance").getJSONObject(1).has(""));

		// The node scan is expected to give 64 entries indexed by short address: 43, sent arc
		// level 200 above, reads on, while 42 reads off.
		JSONArray all = command(bus, "{\"islands\":[{\"bus_id\":0,\"scan\":\"nodes\"}]}").getJSONArray("islands")
				.getJSONObject(0).getJSONArray("nodes");
		assertEquals(64, all.length());
		assertEquals("on", all.getJSONObject(43).getString("state"));
		assertEquals("off", all.getJSONObject(42).getString("state"));
	}

	@Test
	void controllers() {
		BusCom bus = bus(KEY32);
		// Disables instance 1 of controller 50 and names it, sets 50's occupancy instance (on time
		// 30, a command for presence, an arc level for absence), maps key 1 of switch 51,
		// identifies 52, moves 53 to 54 and sets 48's occupancy with group targets.
		JSONObject set = command(bus, "{\"islands\":[{\"bus_id\":0,\"controllers\":["
				+ "{\"address\":50,\"instance\":{\"instance_id\":1,\"instance\":\"disable\"},\"advance\":[{\"name\":\"Wall panel\"}]},"
				+ "{\"address\":50,\"SEN-OCC\":{\"instance_id\":0,\"instance\":[{\"on_time\":30,"
				+ "\"presence\":{\"address\":\"Group2\",\"type\":\"cmd\",\"value\":\"recall_max\"},"
				+ "\"absence\":{\"address\":\"Node5\",\"type\":\"Arc\",\"value\":\"50%\"}}]}},"
				+ "{\"address\":51,\"SEN-SWITCH\":{\"instance_id\":0,\"total_keys\":1,\"instances\":[{\"key_id\":1,"
				+ "\"short_press\":{\"address\":\"Node3\",\"cmd1\":\"off\",\"cmd2\":\"scene2\",\"instance\":\"enable\"},"
				+ "\"long_press\":{\"address\":\"Broadcast\",\"cmd1\":\"up\",\"cmd2\":\"down\",\"instance\":\"disable\"}}]}},"
				+ "{\"address\":52,\"identify\":\"true\"},{\"address\":53,\"shortaddress\":54},"
				+ "{\"address\":48,\"SEN-OCC\":{\"instance_id\":0,\"instance\":[{\"on_time\":20,"
				+ "\"presence\":{\"address\":\"Group0\",\"type\":\"Arc\",\"value\":\"20%\"},"
				+ "\"absence\":{\"address\":\"Group3\",\"type\":\"Arc\",\"value\":\"10%\"}}]}}]}]}");
		assertEquals("pass", set.getString("status"), set.toString());
		// The shortaddress answer sits at index 4, the fifth controllers entry.
		assertEquals(54, set.getJSONArray("islands").getJSONObject(0).getJSONArray("controllers").getJSONObject(4)
				.getInt("shortaddress"));

		// A presence value that is not a command name gives status fail; the final read of 48
		// still expects the earlier values (time 20, Group0, Group3), not the 99 and Group1 sent
		// here.
		assertEquals("fail", command(bus, "{\"islands\":[{\"bus_id\":0,\"controllers\":[{\"address\":48,\"SEN-OCC\":{\"instance_id\":0,"
				+ "\"instance\":[{\"on_time\":99,\"presence\":{\"address\":\"Group1\",\"type\":\"cmd\",\"value\":\"bogus\"},"
				+ "\"absence\":{\"address\":\"Node2\",\"type\":\"Arc\",\"value\":\"50%\"}}]}}]}]}").getString("status"));
		// Five reads, answered at indexes 0..4 of the reply's controllers in request order.
		JSONArray read = command(bus, "{\"islands\":[{\"bus_id\":0,\"controllers\":["
				+ "{\"address\":50,\"instances\":[0,1],\"advance\":[{\"name\":\"?\"}]},"
				+ "{\"address\":50,\"SEN-OCC\":{\"instance_id\":0,\"scan\":\"allinfo\"}},"
				+ "{\"address\":51,\"SEN-SWITCH\":{\"instance_id\":0,\"total_keys\":1,\"scan\":\"allinfo\"}},"
				+ "{\"address\":50,\"instances\":\"?\"},{\"address\":48,\"SEN-OCC\":{\"instance_id\":0,\"scan\":\"allinfo\"}}]}]}")
				.getJSONArray("islands").getJSONObject(0).getJSONArray("controllers");
		JSONArray instances = read.getJSONObject(0).getJSONArray("instances");
		// The test expects Enable capitalised for instance 0 and disable in lower case for
		// instance 1.
		assertEquals("Enable", instances.getJSONObject(0).getString("instance"));
		assertEquals("disable", instances.getJSONObject(1).getString("instance"));
		assertEquals("Wall panel", read.getJSONObject(0).getJSONArray("advance").getJSONObject(0).getString("name"));
		JSONObject occupancy = read.getJSONObject(1).getJSONObject("SEN-OCC").getJSONArray("instance").getJSONObject(0);
		// on_time is written under on_time but read back under time.
		assertEquals(30, occupancy.getInt("time"));
		assertEquals("Group2", occupancy.getJSONObject("presence").getString("address"));
		// recall_max is index 5 of ConstantsInstance.commandNames.
		assertEquals("recall_max", occupancy.getJSONObject("presence").getString("value"));
		assertEquals("Node5", occupancy.getJSONObject("absence").getString("address"));
		assertEquals("50%", occupancy.getJSONObject("absence").getString("value"));
		// Switch keys come back under instance as key1, an array whose first element holds
		// short_press and second long_press; scene2 is commandNames[18], that is 16 + 2.
		JSONObject key = read.getJSONObject(2).getJSONObject("SEN-SWITCH").getJSONArray("instance").getJSONObject(0);
		JSONObject shortPress = key.getJSONArray("key1").getJSONObject(0).getJSONObject("short_press");
		assertEquals("Node3", shortPress.getString("address"));
		assertEquals("scene2", shortPress.getString("cmd2"));
		assertEquals("enable", shortPress.getString("instance"));
		assertEquals("Broadcast", key.getJSONArray("key1").getJSONObject(1).getJSONObject("long_press").getString("address"));
		// The instances query on controller 50 is expected to list four instances.
		assertEquals(4, read.getJSONObject(3).getJSONArray("instances").length());
		JSONObject groupTargets = read.getJSONObject(4).getJSONObject("SEN-OCC").getJSONArray("instance").getJSONObject(0);
		assertEquals(20, groupTargets.getInt("time"));
		assertEquals("Group0", groupTargets.getJSONObject("presence").getString("address"));
		assertEquals("Group3", groupTargets.getJSONObject("absence").getString("address"));
		assertEquals("10%", groupTargets.getJSONObject("absence").getString("value"));
	}

	@Test
	void rawPackets() {
		// The first frame has flag 0 and is expected to get no ans field; the second has flag 128,
		// which asks for a backward frame, and its ans is expected as 77.
		JSONObject reply = command(bus(KEY32), "{\"islands\":[{\"bus_id\":0,\"slpkt\":[{\"byte1\":163,\"byte2\":77,\"flag\":0,\"time\":120},"
				+ "{\"byte1\":121,\"byte2\":152,\"flag\":128,\"time\":120}]}]}");
		JSONArray packets = reply.getJSONArray("islands").getJSONObject(0).getJSONArray("slpkt");
		assertFalse(packets.getJSONObject(0).has("ans"));
		assertEquals("77", packets.getJSONObject(1).getString("ans"));
	}

	/** Signs a user up and in, registers the gateway's uuid and returns {access token, dlm token}. */
	static String[] cloudAccount(BusCom bus, String user) {
		// Each step uses what an earlier one returned: login's access token goes into manageUuid
		// and grantAccess, and the uuid comes from a device query on a separate bus(KEY32).
		bus.Command("{\"signUp\":{\"user\":\"" + user + "\",\"password\":\"pw\"}}");
		String token = new JSONObject(bus.Command("{\"login\":{\"user\":\"" + user + "\",\"password\":\"pw\"}}"))
				.getString("access_token");
		String uuid = command(bus(KEY32), "{\"device\":{\"uuid\":\"?\"}}").getJSONObject("device").getString("uuid");
		bus.Command("{\"manageUuid\":{\"access_token\":\"" + token + "\",\"uuid\":\"" + uuid + "\"}}");
		String dlm = new JSONObject(bus.Command("{\"grantAccess\":{\"access_token\":\"" + token + "\",\"uuid\":\"" + uuid + "\"}}"))
				.getString("dlm_access_token");
		return new String[] { token, dlm };
	}

	@Test
	void cloudCommand() {
		BusCom bus = bus("");
		String[] tokens = cloudAccount(bus, "cloud-user");
		// The access token goes to setUserAccessToken and the dlm token to setCid before
		// CloudCommand is called.
		bus.setUserAccessToken(tokens[0]);
		bus.setCid(tokens[1]);
		JSONObject reply = new JSONObject(bus.CloudCommand(nodes("{\"address\":55,\"SL-DSW\":{\"level\":\"70%\"}},"
				+ "{\"address\":55,\"SL-DSW\":{\"level\":\"?\"}}")));
		assertEquals("pass", reply.getString("status"), reply.toString());
		assertEquals("70%", node(reply, 1).getJSONObject("SL-DSW").getString("level"));
		// A direct read through bus(KEY32) has to show the 70% written through the cloud.
		assertEquals("70%", node(command(bus(KEY32), nodes("{\"address\":55,\"SL-DSW\":{\"level\":\"?\"}}")), 0)
				.getJSONObject("SL-DSW").getString("level"));
	}

	@Test
	void accountCalls() {
		BusCom bus = bus("");
		assertEquals("pass", new JSONObject(bus.Command("{\"signUp\":{\"user\":\"ann\",\"password\":\"pw1\"}}")).getString("status"));
		JSONObject login = new JSONObject(bus.Command("{\"login\":{\"user\":\"ann\",\"password\":\"pw1\"}}"));
		String token = login.getString("access_token");
		// Access tokens are expected to be 64 characters long and dlm tokens, further down, 32.
		assertEquals(64, token.length());
		assertEquals("online", login.getString("devices"));
		// checkUuid fails until manageUuid registers u-1, then passes.
		assertEquals("fail", new JSONObject(bus.Command("{\"checkUuid\":{\"uuid\":\"u-1\"}}")).getString("status"));
		assertEquals("pass", new JSONObject(bus.Command("{\"manageUuid\":{\"access_token\":\"" + token + "\",\"uuid\":\"u-1\"}}"))
				.getString("status"));
		assertEquals("pass", new JSONObject(bus.Command("{\"checkUuid\":{\"uuid\":\"u-1\"}}")).getString("status"));
		assertEquals(32, new JSONObject(bus.Command("{\"grantAccess\":{\"access_token\":\"" + token + "\",\"uuid\":\"u-1\"}}"))
				.getString("dlm_access_token").length());
		JSONObject renewed = new JSONObject(bus.Command("{\"getAccessToken\":{\"access_token\":\"" + token + "\"}}"));
		assertEquals("pass", renewed.getString("status"));
		// getAccessToken returns a token different from the one passed in.
		assertFalse(token.equals(renewed.getString("access_token")));
		assertEquals(64, new JSONObject(bus.Command("{\"authSI\":{\"user\":\"ann\",\"password\":\"pw1\"}}"))
				.getString("access_token").length());
		// requestOtp hands back the otp, registerWithOtp takes it with the new password, and the
		// login as bob checks the registration.
		String otp = new JSONObject(bus.Command("{\"requestOtp\":{\"user\":\"bob\"}}")).getString("otp");
		assertEquals("pass", new JSONObject(bus.Command("{\"registerWithOtp\":{\"user\":\"bob\",\"otp\":\"" + otp
				+ "\",\"password\":\"pw2\"}}")).getString("status"));
		assertEquals("pass", new JSONObject(bus.Command("{\"login\":{\"user\":\"bob\",\"password\":\"pw2\"}}")).getString("status"));
	}

	@Test
	void fifteenCharacterKeyUsesNimcmd() {
		// The same write-then-read as in other tests, with KEY15 in place of KEY32.
		JSONObject reply = command(bus(KEY15), nodes("{\"address\":56,\"SL-DSW\":{\"level\":\"20%\"}},"
				+ "{\"address\":56,\"SL-DSW\":{\"level\":\"?\"}}"));
		assertEquals("pass", reply.getString("status"), reply.toString());
		assertEquals("20%", node(reply, 1).getJSONObject("SL-DSW").getString("level"));
	}

	@Test
	void offlineSlbusModel() {
		BusCom bus = bus("offline");
		// With param1 slbus, Command returns sldevObj, whose cmd.dlpkt.fwd holds the packets in
		// SLBusDsc's BUS:FRAME:FLAG:TIME form, and islandOutObj, the reply still waiting for
		// answers.
		bus.setParam1("slbus");
		JSONObject offline = command(bus, nodes("{\"address\":57,\"SL-DSW\":{\"level\":\"90%\"}},"
				+ "{\"address\":57,\"SL-DSW\":{\"level\":\"?\"}}"));
		String sldev = offline.getString("sldevObj");
		assertTrue(new JSONObject(sldev).getJSONObject("cmd").getJSONObject("dlpkt").getString("fwd").contains(":"));
		assertTrue(offline.getString("islandOutObj").contains("ktno0002"));
		// A direct read right after still shows 0%, so the 90% write has not yet reached the node.
		assertEquals("0%", node(command(bus(KEY32), nodes("{\"address\":57,\"SL-DSW\":{\"level\":\"?\"}}")), 0)
				.getJSONObject("SL-DSW").getString("level"));

		// The caller posts sldevObj to the url plus /slbus/cmd/ itself, as BusComExample does, and
		// parsePacket merges the answer into islandOutObj, so entry 1's read reports 90%.
		String answer = new NetworkCommunication().sendRequestToServer(bus.getUrl() + "/slbus/cmd/", sldev);
		JSONObject filled = new JSONObject(bus.parsePacket(sldev, offline.getString("islandOutObj"), answer));
		assertEquals("90%", node(filled, 1).getJSONObject("SL-DSW").getString("level"));
	}

	@Test
	void otherKeysAreRefused() {
		// A key other than KEY15 or KEY32 is refused with Invalid Access Key, and the query is
		// echoed back with its ? unanswered.
		JSONObject reply = command(bus("0123456789abcdef"), "{\"device\":{\"name\":\"?\"}}");
		assertEquals("fail", reply.getString("status"));
		assertEquals("Invalid Access Key", reply.getString("msg"));
		assertEquals("?", reply.getJSONObject("device").getString("name"));
	}
}

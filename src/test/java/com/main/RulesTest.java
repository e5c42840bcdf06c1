/*
 * Checks the request rules of BusCom and SLBusDsc and their error paths, each by sending a JSON
 * request and comparing the reply. Requests go through the shared helpers of StandIns, whose
 * gateway and cloud servers start once per test JVM and keep their state between tests. The local
 * outcome helper reduces a reply to "status: msg" so that many bounds fit one assertion each.
 */
package com.main;

import static com.main.StandIns.KEY32;
import static com.main.StandIns.bus;
import static com.main.StandIns.command;
import static com.main.StandIns.node;
import static com.main.StandIns.nodes;
import static com.main.StandIns.offline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.common.DimmingArray;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.CloudStandIn;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {

	@Test
	void accessKeyLengthChoosesTheRoute() {
		BusCom tokenOnly = bus("short-key");
		tokenOnly.setUserAccessToken("t".repeat(64));
		// a token of 64+ characters sends to the gateway under the key, which the gateway does not know
		assertEquals("Invalid DLM Access Token", command(tokenOnly, "{\"device\":{\"name\":\"?\"}}").getString("msg"));
		// One character short of 64, the token no longer counts, and the reply names the key
		// instead.
		tokenOnly.setUserAccessToken("t".repeat(63));
		assertEquals("Invalid Access Key", command(tokenOnly, "{\"device\":{\"name\":\"?\"}}").getString("msg"));
		// Keys of 33 and 31 characters are both refused, so a key one character off the
		// 32-character KEY32 does not pass.
		assertEquals("Invalid Access Key", command(bus(KEY32 + "0"), "{\"device\":{\"name\":\"?\"}}").getString("msg"));
		assertEquals("Invalid Access Key", command(bus(KEY32.substring(1)), "{\"device\":{\"name\":\"?\"}}").getString("msg"));
	}

	@Test
	void forwardAndAnswerTexts() {
		SLBusDsc dsc = new SLBusDsc();
		assertEquals("0:0BA0:128:120;1:C13005:0:40", dsc.buildForwardPacket(
				List.of(DaliphyPkt.create(0, 11, 160, 128, 120), DaliphyPkt.create(1, 193, 48, 5, 0, 40))));
		// "0B:FE" is address 11 answered with 254; "--" is a valid packet with no reply; text
		// without a colon, such as "ERR", gives an invalid packet rather than an exception.
		List<DaliphyPkt> answers = dsc.parsePackets("0B:FE;C1:--;ERR");
		assertEquals(3, answers.size());
		assertTrue(answers.get(0).isValid() && answers.get(0).hasReply());
		assertEquals(254, answers.get(0).getData());
		assertEquals(11, answers.get(0).getAddress());
		assertTrue(answers.get(1).isValid());
		assertFalse(answers.get(1).hasReply());
		assertFalse(answers.get(2).isValid());
		assertTrue(dsc.parsePackets("").isEmpty());
	}

	@Test
	void dimmingCurveTables() {
		assertEquals("0", DimmingArray.levels[0]);
		assertEquals("0.1", DimmingArray.levels[1]);
		assertEquals("100", DimmingArray.levels[254]);
		assertEquals(0, DimmingArray.dimmingLevels[0]);
		assertEquals(85, DimmingArray.dimmingLevels[1]);
		assertEquals(254, DimmingArray.dimmingLevels[100]);
		assertEquals(229, DimmingArray.dimmingLevels[50]);
		// Going from 50% to index 229 and back gives "50.5", so a percent does not round-trip
		// exactly.
		assertEquals("50.5", DimmingArray.levels[229]);
	}

	/** The status and msg (or reason) of a local request. */
	private static String outcome(String request) {
		JSONObject reply = command(bus(KEY32), request);
		// With neither msg nor reason, the text ends in ": ", which is why passing cases read
		// "pass: ".
		return reply.getString("status") + ": " + reply.optString("msg", reply.optString("reason"));
	}

	@Test
	void valuesAtTheirBounds() {
		assertEquals("pass: ", outcome(nodes("{\"address\":63,\"SL-DSW\":{\"level\":\"100%\"}}")));
		assertEquals("fail: level has invalid value", outcome(nodes("{\"address\":60,\"SL-DSW\":{\"level\":\"101%\"}}")));
		assertEquals("pass: ", outcome(nodes("{\"address\":60,\"arc_level\":\"254\"}")));
		assertEquals("fail: Invalid arc_level value", outcome(nodes("{\"address\":60,\"arc_level\":\"255\"}")));
		assertEquals("fail: Wrong Format", outcome(nodes("{\"address\":64,\"SL-SW\":{\"state\":\"on\"}}")));
		assertEquals("fail: Wrong Format", outcome(nodes("{\"address\":-1,\"SL-SW\":{\"state\":\"on\"}}")));
		assertEquals("pass: ", outcome("{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":15,\"scene\":{\"address\":15}}]}]}"));
		assertEquals("fail: address has invalid scene address",
				outcome("{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":15,\"scene\":{\"address\":16}}]}]}"));
		assertEquals("fail: Wrong Format", outcome("{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":16,\"scene\":{\"address\":1}}]}]}"));
		assertEquals("pass: ", outcome(nodes("{\"address\":61,\"SL-DLC\":{\"open\":\"9999\"}}")));
		assertEquals("fail: open has invalid passcode", outcome(nodes("{\"address\":61,\"SL-DLC\":{\"open\":\"10000\"}}")));
		assertEquals("fail: old passcode should have 4 digit numeric value only",
				outcome(nodes("{\"address\":61,\"SL-DLC\":{\"passcode\":{\"old\":\"123\",\"new\":\"4567\"}}}")));
		assertEquals("fail: mode has invalid value", outcome(nodes("{\"address\":62,\"SL-AIRC\":{\"mode\":\"blizzard\"}}")));
		assertEquals("fail: temperature has invalid value", outcome(nodes("{\"address\":62,\"SL-AIRC\":{\"temperature\":\"101\"}}")));
		assertEquals("fail: valid Group Name is 2-25 characters",
				outcome("{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":3,\"name\":\"A\"}]}]}"));
		assertEquals("fail: Invalid name length",
				outcome("{\"islands\":[{\"bus_id\":0,\"controllers\":[{\"address\":58,\"advance\":[{\"name\":\"A\"}]}]}]}"));
	}

	@Test
	void passcodeChangeNeedsTheOldOne() {
		String change = "{\"address\":59,\"SL-DLC\":{\"passcode\":{\"old\":\"%s\",\"new\":\"%s\"}}}";
		JSONObject wrong = command(bus(KEY32), nodes(String.format(change, "1111", "2222")));
		assertEquals("old mismatched", node(wrong, 0).getJSONObject("SL-DLC").getJSONObject("passcode").getString("result"));
		JSONObject right = command(bus(KEY32), nodes(String.format(change, "0000", "2468")));
		assertEquals("done", node(right, 0).getJSONObject("SL-DLC").getJSONObject("passcode").getString("result"));
		// Both opens go in one request, and each node gets its own result, in request order.
		JSONObject open = command(bus(KEY32), nodes("{\"address\":59,\"SL-DLC\":{\"open\":\"0000\"}},{\"address\":59,\"SL-DLC\":{\"open\":\"2468\"}}"));
		assertEquals("denied", node(open, 0).getJSONObject("SL-DLC").getString("open"));
		assertEquals("granted", node(open, 1).getJSONObject("SL-DLC").getString("open"));
	}

	@Test
	void switchCommandNamesAndIndexNine() {
		String key = "{\"islands\":[{\"bus_id\":0,\"controllers\":[{\"address\":58,\"SEN-SWITCH\":{\"instance_id\":0,\"total_keys\":1,"
				+ "\"instances\":[{\"key_id\":%d,\"short_press\":{\"address\":\"Node1\",\"cmd1\":\"%s\",\"cmd2\":\"off\",\"instance\":\"enable\"},"
				+ "\"long_press\":{\"address\":\"Group15\",\"cmd1\":\"off\",\"cmd2\":\"off\",\"instance\":\"enable\"}}]}}]}]}";
		assertEquals("pass: ", outcome(String.format(key, 1, "last_active_level")));
		assertEquals("fail: Invalid value of cmd1", outcome(String.format(key, 1, "enable_dapc")));
		assertEquals("fail: Invalid value of cmd1", outcome(String.format(key, 1, "toggle")));
		// With total_keys 1, key_id 2 is rejected.
		assertEquals("fail: key_id is invalid", outcome(String.format(key, 2, "off")));
	}

	@Test
	void readOnlyAndNullValues() {
		// A read-only key fails the request, yet the reply still carries the key, with "ReadOnly"
		// as its value.
		JSONObject reply = command(bus(KEY32), "{\"device\":{\"type\":\"SL-GW\"}}");
		assertEquals("type is read only parameter", reply.getString("msg"));
		assertEquals("ReadOnly", reply.getJSONObject("device").getString("type"));
		assertEquals("fail: uuid is read only parameter", outcome("{\"device\":{\"uuid\":\"u\"}}"));
		assertEquals("fail: site has NULL value", outcome("{\"device\":{\"site\":\"\"}}"));
		assertEquals("fail: lattitude has NULL value", outcome("{\"device\":{\"geotag\":{\"longitude\":\"1\",\"lattitude\":\"\"}}}"));
		// A geotag that mixes a query "?" with a value is rejected as a whole.
		assertEquals("fail: Mix Key Value", outcome("{\"device\":{\"geotag\":{\"longitude\":\"?\",\"lattitude\":\"1\"}}}"));
		reply = command(bus(KEY32), "{\"device\":{\"name\":\"\"}}");
		// The message uses the gateway's key "dname", while the device object keeps "name".
		assertEquals("dname has NULL value", reply.getString("msg"));
		assertEquals("NULL value", reply.getJSONObject("device").getString("name"));
	}

	@Test
	void gatewayAnswersTheStandInDoesNotGive() {
		// A geotag without a "lon:lat" separator makes the device reply fail.
		JSONObject device = offline("{\"device\":{\"geotag\":{\"longitude\":\"?\",\"lattitude\":\"?\"}}}", "'dinfo':{'geotag':'77.5'},");
		assertEquals("fail", device.getString("status"));
		JSONObject sensors = offline("{\"islands\":[{\"bus_id\":0,\"groups\":[{\"address\":5,\"scan\":\"allinfo\"}]}]}",
				"'groupinfo':{'gn':'Hall','is':[{'cit':10,'lblc':'Door'}]},"); // 'lblc' comes after 'cit' in the object's key order
		JSONObject sensor = sensors.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
				.getJSONArray("sensors").getJSONObject(0);
		assertEquals("Door", sensor.getString("name"));
		// The single 'cit' value yields the sensor's address, instance and type.
		assertEquals(1, sensor.getInt("address"));
		assertEquals(2, sensor.getInt("instance_id"));
		assertEquals("SEN-DOOR", sensor.getString("type"));
		// code pairs (index, delay): 255 skips a pair, 0 ends the list
		JSONObject codes = offline(nodes("{\"address\":3,\"SL-IRB\":{\"rem_button\":{\"button\":1,\"assigned_code\":\"?\"}}}"), "",
				-1, -1, -1, 5, 255, 7, 4, 9, 0);
		JSONArray assigned = node(codes, 0).getJSONObject("SL-IRB").getJSONObject("rem_button").getJSONArray("assigned_code");
		assertEquals("1.0 Seconds", assigned.getJSONObject(0).getString("delay_time"));
		assertEquals("Last", assigned.getJSONObject(1).getString("delay_time"));
	}

	@Test
	void cloudAndLoginFailures() throws Exception {
		// Calling bus here also runs StandIns' static setup, so the trust store is set before the
		// second cloud server below is started.
		BusCom bus = bus("");
		assertEquals("{\"msg\":\"Invalid User\",\"status\":\"fail\"}",
				bus.Command("{\"login\":{\"user\":\"nobody\",\"password\":\"pw\"}}"));
		String[] tokens = JobsTest.cloudAccount(bus, "failures");
		bus.setCid(tokens[1]);
		bus.setUserAccessToken("f".repeat(64));
		// A well-formed but unknown 64-character token is refused by the cloud's sign-in check.
		assertEquals("{\"msg\":\"Invalid User\",\"status\":\"fail\"}", bus.CloudCommand("{\"device\":{\"name\":\"?\"}}"));
		bus.setUserAccessToken(tokens[0]);
		// A valid user token with an unknown 32-character cid gets past the user check but fails
		// at the DLM token.
		bus.setCid("0".repeat(32));
		assertEquals("Invalid DLM Access Token", new JSONObject(bus.CloudCommand("{\"device\":{\"name\":\"?\"}}")).getString("msg"));

		int closed;
		// Binding port 0 and closing the socket at once gives a port that no server is listening
		// on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		CloudStandIn cut = new CloudStandIn("http://127.0.0.1:" + closed);
		// Started in the same directory, this server finds the existing trust.p12 and reuses the
		// certificate the JVM already trusts.
		bus.setBaseUrl("localhost:" + cut.start(0, new File("target/stand-in")));
		try {
			// This server keeps its own in-memory accounts, so the earlier tokens mean nothing to
			// it and a new account is needed.
			String[] cutTokens = JobsTest.cloudAccount(bus, "cut-off");
			bus.setUserAccessToken(cutTokens[0]);
			bus.setCid(cutTokens[1]);
			// Its forward to the unused port yields no JSON; the cloud server then answers 502,
			// and the reply is checked to carry no device data.
			JSONObject reply = new JSONObject(bus.CloudCommand("{\"device\":{\"name\":\"?\"}}"));
			assertEquals("fail", reply.getString("status"));
			assertEquals("Server Communication Error", reply.getString("msg"));
			assertFalse(reply.has("device"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			cut.stop();
		}
	}
}

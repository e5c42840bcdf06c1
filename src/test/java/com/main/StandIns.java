package com.main;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import stubs.CloudStandIn;
import stubs.GatewayStandIn;

/** Starts the gateway and cloud stand-ins of stubs/ once for the test JVM, on 127.0.0.1. */
final class StandIns {

	static final String KEY32 = "0123456789abcdef0123456789abcdef";
	static final String KEY15 = "0123456789abcde";
	static final File DIR = new File("target/stand-in");
	static final int GATEWAY_PORT;
	static final int CLOUD_PORT;

	static {
		try {
			// These properties must be set before the first HTTPS connection, because the default
			// SSL context reads them only once.
			System.setProperty("javax.net.ssl.trustStore", CloudStandIn.makeStores(DIR).getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "standin");
			// Port 0 lets the system pick a free port. The gateway starts first because the cloud
			// needs its URL.
			GATEWAY_PORT = new GatewayStandIn(List.of(KEY32, KEY15)).start(0);
			CLOUD_PORT = new CloudStandIn("http://127.0.0.1:" + GATEWAY_PORT).start(0, DIR);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private StandIns() {
	}

	/** A BusCom as a caller sets it up, with the given access key. */
	static BusCom bus(String key) {
		BusCom bus = new BusCom(new NetworkCommunication());
		bus.setUrl("127.0.0.1:" + GATEWAY_PORT);
		bus.setBaseUrl("localhost:" + CLOUD_PORT);
		bus.setCid(key);
		return bus;
	}

	/** Sends a request through Command and parses the reply. */
	static JSONObject command(BusCom bus, String request) {
		return new JSONObject(bus.Command(request));
	}

	/** The node at index i of the first group of the first island of a reply. */
	static JSONObject node(JSONObject reply, int i) {
		return reply.getJSONArray("islands").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
				.getJSONArray("nodes").getJSONObject(i);
	}

	/**
	 * What parsePacket makes of the offline model's command for a request, answered with the
	 * gateway's other blocks (single-quoted, as the gateway writes them) and one backward byte per
	 * packet, -1 or none for no answer.
	 */
	static JSONObject offline(String request, String blocks, int... data) {
		BusCom bus = bus("offline");
		bus.setParam1("slbus");
		JSONObject command = command(bus, request);
		String sldev = command.getString("sldevObj");
		String text = new JSONObject(sldev).getJSONObject("cmd").getJSONObject("dlpkt").getString("fwd");
		String[] fwd = text.isEmpty() ? new String[0] : text.split(";");
		StringBuilder ans = new StringBuilder();
		for (int i = 0; i < fwd.length; i++) {
			// Characters 2..4 of a forward packet are its address byte, so "0:0BA0:128:120" gives
			// "0B"; this holds only while the bus id is one digit.
			ans.append(i > 0 ? ";" : "").append(fwd[i], 2, 4).append(':')
					.append(i < data.length && data[i] >= 0 ? String.format("%02X", data[i]) : "--");
		}
		// The blocks go inside the single-quoted data string, ahead of dlpkt, as the gateway
		// writes them.
		String reply = "{\"status\":\"pass\",\"data\":\"{" + blocks + "'dlpkt':{'ans':'" + ans + "'}}\"}";
		return new JSONObject(bus.parsePacket(sldev, command.getString("islandOutObj"), reply));
	}

	/** A request for nodes in group 0 of bus 0. */
	static String nodes(String nodes) {
		return "{\"islands\":[{\"bus_id\":0,\"groups\":[{\"nodes\":[" + nodes + "]}]}]}";
	}
}

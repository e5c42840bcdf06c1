/*
 * STAND-IN for the DALI gateway (a device at 192.168.10.1 in the code), which can't be had here.
 * A plain HTTP server on 127.0.0.1 that lets BusCom's local mode run: it keeps the device's
 * settings and a small DALI bus model, and answers every request from that state.
 *
 *   java stubs.GatewayStandIn PORT ACCESS_KEY...
 *
 * POST /slbus/dlmcmd/, /slbus/nimcmd/ and /slbus/cmd/ take {"<access key>" or "cmd": payload,
 * "uuid": ...};
 * GET /sys answers the station's address. Replies carry the answer under "data" as a string
 * (single-quoted JSON, which org.json reads), with "dlpkt" "ans" in SLBusDsc's text format.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayStandIn {

	/** One short address on the bus: its level, scenes, groups and the registers written to it. */
	static final class Device {
		int level;
		int type = 6;
		int instances = 4;
		int groups;
		int[] scenes = new int[16];
		Map<String, Integer> registers = new HashMap<>();

		Device() {
			Arrays.fill(scenes, 255);
		}

		int register(String key, int unset) {
			return registers.getOrDefault(key, unset);
		}
	}

	/** For a query opcode, the store opcode whose value it reads back, where the two differ. */
	private static final Map<Integer, Integer> STORE_OF_QUERY = Map.of(161, 42, 162, 43, 164, 44, 163, 45, 166, 48,
			240, 224, 241, 227, 242, 225);

	private final Device[] bus = new Device[64];
	private Device writable;
	private int dtr0, dtr1, dtr2, deviceType = -1, repeatType = -1, repeatFrame = -1;
	private final List<String> accessKeys;
	private final String uuid = "1f6c3a52-0000-4000-8000-000000000001";
	private final JSONObject dinfo = new JSONObject().put("uuid", uuid).put("dname", "gateway").put("dtype", "SL-GW")
			.put("fwver", "1.0.0").put("sname", "site").put("geotag", "0:0").put("bdt", "2026-01-01")
			.put("ean", "0000000000000").put("autoadr", "stop");
	private final JSONObject mfginfo = new JSONObject().put("licno", "LIC-0001").put("mfgdt", "2026-01-01")
			.put("psrno", "SN-0001");
	private final JSONObject names = new JSONObject();
	private final Map<Integer, JSONObject> events = new TreeMap<>();
	private JSONObject rinfo = new JSONObject();
	private HttpServer server;

	public GatewayStandIn(List<String> accessKeys) {
		this.accessKeys = accessKeys;
		for (int i = 0; i < bus.length; i++) {
			bus[i] = new Device();
		}
	}

	public static void main(String[] args) throws IOException {
		new GatewayStandIn(Arrays.asList(args).subList(1, args.length)).start(Integer.parseInt(args[0]));
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sys", ex -> reply(ex, 200, sys(ex)));
		server.createContext("/slbus/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(ex, 200, handle(new JSONObject(body), ex.getRequestURI().getPath().startsWith("/slbus/nimcmd/")).toString());
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String sys(HttpExchange ex) {
		byte[] ip = ex.getLocalAddress().getAddress().getAddress();
		String mac = String.format("02:00:%02x:%02x:%02x:%02x", ip[0], ip[1], ip[2], ip[3]);
		JSONObject station = new JSONObject().put("mac_addr", mac).put("ip",
				new JSONObject().put("ipv4", new JSONObject().put("ipaddr", ex.getLocalAddress().getAddress().getHostAddress())));
		return new JSONObject().put("connection", new JSONObject().put("station", station)).toString();
	}

	/**
	 * Answers one command: its payload is under "cmd" (handed on by the cloud) or under one of the
	 * access keys, the 15-character ones on /slbus/nimcmd/ and the others on /slbus/dlmcmd/.
	 */
	synchronized JSONObject handle(JSONObject command, boolean nim) {
		JSONObject payload = command.optJSONObject("cmd");
		for (String key : accessKeys) {
			payload = payload == null && (key.length() == 15) == nim ? command.optJSONObject(key) : payload;
		}
		if (payload == null) {
			return new JSONObject().put("status", "fail").put("reason", "Invalid access token");
		}
		JSONObject answer = new JSONObject();
		for (String block : payload.keySet()) {
			JSONObject asked = payload.getJSONObject(block);
			switch (block) {
			case "dinfo":
				answer.put(block, info(dinfo, asked));
				break;
			case "pverify":
				answer.put(block, new JSONObject().put("device", "identified"));
				break;
			case "mfginfo":
				answer.put(block, info(mfginfo, asked));
				break;
			case "groupinfo":
				answer.put(block, groupInfo(asked));
				break;
			case "tinfo":
				answer.put(block, timers(asked));
				break;
			case "rinfo":
				rinfo = asked.length() > 0 ? asked : rinfo;
				answer.put(block, rinfo);
				break;
			case "external":
				answer.put(block, new JSONObject().put("ans", new JSONObject().put("interface", asked.getString("interface"))
						.put("fwd", asked.get("fwd")).put("status", "sent")));
				break;
			case "dlpkt":
				answer.put(block, new JSONObject().put("ans", bus(asked.getString("fwd"))));
				break;
			default:
				break;
			}
		}
		return new JSONObject().put("status", "pass").put("data", answer.toString().replace('"', '\''));
	}

	/** "?" reads a value, anything else sets it; dinfo's "power" reboots and "geotag" is "lon:lat". */
	private static JSONObject info(JSONObject kept, JSONObject asked) {
		JSONObject out = new JSONObject();
		for (String key : asked.keySet()) {
			String value = asked.get(key).toString();
			if ("power".equals(key)) {
				out.put(key, "done");
				continue;
			}
			if (!"?".equals(value)) {
				kept.put(key, value);
			}
			out.put(key, kept.optString(key, ""));
		}
		return out;
	}

	private JSONObject groupInfo(JSONObject asked) {
		JSONObject out = new JSONObject();
		for (String key : asked.keySet()) {
			String value = asked.getString(key);
			if ("groups".equals(key)) {
				for (int g = 0; g < 16; g++) {
					if (names.has("group" + g)) {
						out.put("group" + g, names.getString("group" + g));
					}
				}
			} else if ("?".equals(value) && key.matches("group\\d+")) {
				return groupDetail(Integer.parseInt(key.substring(5)));
			} else if ("?".equals(value)) {
				out.put(key, names.optString(key, ""));
			} else {
				names.put(key, value);
			}
		}
		return out;
	}

	/** A group's name, its member nodes (from the bus model) and its named scenes. */
	private JSONObject groupDetail(int g) {
		JSONObject out = new JSONObject();
		if (!names.has("group" + g)) {
			return out;
		}
		JSONArray nodes = new JSONArray();
		JSONArray scenes = new JSONArray();
		for (int a = 0; a < bus.length; a++) {
			if ((bus[a].groups & (1 << g)) != 0) {
				nodes.put(new JSONObject().put("nn", names.optString("group" + g + "node" + a, "")).put("nk", a)
						.put("nt", bus[a].type));
			}
		}
		for (int s = 0; s < 16; s++) {
			if (names.has("group" + g + "scene" + s)) {
				scenes.put(new JSONObject().put("sn", names.getString("group" + g + "scene" + s)).put("sk", s));
			}
		}
		return out.put("gn", names.getString("group" + g)).put("ns", nodes).put("ss", scenes);
	}

	private JSONObject timers(JSONObject asked) {
		if ("set".equals(asked.optString("tevents"))) {
			events.put(asked.getInt("id"), asked);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, JSONObject> e : events.entrySet()) {
			JSONObject ev = e.getValue();
			list.put(new JSONObject().put("id", e.getKey()).put("hr", ev.getInt("hr")).put("min", ev.getInt("min"))
					.put("sec", ev.getInt("sec")).put("byte1", ev.getInt("byte1")).put("byte2", ev.getInt("byte2"))
					.put("tflg", ev.getInt("tflg")));
		}
		return new JSONObject().put("tevents", list);
	}

	/** Runs the forward packets on the bus model and writes one answer each, in SLBusDsc's format. */
	String bus(String fwd) {
		StringBuilder ans = new StringBuilder();
		for (String packet : fwd.isEmpty() ? new String[0] : fwd.split(";")) {
			String[] f = packet.split(":");
			int[] frame = new int[f[1].length() / 2];
			for (int i = 0; i < frame.length; i++) {
				frame[i] = Integer.parseInt(f[1].substring(2 * i, 2 * i + 2), 16);
			}
			int data = frame.length == 3 ? frame24(frame) : frame16(frame[0], frame[1]);
			boolean asks = (Integer.parseInt(f[2]) & 0x80) != 0;
			ans.append(ans.length() > 0 ? ";" : "").append(String.format("%02X:", frame[0]))
					.append(asks && data >= 0 ? String.format("%02X", data) : "--");
		}
		return ans.toString();
	}

	/** The devices a 16-bit address byte reaches: a short address, a group or all. */
	private Device[] targets(int addressByte) {
		if (addressByte < 128) {
			return new Device[] { bus[addressByte >> 1] };
		}
		int group = (addressByte >> 1) & 15;
		return Arrays.stream(bus).filter(d -> addressByte >= 254 || (d.groups & (1 << group)) != 0)
				.toArray(Device[]::new);
	}

	/**
	 * A 16-bit frame; returns the backward byte, or -1 when the frame has none. An enabled device
	 * type holds for the next command and for the repeat of it that follows at once (send twice).
	 */
	private int frame16(int a, int b) {
		deviceType = ((a << 8) | b) == repeatFrame ? repeatType : deviceType;
		repeatFrame = -1;
		if (a >= 160 && a < 254) {
			if (a == 163) {
				dtr0 = b;
			} else if (a == 193) {
				deviceType = b;
			} else if (a == 195) {
				dtr1 = b;
			} else if (a == 197) {
				dtr2 = b;
			} else if (a == 199 && writable != null) {
				return write(b);
			}
			return -1;
		}
		int answer = -1;
		for (Device d : targets(a)) {
			Integer control = (a & 1) == 0 ? d.registers.remove("8.control") : null;
			if (control != null) {
				for (int channel = 0; channel < 3; channel++) {
					if ((control & (1 << channel)) != 0) {
						d.registers.put("8." + (233 + channel), b);
					}
				}
			} else if ((a & 1) == 0) {
				d.level = b == 255 ? d.level : b;
			} else {
				answer = command(a, d, b);
			}
		}
		return answer;
	}

	private int command(int a, Device d, int op) {
		if (op >= 224) {
			int type = deviceType;
			deviceType = -1;
			repeatType = type;
			repeatFrame = (a << 8) | op;
			return type == 8 ? colour(d, op) : type == 104 ? lock(d, op) : extended(d, type + "." + op, op);
		}
		Integer pending = d.registers.remove("8.control");
		if (op == 0) {
			d.level = 0;
		} else if (op == 5 || op == 6) {
			d.level = d.register(op == 5 ? "42" : "43", op == 5 ? 254 : 0);
		} else if (op == 1 || op == 3 || op == 8) {
			d.level = Math.min(254, d.level + 1);
		} else if (op == 2 || op == 4 || op == 7) {
			d.level = Math.max(0, d.level - 1);
		} else if (op >= 16 && op < 32) {
			d.level = d.scenes[op - 16] == 255 ? d.level : d.scenes[op - 16];
		} else if (op >= 64 && op < 80) {
			d.scenes[op - 64] = dtr0;
		} else if (op >= 80 && op < 96) {
			d.scenes[op - 80] = 255;
		} else if (op >= 96 && op < 112) {
			d.groups |= 1 << (op - 96);
		} else if (op >= 112 && op < 128) {
			d.groups &= ~(1 << (op - 112));
		} else if (op == 128 && a < 128) {
			swap(a >> 1, (dtr0 >> 1) & 63);
		} else if (op == 129) {
			writable = d;
		} else if (op < 144) {
			d.registers.put(String.valueOf(op), dtr0);
		} else {
			if (pending != null) {
				d.registers.put("8.control", pending);
			}
			return query(d, op);
		}
		return -1;
	}

	/** Application extended commands of other device types: 224..239 store DTR0, 240.. read. */
	private int extended(Device d, String reg, int op) {
		if (op < 240) {
			d.registers.put(reg, dtr0);
			return -1;
		}
		Integer store = STORE_OF_QUERY.get(op);
		return d.register(store == null ? reg : reg.substring(0, reg.indexOf('.') + 1) + store, 0);
	}

	/**
	 * Colour control (device type 8): 231 and 226 set the colour temperature from DTR1:DTR0, 232
	 * and 233 step it, 237 makes the next direct level set the channels in DTR0's bits, 242 stores
	 * the limit DTR2 selects, and 250 reads the value DTR0 selects (16-bit values: the high byte,
	 * with the low byte left in DTR0).
	 */
	private int colour(Device d, int op) {
		switch (op) {
		case 231:
			d.registers.put("8.next", (dtr1 << 8) | dtr0);
			return -1;
		case 226:
			d.registers.put("8.2", d.register("8.next", d.register("8.2", 0)));
			return -1;
		case 232:
		case 233:
			d.registers.put("8.2", d.register("8.2", 0) + (op == 232 ? -1 : 1));
			return -1;
		case 237:
			d.registers.put("8.control", dtr0);
			return -1;
		case 242:
			d.registers.put("8." + new int[] { 128, 130, 129, 131 }[dtr2 & 3], (dtr1 << 8) | dtr0);
			return -1;
		case 250:
			int selector = dtr0;
			if (selector >= 233 && selector <= 235) {
				return d.register("8." + selector, 0);
			}
			int value = d.register("8." + selector, 0);
			dtr0 = value & 0xFF;
			return value >> 8;
		default:
			return extended(d, "8." + op, op);
		}
	}

	/**
	 * A door lock (device type 104): the passcode is BCD in DTR1:DTR0. 224 opens and answers 255
	 * when it matches, 227 checks the old passcode into DTR2 (255 = matched), 228 then sets the new
	 * one, and 229 resets it to 0000, answering 0xAA.
	 */
	private int lock(Device d, int op) {
		int code = (dtr1 << 8) | dtr0;
		int passcode = d.register("104.passcode", 0);
		switch (op) {
		case 224:
			d.level = code == passcode ? 254 : d.level;
			return code == passcode ? 255 : 0;
		case 227:
			dtr2 = code == passcode ? 255 : 0;
			return -1;
		case 228:
			d.registers.put("104.passcode", dtr2 == 255 ? code : passcode);
			return -1;
		case 229:
			d.registers.put("104.passcode", 0);
			return 0xAA;
		default:
			return extended(d, "104." + op, op);
		}
	}

	private int query(Device d, int op) {
		switch (op) {
		case 144:
			return d.level > 0 ? 4 : 0;
		case 152:
			return dtr0;
		case 153:
			return d.type;
		case 156:
			return dtr1;
		case 157:
			return dtr2;
		case 160:
			return d.level;
		case 165:
			return (d.register("46", 0) << 4) | d.register("47", 0);
		case 197:
			return read(d);
		case 192:
			return d.groups & 0xFF;
		case 193:
			return d.groups >> 8;
		default:
			if (op >= 176 && op < 192) {
				return d.scenes[op - 176];
			}
			Integer store = STORE_OF_QUERY.get(op);
			return d.register(String.valueOf(store == null ? op : store), 0);
		}
	}

	/** Gives a device a new short address; the device that had it takes the old one. */
	private void swap(int from, int to) {
		Device moved = bus[to];
		bus[to] = bus[from];
		bus[from] = moved;
	}

	/** Writes a byte to the memory bank in DTR1 of the device enabled for writing, at DTR0, then steps DTR0. */
	private int write(int data) {
		writable.registers.put("mem." + dtr1 + "." + dtr0, data);
		dtr0 = (dtr0 + 1) & 0xFF;
		return data;
	}

	/** Reads the memory bank in DTR1 at DTR0, then steps DTR0. */
	private int read(Device d) {
		int data = d.register("mem." + dtr1 + "." + dtr0, 0);
		dtr0 = (dtr0 + 1) & 0xFF;
		return data;
	}

	/**
	 * A 24-bit frame to an input device: 0xC1 20/30/31/32 write memory or DTR0/1/2; otherwise the
	 * address byte, an instance byte and an opcode. 0x15 enables memory writes, 0x3C reads memory,
	 * 0x14 moves the device to the short address in DTR0, 0x36 counts its instances, 0x62/0x63
	 * enable or disable an instance and 0x83 reads that back. Switch keys store DTR1 under the key
	 * in DTR0 (opcodes 144..149 and 156, read back by 162..168); opcodes 176..191 store DTR0, read
	 * back 16 opcodes higher; any other opcode reads what was stored under it.
	 */
	private int frame24(int[] f) {
		if (f[0] == 0xC1) {
			if (f[1] == 0x20 && writable != null) {
				write(f[2]);
			}
			dtr0 = f[1] == 0x30 ? f[2] : dtr0;
			dtr1 = f[1] == 0x31 ? f[2] : dtr1;
			dtr2 = f[1] == 0x32 ? f[2] : dtr2;
			return -1;
		}
		Device d = bus[(f[0] >> 1) & 63];
		int op = f[2];
		String instance = f[1] + ".";
		if (op == 0x15) {
			writable = d;
		} else if (op == 0x14) {
			swap((f[0] >> 1) & 63, dtr0 & 63);
		} else if ((op >= 144 && op <= 149) || op == 156) {
			d.registers.put(instance + (op == 156 ? 168 : op + 18) + "." + dtr0, dtr1);
		} else if (op >= 162 && op <= 168) {
			return d.register(instance + op + "." + dtr0, 0);
		} else if (op >= 176 && op < 192) {
			d.registers.put(instance + (op + 16), dtr0);
		} else if (op == 0x62 || op == 0x63) {
			d.registers.put(instance + "enabled", op == 0x62 ? 2 : 0);
		} else if (op == 0x83) {
			return d.register(instance + "enabled", 2);
		} else if (op == 0x3C) {
			return read(d);
		} else if (op == 0x36) {
			return d.instances;
		} else {
			return d.register(instance + op, 0);
		}
		return -1;
	}
}

package com.main;

import com.common.Constants;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON configuration and scheduler requests into DaliphyPkt sequences and JSON request
 * objects. Problems are reported by writing "status" and "msg" into tinfo, not by throwing.
 */
public class BusCom implements Constants{

	private NetworkCommunication networkCommunication;

	@SuppressWarnings("unused")
	private List<DaliphyPkt> buildConfigPackets(JSONObject tinfo, int nodeId, int id, List<DaliphyPkt> ret, DaliphyPkt p,
			JSONArray build) {
		int reportflg = 0;
		String base = "";
		String prefix = "";
		for (int o = 0; o < build.length(); o++) {
			JSONObject b = build.getJSONObject(o);
			// The query branches only set these values. The read packets are queued once, after
			// all keys of the entry have been handled.
			int readpkt = -1;// 1 - read the value selected by opr
			int opr = 0;
			int val = 0;
			
			if (b.has("build")) {
				String tempval = b.getString("build");
				if ("?".equals(tempval)) {
					base = "build";
					opr = 0x1F;
					val = 0x00;
					readpkt = 1;
					reportflg = 26;
					prefix = "qrbul";
				} else {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid Key Value");
				}
			}
			if (b.has("version")) {
				String tempval = b.getString("version");
				if ("?".equals(tempval)) {
					base = "version";
					opr = 0x39;
					val = 0x00;
					readpkt = 1;
					reportflg = 6;
					prefix = "qrver";
				} else {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid Key Value");
				}
			}
			if (b.has("type")) {
				String tempval = b.getString("type");
				if ("?".equals(tempval)) {
					base = "type";
					opr = 0x0F;
					val = 0x00;
					readpkt = 1;
					reportflg = 16;
					prefix = "qrtyp";
				} else {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid Key Value");
				}
			}
			if (b.has("name")) {
				String tempval = b.getString("name");
				String nam = b.getString("name");
				if ("?".equals(tempval)) {
					base = "name";
					opr = 0xD8;
					val = 0x02;
					readpkt = 1;
					reportflg = 32;
					prefix = "qrnam";
				} else if (nam.length() < 2 || nam.length() >= 32) {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid name length");
				} else {
					ret.add(DaliphyPkt.create(id, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xA3, 0x02, 0x00, 0x78));
					// Every command to the node goes out twice, first with 0x28 and then with
					// 0x78. Keep both packets and keep their order.
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC7, 0x55, 0x80, 0x78));
					ret.add(DaliphyPkt.create(id, 0xA3, 0xD8, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x78));
					// One packet per character, followed by a 0x00 packet that ends the string.
					for (int n =0;n<nam.length();n++){
						ret.add(DaliphyPkt.create(id, 0xC7, nam.charAt(n), 0x80, 0x78));
						}
					ret.add(DaliphyPkt.create(id, 0xC7, 0x00, 0x80, 0x78));
				}
			}

			if (b.has("location")) {
				String tempval = b.getString("location");
				String loc = b.getString("location");
				if ("?".equals(tempval)) {
					base = "location";
					prefix = "qrloc";
					opr = 0xB8;
					val = 0x02;
					readpkt = 1;
					reportflg = 32;
				} else if (loc.length() < 2 || loc.length() >= 32) {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid name length");
				} else {
					ret.add(DaliphyPkt.create(id, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xA3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC7, 0x55, 0x80, 0x78));
					ret.add(DaliphyPkt.create(id, 0xA3, 0xB8, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x78));
					for (int n =0;n<loc.length();n++){
						ret.add(DaliphyPkt.create(id, 0xC7, loc.charAt(n), 0x80, 0x78));
						}
					ret.add(DaliphyPkt.create(id, 0xC7, 0x00, 0x80, 0x78));
				}
			}
			
			if (b.has("led_intensity")) {
				JSONObject led = b.getJSONObject("led_intensity");
				int flg = 0;
				int dark = 0;
				int on = 100;				
				// Both "off" and "on" must be present. Either both are "?" (flg 1, read) or both
				// are values (flg 0, write). A mix gives flg -1, and nothing is queued for this
				// key.
				if (led.has("off")) {
					String off = led.getString("off");
					if ("?".equals(off)) {
						flg = 1;
					} else if ("".equals(percentTo254(off))) {
						tinfo.put("status", "fail");
						led.put("off", "Invalid Value");
						tinfo.put("msg", "Invalid Value of off");
						flg = -1;
					} else {
						// The converted value is scaled back to 0 to 100 and rounded. For example,
						// a converted "127" gives 50.
						dark = (int) Math.round(Integer.parseInt(percentTo254(off)) * 100.0 / 254.0);
					}
				} else {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid Key");
					flg = -1;
				}
				if (led.has("on")) {
					String on1 = led.getString("on");
					if ("?".equals(on1)) {
						if (flg != 1) {
							flg = -1;
							tinfo.put("status", "fail");
							tinfo.put("msg", "Invalid Format");
						}
					} else if ("".equals(percentTo254(on1))) {
						tinfo.put("status", "fail");
						led.put("on", "Invalid Value");
						tinfo.put("msg", "Invalid Value of on");
						flg = -1;
					} else {
						on = (int) Math.round(Integer.parseInt(percentTo254(on1)) * 100.0 / 254.0);
						if (flg != 0) {
							flg = -1;
							tinfo.put("status", "fail");
							tinfo.put("msg", "Invalid Format");
						}
					}
				} else {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid Key");
					flg = -1;
				}
				
				if (flg == 1) {
					// Clears any read that an earlier key of this entry selected, so
					// "led_intensity" reports through its own markers only.
					base = "";
					ret.add(DaliphyPkt.create(id, 0xA3, 0x10, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC3, 0x01, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0xC5, 0x80, 0x78));
					// The marker stores ret.size() taken right after the add, which is the 1-based
					// position of the query packet whose reply holds this value. For example, with
					// 2 packets already in ret, "off" becomes "SHktno0003".
					led.put("off", String.format("SHktno%04d", ret.size()));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0xC5, 0x80, 0x78));
					led.put("on", String.format("SHktno%04d", ret.size()));
				}else if (flg == 0) {
					ret.add(DaliphyPkt.create(id, 0xC3, 0x01, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xA3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC7, 0x55, 0x80, 0x78));
					ret.add(DaliphyPkt.create(id, 0xA3, 0x10, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC3, 0x01, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x81, 0x00, 0x78));
					// Sent as two consecutive data packets: dark first, then on.
					ret.add(DaliphyPkt.create(id, 0xC7, dark, 0x80, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC7, on, 0x80, 0x78));
				}
			}

			if (b.has("device_mode")) {
				String mode = b.getString("device_mode");
				if ("?".equals(mode)) {
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0xA7, 0x80, 0x78));
					// Replaces the request value with the position of the query packet, so the
					// reply can be matched later. For example, with ret size 7 this gives
					// "devmode0007".
					b.put("device_mode", String.format("devmode%04d", ret.size()));
				} else {
					int modeval = -1;
					if ("Wired".equals(mode)) {
						modeval = 0x02;
					} else if ("WiFi".equals(mode)) {
						modeval = 0x01;
					} else if ("Auto".equals(mode)) {
						modeval = 0x03;
					} else {
						tinfo.put("status", "fail");
						tinfo.put("msg", "Invalid Value");
					}
					// Unknown values leave modeval at -1, so no packets are queued.
					if (modeval > 0) {
						ret.add(DaliphyPkt.create(id, 0xA3, modeval, 0x00, 0x78));
						// The second packet carries 255 minus the code. For example, Wired (0x02)
						// is sent as 0x02 and then 253.
						ret.add(DaliphyPkt.create(id, 0xC3, 255 - modeval, 0x00, 0x78));
						ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x32, 0x00, 0x28));
						ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x32, 0x00, 0x78));																							
					}
				}
			}

			if (b.has("udp")) {
				String mode = b.getString("udp");
				int modeval = -1;
				if ("?".equals(mode)) {
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0xA7, 0x80, 0x78));
					b.put("udp", String.format("udp%04d", ret.size()));
				} else {
					if ("enable".equals(mode)) {
						modeval = 0x04;
					} else if ("disable".equals(mode)) {
						modeval = 0x05;
					} else {
						tinfo.put("status", "fail");
						tinfo.put("msg", "Invalid Value");
					}
					if (modeval > 0) {
						ret.add(DaliphyPkt.create(id, 0xA3, modeval, 0x00, 0x78));
						ret.add(DaliphyPkt.create(id, 0xC3, 255 - modeval, 0x00, 0x78));
						ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x32, 0x00, 0x28));
						ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x32, 0x00, 0x78));
					}
				}
			}
			
			if (b.has("reboot")) {
				String reboot = b.getString("reboot");
				// Only the exact string "yes" triggers a reboot. Any other value is reported as
				// invalid.
				if ("yes".equals(reboot)) {
					ret.add(DaliphyPkt.create(id, 0xA3, 0x08, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, 0xC3, 255 - 0x08, 0x00, 0x78));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x32, 0x00, 0x28));
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0x32, 0x00, 0x78));
				} else {
					tinfo.put("status", "fail");
					tinfo.put("msg", "Invalid Value");
				}
			}

			// Queues the operation selector, then one query packet for each of reportflg bytes.
			if (readpkt == 1) {
				ret.add(DaliphyPkt.create(id, 0xA3, opr, 0x00, 0x78));
				ret.add(DaliphyPkt.create(id, 0xC3, val, 0x00, 0x78));
				String val1 = "";
				// one query packet per byte to read; the key records where each reply lands
				for (int m = 0; m < reportflg; m++) {
					ret.add(DaliphyPkt.create(id, (nodeId << 1) + 1, 0xC5, 0x80, 0x78));
					// Each byte gets "btcnt<m>c<pos>", where pos is the 1-based position of its
					// query packet. For example, m = 0 at position 9 gives "btcnt0c0009".
					val1 += String.format("btcnt%dc%04d", m, ret.size());
				}
				
				// The value of the queried key is replaced with the prefix, the final list size,
				// and every byte marker.
				b.put(base, String.format(prefix+"%04d" + val1, ret.size()));
				
			}
		}
		return ret;
	}

	/**
	 * Builds the "tinfo" request for a node's scheduler action. An action that is not readall,
	 * delete, edit or add leaves tinfo unchanged. The parameter tinfo is updated in place and also
	 * returned.
	 */
	private JSONObject handleNodeScheduler(JSONObject tinfo, JSONObject node, int nodeID, String device_id) {
		JSONObject schreq = node.getJSONObject("scheduler");
		JSONObject request = new JSONObject();
		int byte1 = 0;
		int byte2 = 0;
		if ("readall".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "?");
			schreq.remove("action");
			// For readall, the action is removed and replaced with "nodeID!device_id!". For
			// example, node 3 with device "d1" gives "3!d1!".
			schreq.put("nodescheduler", nodeID + "!" + device_id + "!");
		} else if ("delete".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			// Delete keeps the slot id and zeroes every other field.
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			request.put("hr", 0);
			request.put("min", 0);
			request.put("sec", 0);
			request.put("byte1", 0);
			request.put("byte2", 0);
			request.put("tflg", 0);
		} else if ("edit".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			// Only the first matching key among level, state, move, speed and position is used. If
			// none is present, byte1 and byte2 stay 0.
			if(schreq.has("level")) {
				int level = Integer.parseInt(percentTo254(schreq.getString("level")));
				// A level of 0 maps to command 6 and a level of 254 maps to command 5, both on the
				// odd address. Any other level is sent as a raw value on the even address. For
				// example, nodeID 3 with level 100 gives byte1 6 and byte2 100.
				if(level == 0) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
	    		else if(level == 254) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = (nodeID << 1);
	    			byte2 = level;
	    		}
			}
			else if(schreq.has("state")) {
				if("on".equals(schreq.getString("state"))) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
			}
			else if(schreq.has("move")) {
				if("open".equals(schreq.getString("move"))) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
			}
			else if(schreq.has("speed")) {
				int level = Integer.parseInt(percentTo254(schreq.getString("speed")));
				if(level == 0) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
	    		else if(level == 254) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = (nodeID << 1);
	    			byte2 = level;
	    		}
			}
			else if(schreq.has("position")) {
				int level = Integer.parseInt(percentTo254(schreq.getString("position")));
				if(level == 0) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
	    		else if(level == 254) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = (nodeID << 1);
	    			byte2 = level;
	    		}
			}
			int byte3 = 0;
			JSONObject time = schreq.getJSONObject("time");
			if ("on".equals(time.getString("enable"))) {
				// Bit 7 is the enable flag. Bits 0 to 6 hold the days.
				byte3 = 0x80;
			}
			// Needs at least 7 characters, with Sunday first. Letters are matched by position, so
			// any other character clears that day. For example, "SMTWTFS" gives 0x7F and "-M-W-F-"
			// gives 0x2A. A shorter string throws StringIndexOutOfBoundsException.
			String days = time.getString("daysOfWeek");

			if (days.charAt(0) == 'S') {
				byte3 |= 1 << 0;
			}
			if (days.charAt(1) == 'M') {
				byte3 |= 1 << 1;
			}
			if (days.charAt(2) == 'T') {
				byte3 |= 1 << 2;
			}
			if (days.charAt(3) == 'W') {
				byte3 |= 1 << 3;
			}
			if (days.charAt(4) == 'T') {
				byte3 |= 1 <<4;
			}
			if (days.charAt(5) == 'F') {
				byte3 |= 1 << 5;
			}
			if (days.charAt(6) == 'S') {
				byte3 |= 1 << 6;
			}
			request.put("hr", time.getInt("hours"));
			request.put("min", time.getInt("minutes"));
			request.put("sec",  time.getInt("seconds"));
			request.put("byte1", byte1);
			request.put("byte2", byte2);
			request.put("tflg", byte3);
		} else if ("add".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			if(schreq.has("level")) {
				int level = Integer.parseInt(percentTo254(schreq.getString("level")));
				if(level == 0) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
	    		else if(level == 254) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = (nodeID << 1);
	    			byte2 = level;
	    		}
			}
			else if(schreq.has("state")) {
				if("on".equals(schreq.getString("state"))) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
			}
			else if(schreq.has("move")) {
				if("open".equals(schreq.getString("move"))) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
			}
			else if(schreq.has("speed")) {
				int level = Integer.parseInt(percentTo254(schreq.getString("speed")));
				if(level == 0) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
	    		else if(level == 254) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = (nodeID << 1);
	    			byte2 = level;
	    		}
			}
			else if(schreq.has("position")) {
				int level = Integer.parseInt(percentTo254(schreq.getString("position")));
				if(level == 0) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 6;
	    		}
	    		else if(level == 254) {
	    			byte1 = ((nodeID << 1)+1);
	    			byte2 = 5;
	    		}
	    		else {
	    			byte1 = (nodeID << 1);
	    			byte2 = level;
	    		}
			}
			int byte3 = 0;
			JSONObject time = schreq.getJSONObject("time");
			if ("on".equals(time.getString("enable"))) {
				byte3 = 0x80;
			}
			String days = time.getString("daysOfWeek");

			if (days.charAt(0) == 'S') {
				byte3 |= 1 << 0;
			}
			if (days.charAt(1) == 'M') {
				byte3 |= 1 << 1;
			}
			if (days.charAt(2) == 'T') {
				byte3 |= 1 << 2;
			}
			if (days.charAt(3) == 'W') {
				byte3 |= 1 << 3;
			}
			if (days.charAt(4) == 'T') {
				byte3 |= 1 <<4;
			}
			if (days.charAt(5) == 'F') {
				byte3 |= 1 << 5;
			}
			if (days.charAt(6) == 'S') {
				byte3 |= 1 << 6;
			}
			request.put("hr", time.getInt("hours"));
			request.put("min", time.getInt("minutes"));
			request.put("sec", time.getInt("seconds"));
			request.put("byte1", byte1);
			request.put("byte2", byte2);
			request.put("tflg", byte3);
		}
		return tinfo;
	}

	/**
	 * Scene version of handleNodeScheduler. The target comes from the scene address rather than
	 * from a level or state.
	 */
	private static JSONObject handleSceneScheduler(JSONObject tinfo, JSONObject scene, int sceneID) {
		int scid = scene.getInt("address");
		JSONObject schreq = scene.getJSONObject("scheduler");
		JSONObject request = new JSONObject();
		if ("readall".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "?");
			schreq.remove("action");
			// For readall, the action is replaced with "sceneID!address!".
			schreq.put("scenescheduler", sceneID + "!" + scid + "!");
		} else if ("delete".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			request.put("hr", 0);
			request.put("min", 0);
			request.put("sec", 0);
			request.put("byte1", 0);
			request.put("byte2", 0);
			request.put("tflg", 0);
		} else if ("edit".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			// For example, sceneID 2 gives byte1 0x85, and address 4 gives byte2 0x14.
			int byte1 = (sceneID << 1) + 0x81;
			int byte2 = scid+0x10;
			int byte3 = 0;
			JSONObject time = schreq.getJSONObject("time");
			if ("on".equals(time.getString("enable"))) {
				byte3 = 0x80;
			}
			String days = time.getString("daysOfWeek");

			if (days.charAt(0) == 'S') {
				byte3 |= 1 << 0;
			}
			if (days.charAt(1) == 'M') {
				byte3 |= 1 << 1;
			}
			if (days.charAt(2) == 'T') {
				byte3 |= 1 << 2;
			}
			if (days.charAt(3) == 'W') {
				byte3 |= 1 << 3;
			}
			if (days.charAt(4) == 'T') {
				byte3 |= 1 <<4;
			}
			if (days.charAt(5) == 'F') {
				byte3 |= 1 << 5;
			}
			if (days.charAt(6) == 'S') {
				byte3 |= 1 << 6;
			}
			request.put("hr", time.getInt("hours"));
			request.put("min", time.getInt("minutes"));
			request.put("sec", time.getInt("seconds"));
			request.put("byte1", byte1);
			request.put("byte2", byte2);
			request.put("tflg", byte3);
		} else if ("add".equals(schreq.getString("action"))) {
			tinfo.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			int byte1 = (sceneID << 1) + 0x81;
			int byte2 = scid+0x10;
			int byte3 = 0;
			JSONObject time = schreq.getJSONObject("time");
			if ("on".equals(time.getString("enable"))) {
				byte3 = 0x80;
			}
			// Uses the same 7-character, Sunday-first day layout as the edit branch.
			String day = time.getString("daysOfWeek");
			if (day.charAt(0) == 'S') {
				byte3 |= 1 << 0;
			}
			if (day.charAt(1) == 'M') {
				byte3 |= 1 << 1;
			}
			if (day.charAt(2) == 'T') {
				byte3 |= 1 << 2;
			}
			if (day.charAt(3) == 'W') {
				byte3 |= 1 << 3;
			}
			if (day.charAt(4) == 'T') {
				byte3 |= 1 <<4;
			}
			if (day.charAt(5) == 'F') {
				byte3 |= 1 << 5;
			}
			if (day.charAt(6) == 'S') {
				byte3 |= 1 << 6;
			}
			request.put("hr", time.getInt("hours"));
			request.put("min", time.getInt("minutes"));
			request.put("sec", time.getInt("seconds"));
			request.put("byte1", byte1);
			request.put("byte2", byte2);
			request.put("tflg", byte3);
		}
		return tinfo;
	}

}

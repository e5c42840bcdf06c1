package com.main;

import com.common.Constants;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants{

	private NetworkCommunication ncm;
	private String host = "gateway.example";
	private boolean isrunning = false;

	// Query answers are filled in later: each "?" value is replaced by a
	// placeholder holding the index of the packet whose response carries it.
	private List<DaliphyPkt> buildPackets(JSONObject returndata,
			JSONObject data, int gwno, int address,
			List<DaliphyPkt> packetslist, DaliphyPkt dobj) {

		JSONObject slwct = data.getJSONObject("SL-WCT");

		
		if (slwct.has("temperature")) {
			JSONObject temperature_slwct = slwct
					.getJSONObject("temperature");
			String hi_bytet_slwct = temperature_slwct
					.getString("high_byte");
			String low_bytet_slwct = temperature_slwct.getString("low_byte");
			if ("?".equals(low_bytet_slwct) && "?".equals(hi_bytet_slwct)) {
				packetslist
						.add(DaliphyPkt.a(address, 163, 2, 0, 120));

				packetslist.add(DaliphyPkt.a(address, 193, 8, 0,
						120));

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 250, 128, 120));
				// Taken before the next packet is added, so this is that packet's 0-based index.
				// Starting from an empty list, three packets give "Pktno0003", and the packet
				// added next sits at index 3.
				String lastaddrto_slwct = String
						.format("Pktno%04d", packetslist.size());

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 152, 128, 120));
				temperature_slwct.put("high_byte", lastaddrto_slwct);
				// Taken after the add, so it is one past the high-byte index: "Pktno0004" in the
				// example above.
				String lastaddrto_slwc = String
						.format("Pktno%04d", packetslist.size());

				temperature_slwct.put("low_byte", lastaddrto_slwc);
			} else {
				returndata.put("status", "fail");
				returndata.put("reason", "temperature has invalid value");
			}
		}

		if (slwct.has("color_temperature")) {
			String temperature_color_slwct = slwct
					.getString("color_temperature");

			if ("?".equals(temperature_color_slwct)) {
				packetslist
						.add(DaliphyPkt.a(address, 163, 2, 0, 120));

				packetslist.add(DaliphyPkt.a(address, 193, 8, 0,
						120));

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 250, 128, 120));

				String lastaddrto_slwc = String
						.format("cltmsb%04d", packetslist.size());
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 152, 128, 120));

				// The earlier placeholder is joined onto the format pattern, so both indices end
				// up in one string. With size 3, then 4, this gives "ctclt0004cltmsb0003".
				lastaddrto_slwc = String.format("ctclt%04d" + lastaddrto_slwc,
						packetslist.size());
				slwct.put("color_temperature", lastaddrto_slwc);
			} else if ("".equals(temperature_color_slwct)) {
				slwct.put("color_temperature", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason",
						"color_temperature has invalid value");
			} else if ("step_cooler".equals(temperature_color_slwct)) {

				packetslist
						.add(DaliphyPkt.a(address, 193, 8, 0, 120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 249, 0, 120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 232, 0, 120));

			} else if ("step_warmer".equals(temperature_color_slwct)) {
				packetslist
						.add(DaliphyPkt.a(address, 193, 8, 0, 120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 249, 0, 120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 233, 0, 120));

			} else {

				// Any value other than "?", "", "step_cooler" or "step_warmer" must be an integer.
				// Otherwise getInt throws and the whole build fails.
				int decaddress = slwct.getInt("color_temperature");

				int cursor = decaddress;

				// This splits the period into a low byte and the remaining high bits. For 0x1234,
				// low is 0x34 and hi is 0x12. The two bytes are sent in separate packets, low
				// first.
				int low = rateToPeriod(cursor) & 0xff;
				int hi = rateToPeriod(cursor) >> 8;

				packetslist.add(DaliphyPkt.a(address, 163, low, 0,
						120));
				packetslist
						.add(DaliphyPkt.a(address, 195, hi, 0, 120));
				packetslist.add(DaliphyPkt.a(address, 193, 8, 0,
						120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 231, 0, 120));

				packetslist.add(DaliphyPkt.a(address, 193, 8, 0,
						120));
				packetslist.add(DaliphyPkt.a(address,  (gwno * 2) + 1, 226, 0, 120));
			}
		}

		if (slwct.has("level")) {
			String level_slwct = slwct.getString("level");
			if ("?".equals(level_slwct)) {

				packetslist
						.add(DaliphyPkt.a(address,  (gwno * 2) + 1, 160, 128, 120));
				String lastaddrto_slwct = String
						.format("Qktno%04d", packetslist.size());
				slwct.put("level", lastaddrto_slwct);

			} else if ("".equals(percentTo254(level_slwct))) {
				slwct.put("level", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "level has invalid value");
			} else {
				// Direct level set uses gwno * 2. All the other commands here use gwno * 2 + 1.
				packetslist.add(DaliphyPkt.a(address,  gwno * 2, Integer
						.parseInt(percentTo254(level_slwct)), 0, 120));
			}
		}

		if (slwct.has("state")) {
			String state_slwct = slwct.getString("state");
			if ("?".equals(state_slwct)) {
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 160, 128, 120));
				String lastaddrto_slwct = String
						.format("Sktno%04d", packetslist.size());

				slwct.put("state", lastaddrto_slwct);
			} else if ("on".equals(state_slwct)) {
				packetslist.add(DaliphyPkt.a(address,  (gwno * 2) + 1, 5, 0, 120));

			} else if ("off".equals(state_slwct)) {
				packetslist.add(DaliphyPkt.a(address,  (gwno * 2) + 1, 0, 0, 120));

			} else {
				slwct.put("state", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "state has invalid value");
			}
		}

		if (slwct.has("warmest_level")) {
			String warmest_level_slwct = slwct.getString("warmest_level");

			if ("?".equals(warmest_level_slwct)) {

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 161, 128, 120));

				String lastaddrto_slwct = String
						.format("Qktno%04d", packetslist.size());

				slwct.put("warmest_level", lastaddrto_slwct);

			} else if ("".equals(percentTo254(warmest_level_slwct))) {
				slwct.put("warmest_level", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "max_level has invalid value");
			} else {
				packetslist.add(DaliphyPkt.a(address, 163, Integer
						.parseInt(percentTo254(warmest_level_slwct)), 0, 120));

				// The same command is queued twice, first with 40 and then with 120 as the last
				// argument. The warmest and coolest levels and scene stores below follow the same
				// pattern.
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 42, 0, 40));

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 42, 0, 120));
			}
		}

		if (slwct.has("coolest_level")) {
			String coolest_level_slwct = slwct.getString("coolest_level");
			if ("?".equals(coolest_level_slwct)) {
				packetslist
						.add(DaliphyPkt.a( address, (gwno * 2) + 1, 162, 128, 120));

				String lastaddrto_slwct = String
						.format("Qktno%04d", packetslist.size());

				slwct.put("coolest_level", lastaddrto_slwct);

			} else if ("".equals(percentTo254(coolest_level_slwct))) {
				slwct.put("coolest_level", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "min_level has invalid value");
			} else {
				packetslist.add(DaliphyPkt.a(address, 163, Integer
						.parseInt(percentTo254(coolest_level_slwct)), 0, 120));

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 43, 0, 40));

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 43, 0, 120));
			}
		}

		// Both limits must be present together. Only a query is accepted, and any other value
		// marks both keys "ReadOnly".
		if (slwct.has("minimum_temperature")
				&& slwct.has("maximum_temperature")) {
			String minimum_temperature_slwct = slwct
					.getString("minimum_temperature");

			String maximum_temperature_slwct = slwct
					.getString("maximum_temperature");
			if ("?".equals(minimum_temperature_slwct)
					&& "?".equals(maximum_temperature_slwct)) {
				packetslist
						.add(DaliphyPkt.a(address, 163, 128, 0, 120));
				packetslist.add(DaliphyPkt.a( address, 193, 8, 0,
						120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 250, 128, 40));
				String lastaddrto_slwc = String
						.format("cltminmsb%04d", packetslist.size());

				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 152, 128, 120));
				// Built like the color_temperature placeholder: a min and a max pair, each holding
				// two packet indices.
				lastaddrto_slwc = String.format("minclrt%04d"
						+ lastaddrto_slwc, packetslist.size());
				slwct.put("minimum_temperature", lastaddrto_slwc);

				packetslist
						.add(DaliphyPkt.a(address, 163, 130, 0, 120));
				packetslist.add(DaliphyPkt.a(address, 193, 8, 0,
						120));
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 250, 128, 40));

				lastaddrto_slwc = String
						.format("cltmaxmsb%04d", packetslist.size());
				packetslist
						.add(DaliphyPkt.a(address, (gwno * 2) + 1, 152, 128, 120));
				lastaddrto_slwc = String.format("maxclrt%04d"
						+ lastaddrto_slwc, packetslist.size());
				slwct.put("maximum_temperature", lastaddrto_slwc);

			} else {
				slwct.put("minimum_temperature", "ReadOnly");
				slwct.put("maximum_temperature", "ReadOnly");
				returndata.put("status", "fail");
				returndata.put("reason", "read only parameter");
			}

		}
		if (slwct.has("scene")) {
			JSONArray scenelist_slwct = slwct.getJSONArray("scene");
			// The index is advanced inside the body when the scene is read. A scene without
			// "address" is skipped without any error.
			for (int iscene1 = 0; iscene1 < scenelist_slwct.length();) {

				JSONObject scene = scenelist_slwct.getJSONObject(iscene1++);
				if (scene.has("address")) {
					int address1 = scene.getInt("address");

					// A negative result is treated as out of range. Only scene addresses 0 to 15
					// are used.
					address1 = checkRange(address1, 0, 15);

					if (address1 >= 0) {
						// 0: query, 1: empty values, 2: set level and colour
						int scene_c_tw = -1;
						if (scene.has("level")) {
							String scene_level = scene.getString("level");

							if ("?".equals(scene_level)) {
								scene_c_tw = 0;
							} else if ("".equals(scene_level)) {
								scene_c_tw = 1;
							} else if (!"".equals(percentTo254(scene_level))) {
								scene_c_tw = 2;
							} else {
								scene.put("level", "Invalid Value");
								// Scene errors are reported under "msg", not "reason".
								returndata.put("status", "fail");
								returndata.put("msg",
										"level has invalid value");

							}

							if (scene_c_tw >= 0) {
								if (scene.has("color_temperature")) {
									String scene_colour = scene
											.getString("color_temperature");

									if ("?".equals(scene_colour)) {

										if (scene_c_tw != 0) {
											returndata.put("status", "fail");
											returndata.put("msg",
													"Wrong Key Format");
											scene_c_tw = -1;
										}
									} else if ("".equals(scene_colour)) {
										if (scene_c_tw != 1) {
											returndata.put("status", "fail");
											returndata.put("msg",
													"Wrong Key Format");
											scene_c_tw = -1;
										}
									} else if (scene_c_tw != 2) {
										returndata.put("status", "fail");
										returndata.put("msg",
												"Wrong Key Format");
										scene_c_tw = -1;
									}

								} else {
									returndata.put("status", "fail");
									returndata.put("msg", "Wrong Key Format");
									scene_c_tw = -1;
								}
							}
						} else {
							returndata.put("status", "fail");
							returndata.put("msg", "Wrong Key Format");
							scene_c_tw = -1;
						}

						if (scene_c_tw >= 0) {

							// The scene number is added to each base command value, so scene 3
							// with the query uses 179.
							if (scene_c_tw == 0) {
								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, address1 + 176, 128, 120));
								String lastaddrto_slwct = String
										.format("Qktno%04d", packetslist.size());
								// The level placeholder points one past the level query packet.
								// The colour pair that follows uses the same double-index form as
								// color_temperature.
								scene.put("level", lastaddrto_slwct);

								packetslist.add(DaliphyPkt.a( address, 163,
										226, 0, 120));

								packetslist.add(DaliphyPkt.a(address, 193,
										8, 0, 120));
								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, 250, 128, 120));
								String lastaddrto_slwc = String.format(
										"cltscenemsb%04d", packetslist.size());

								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, 152, 128, 120));
								lastaddrto_slwc = String.format("sceneclrt%04d"
										+ lastaddrto_slwc, packetslist.size());
								scene.put("color_temperature", lastaddrto_slwc);

							} else if (scene_c_tw == 1) {

								packetslist.add(DaliphyPkt.a( address, 163,
										255, 0, 120));

								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, address1 + 80, 0, 40));
								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, address1 + 80, 0, 120));
							} else {
								// In mode 2 color_temperature must be an integer, or getInt
								// throws.
								int decaddress = scene
										.getInt("color_temperature");
								int cursor = decaddress;

								int low = rateToPeriod(cursor) & 0xff;
								int hi = rateToPeriod(cursor) >> 8;
								packetslist.add(DaliphyPkt.a(address, 163,
										low, 0, 120));
								packetslist.add(DaliphyPkt.a(address, 195,
										hi, 0, 120));

								packetslist.add(DaliphyPkt.a(address, 193,
										8, 0, 120));
								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, 231, 0, 120));

								// This was already checked through percentTo254 when the mode was
								// chosen, so parseInt sees a number here.
								String lvl = scene.getString("level");

								packetslist.add(DaliphyPkt.a(address, 163,
										Integer.parseInt(percentTo254(lvl)), 0,
										120));

								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, address1 + 64, 0, 40));
								packetslist.add(DaliphyPkt.a(address, (gwno * 2)
										+ 1, address1 + 64, 0, 120));
							}
						}
					} else {
						scene.put("address", "invalid address");
						returndata.put("status", "fail");
						returndata.put("msg", "Wrong Format");
					}
				}
			}

		}

		return packetslist;

	}

}

package com.main;

import com.common.Constants;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {
	private NetworkCommunication networkCommunication;
	@SuppressWarnings("unused")
	private String gatewayAddress = "192.168.10.1";

	@SuppressWarnings("unused")
	private String extraInfo = "";
	@SuppressWarnings("unused")
	private String commandPath = "/slbus/dlmcmd/";

	// standard IR board json formats
	private List<DaliphyPkt> buildIrCommands(JSONObject rspJson,
			JSONObject uplinkJSON, int subNetId, int targetAddress,
			List<DaliphyPkt> bus, DaliphyPkt dliPkt) {
		JSONObject irbJson = uplinkJSON.getJSONObject("SL-IRB");
		// The dliPkt argument is overwritten and never used, so callers get their result only
		// through the returned bus list.
		dliPkt = new DaliphyPkt();
		if (irbJson.has("buttons")) {
			Object irbObj = (Object) irbJson.get("buttons");
			if (irbObj instanceof String) {
				String val = irbJson.getString("buttons");
				if ("?".equals(val)) {
					// IR_board
					bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
					bus.add(DaliphyPkt.build(targetAddress, 163, 3, 0, 120));
					String json_string = "";
					for (int ind = 0; ind < 4; ind++) {
						bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
								197, 128, 120)); // packet next
						// Each "btcnt<i>c<nnnn>" marker records the 1-based bus position of the
						// i-th read packet. This lets the reply be matched back to the packet, so
						// the packet order here must stay in step with these markers.
						json_string += String.format("btcnt%dc%04d", ind, bus.size());
					}
					// The leading "qrirbut%04d" is filled with the bus size after all reads, which
					// is the position of the last packet. The marker parts are joined into the
					// format string itself, so a '%' in them would break String.format.
					irbJson.put("buttons", String.format("qrirbut%04d" + json_string, bus.size()));
				} else {
					irbJson.put("buttons", "Invalid Value");
					rspJson.put("status", "fail");
					rspJson.put("msg", "buttons has invalid value");
				}
			} else if (irbObj instanceof JSONArray) {
				JSONArray bArr = irbJson.getJSONArray("buttons");
				JSONArray bArr1 = new JSONArray();
				for (int index = 0; index < bArr.length(); index += 1) {
					int buttonInd = bArr.getInt(index);
					// The +2 puts the read at the name slot of the button's 8-slot block. For
					// example, button 1 reads from 7 + 8 + 2 = 17.
					int offSetAddr = 7 + (buttonInd << 3) + 2;
					bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
					bus.add(DaliphyPkt.build(targetAddress, 163, offSetAddr, 0, 120));
					String json_string = "";
					for (int ind = 0; ind < 6; ind++) {
						bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
								197, 128, 120)); // packet
													// next
						json_string += String.format("btcnt%dc%04d", ind, bus.size());
					}
					JSONObject bJson = new JSONObject();
					bJson.put("address", buttonInd);
					bJson.put("name", String.format("qrirbnam%04d" + json_string, bus.size()));
					bArr1.put(index, bJson);
				}
				irbJson.put("buttons", bArr1);
			} else {
				irbJson.put("buttons", "Invalid Value");
				rspJson.put("status", "fail");
				rspJson.put("msg", "buttons has invalid value");
			}
		}
		if (irbJson.has("rem_button")) {
			JSONObject bJson = irbJson.getJSONObject("rem_button");
			int button = -1;
			int bitmask = 0;
			int finalButtonVal = -1;
			int buttonInd;
			int buttonPoiner = 0;
			int fg_align = 0;
			int btn_align = 0;
			int bg_image = 0;
			int image = 0;

			String btn_name = "";
			if (bJson.has("button")) {
				button = bJson.getInt("button");
				buttonInd = button;
				// Each button owns an 8-slot block starting at 7. Button 0 uses slots 7 to 14 and
				// button 3 uses 31 to 38. The create path writes slots +0, +1 and +2 of this
				// block.
				int offSetAddr = 7 + (buttonInd << 3);
				int index = checkRange(buttonInd, 0, 29);
				if (index < 0) {
					bJson.put("button", "Invalid Value");
					rspJson.put("status", "fail");
					rspJson.put("msg", "button has invalid value");
				} else {
					// There is one pointer byte for every 8 buttons, so buttons 0-7 map to 0, 8-15
					// to 1 and 24-29 to 3.
					buttonPoiner = buttonInd / 8;
					if (bJson.has("memory_pointer")) {
						buttonPoiner = buttonInd / 8;
						bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
						bus.add(DaliphyPkt.build(targetAddress, 163, 3 + buttonPoiner, 0, 120));
						bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); // packet
																										// next
						bJson.put("memory_pointer", String.format("Pktno%04d", bus.size()));
					}

					if (bJson.has("create")) {
						// Status is set to "fail" up front and changed to "pass" only once every
						// create field has validated.
						rspJson.put("status", "fail");
						JSONObject bJson1 = bJson.getJSONObject("create");
						if (bJson1.has("bg_image")) {
							bg_image = bJson1.getInt("bg_image");

							int index1 = checkRange(bg_image, 0, 63);
							if (index1 < 0) {
								finalButtonVal = -1;
								bJson1.put("bg_image", "Invalid Value");
								rspJson.put("msg", "bg_image has invalid value");
							} else {
								finalButtonVal = 0;
							}
						} else {
							rspJson.put("msg", "Wrong Format");
						}
						if (bJson1.has("fg_image")) {
							JSONObject bJson2 = bJson1.getJSONObject("fg_image");
							if (bJson2.has("image")) {
								image = bJson2.getInt("image");
								if (image < 255) {
									int index1 = checkRange(image, 0, 63);
									if (index1 < 0) {
										finalButtonVal = -1;
										bJson2.put("fg_image", "Invalid Value");
										rspJson.put("msg", "fg_image has invalid value");
									}
								}
							}
							if (bJson2.has("alignment")) {
								String getAddress = bJson2.getString("alignment");
								if (getAddress.equals("left")) {
									fg_align = 0;
								} else if (getAddress.equals("right")) {
									fg_align = 1;
								} else if (getAddress.equals("center")) {
									fg_align = 2;
								} else if (getAddress.equals("top")) {
									fg_align = 3;
								} else {
									finalButtonVal = -1;
									bJson2.put("alignment", "Invalid Value");
									rspJson.put("msg", "fg_image alignment has invalid value");
								}
							}
						}
						if (bJson1.has("button_name")) {
							JSONObject bJson2 = bJson1.getJSONObject("button_name");
							if (bJson2.has("name")) {
								btn_name = bJson2.getString("name");
								if (btn_name.length() > 8) {
									finalButtonVal = -1;
									bJson2.put("button_name", "Invalid Value");
									rspJson.put("msg", "button_name should of max 8 char");
								}
							}
							if (bJson2.has("alignment")) {
								String getAddress = bJson2.getString("alignment");
								if (getAddress.equals("left")) {
									btn_align = 0;
								} else if (getAddress.equals("right")) {
									btn_align = 1;
								} else if (getAddress.equals("center")) {
									btn_align = 2;
								} else if (getAddress.equals("below")) {
									btn_align = 3;
								} else {
									finalButtonVal = -1;
									bJson2.put("alignment", "Invalid Value");
									rspJson.put("msg", "button_name alignment has invalid value");
								}
							}
						}
						// finalButtonVal becomes 0 only when bg_image is present and in range. Any
						// later fg_image, alignment or name error sets it back to -1, and then no
						// packets are sent while status stays "fail".
						if (finalButtonVal == 0) {
							rspJson.put("status", "pass");
							bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 163, 2, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 40));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 199, 0x55, 128, 120));
							buttonPoiner = buttonInd / 8;
							bitmask = buttonInd % 8;
							// The "memory_pointer" value is read from the "create" object, not
							// from rem_button, so getInt throws if "create" lacks it. Clearing bit
							// (buttonInd % 8) marks this button in byte 3 + buttonInd / 8. For
							// example, with button 10 and a value of 0xFF, bit 2 is cleared and
							// the result is 0xFB.
							int new_val = (bJson1.getInt("memory_pointer")) & (0xFF - (1 << bitmask));
							bus.add(DaliphyPkt.build(targetAddress, 163, 3 + buttonPoiner, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 40));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 199, new_val, 128, 120));
							// The low 6 bits hold an image index from 0 to 63 and the top 2 bits
							// hold an alignment from 0 to 3. For example, bg_image 5 with fg_align
							// 2 gives 5 | 0x80 = 0x85.
							int img = (bg_image & 63) | (fg_align << 6);
							bus.add(DaliphyPkt.build(targetAddress, 163, offSetAddr + 0, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 40));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 199, img, 128, 120)); // set bg_image align fg_image
							img = (image & 63) | (btn_align << 6);
							bus.add(DaliphyPkt.build(targetAddress, 163, offSetAddr + 1, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 40));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 199, img, 128, 120)); // set fg_image and button_name alignment
							if (btn_name.length() > 0) {
								// Every slot starts at 0xFF, so a name shorter than 8 characters
								// leaves the unused slots at 0xFF. If decodeIndices returns more
								// than 8 entries, the copy loop below throws
								// ArrayIndexOutOfBoundsException.
								int[] btn_name_arr = new int[8];
								int[] arr = decodeIndices(btn_name);
								// Characters 6 and 7 use only their low 6 bits, split into three
								// 2-bit pieces each. For example, btn_name_arr[6] = 0x2D gives
								// 0x01, 0x0C and 0x20, which land in bits 6-7 of value0, value1
								// and value2.
								for (int i1 = 0; i1 <= 7; i1++) {
									btn_name_arr[i1] = 0xFF;
								}
								for (int i1 = 0; i1 < arr.length; i1++) {
									btn_name_arr[i1] = arr[i1];
								}
								// characters 6 and 7 are split into 2-bit pieces stored in the top bits of the first six bytes
								int value0 = btn_name_arr[0] | ((btn_name_arr[6] & 0x03) << 6);
								int value1 = btn_name_arr[1] | ((btn_name_arr[6] & 0x0C) << 4);
								int value2 = btn_name_arr[2] | ((btn_name_arr[6] & 0x30) << 2);
								int value3 = btn_name_arr[3] | ((btn_name_arr[7] & 0x03) << 6);
								int value4 = btn_name_arr[4] | ((btn_name_arr[7] & 0x0C) << 4);
								int value5 = btn_name_arr[5] | ((btn_name_arr[7] & 0x30) << 2);
								bus.add(DaliphyPkt.build(targetAddress, 163, offSetAddr + 2, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 40));
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 129, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, 199, value0, 128, 120));
								bus.add(DaliphyPkt.build(targetAddress, 199, value1, 128, 120));
								bus.add(DaliphyPkt.build(targetAddress, 199, value2, 128, 120));
								bus.add(DaliphyPkt.build(targetAddress, 199, value3, 128, 120));
								bus.add(DaliphyPkt.build(targetAddress, 199, value4, 128, 120));
								bus.add(DaliphyPkt.build(targetAddress, 199, value5, 128, 120));
							}
						}
					}
					if (bJson.has("assign")) {
						JSONObject bJson1 = bJson.getJSONObject("assign");
						if (bJson1.has("code_index")) {
							int code_index = bJson1.getInt("code_index");
							index = checkRange(code_index, 0, 254);
							if (index < 0) {
								bJson1.put("code_index", "Invalid Value");
								rspJson.put("status", "fail");
								rspJson.put("msg", "code_index has invalid Value");
							} else {
								if (bJson1.has("total_assigned_code")) {
									int total_assigned_code = bJson1.getInt("total_assigned_code");
									// The range check is applied to code_index, not to
									// total_assigned_code, so total_assigned_code itself is never
									// range-checked here.
									if (checkRange(code_index, 0, 7) < 0) {
										bJson1.put("total_assigned_code", "Invalid Value");
										rspJson.put("status", "fail");
										rspJson.put("msg", "total_assigned_code has invalid Value");
									} else {
										// The count is sent doubled. A non-zero count writes first
										// at odd offset count*2 - 1, and then the code index and a
										// 0 are written starting from offset 0.
										total_assigned_code = total_assigned_code << 1;
										bus.add(DaliphyPkt.build(targetAddress, 195, button, 0, 120));
										if (total_assigned_code >= 2) {
											bus.add(DaliphyPkt.build(targetAddress, 197, total_assigned_code - 1, 0, 120));
											bus.add(DaliphyPkt.build(targetAddress, 163, 1, 0, 120));
											bus.add(DaliphyPkt.build(targetAddress, 193, 105, 0, 120));
											bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
													230, 0, 40));
											bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
													230, 128, 120));
										} else {
											bus.add(DaliphyPkt.build(targetAddress, 197, total_assigned_code, 0, 120));
										}
										bus.add(DaliphyPkt.build(targetAddress, 163, code_index, 0, 120));
										bus.add(DaliphyPkt.build(targetAddress, 193, 105, 0, 120));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 230, 0, 40));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 230, 128, 120));
										bus.add(DaliphyPkt.build(targetAddress, 163, 0, 0, 120));
										bus.add(DaliphyPkt.build(targetAddress, 193, 105, 0, 120));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 230, 0, 40));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 230, 128, 120));
									}

								} else {
									rspJson.put("msg", "Wrong Format");
									rspJson.put("status", "fail");
								}
							}
						} else {
							rspJson.put("msg", "Wrong Format");
							rspJson.put("status", "fail");
						}
					}
					if (bJson.has("delay_time")) {
						JSONObject bJson1 = bJson.getJSONObject("delay_time");
						int code_index;
						if (bJson1.has("code_index")) {
							code_index = bJson1.getInt("code_index");
							index = checkRange(code_index, 0, 7);
							if (index < 0) {
								bJson1.put("code_index", "Invalid Value");
								rspJson.put("status", "fail");
								rspJson.put("msg", "code_index has invalid Value");
							} else {
								if (bJson1.has("delay_time")) {
									String delayStr = bJson1.getString("delay_time");
									// Input such as "2.5Seconds" yields "2.5". If parsing fails,
									// delayValue stays -1 and the request is rejected below.
									String[] trimmed = delayStr.split("Seconds");
									double delayValue = -1;
									try {
										if (trimmed[0].length() > 0)
											delayValue = Double.parseDouble(trimmed[0]);

									} catch (Exception e) {
										e.printStackTrace();
									}
									// Scaling by 100 turns the delay into hundredths of a second,
									// and the cast truncates. For example, 1.25 becomes 125, which
									// sends 5 units of 0.25 s. A value of 63.75 sends 255.
									int decDuration = (int) (delayValue * 100);
									// delay must be positive, at most 63.75 s and a multiple of 0.25 s
									if (delayValue <= 0 || delayValue > 63.75
											|| decDuration % 25 > 0) {
										bJson1.put("delay_time", "Invalid Value");
										rspJson.put("status", "fail");
										rspJson.put("msg", "delay_time has invalid Value");
									} else {
										if (bJson1.has("code_sequence")) {
											int[] codes = new int[16];
											int length = -1;
											JSONArray bJson2 = bJson1.getJSONArray("code_sequence");
											int codeCount = Math.min(bJson2.length(), codes.length);
											for (int i2 = 0; i2 < codeCount; i2++) {
												codes[i2] = bJson2.getInt(i2);
											}
											// length ends as the index of the last entry whose
											// successor is non-zero, so it stops at the first 0
											// after position 0. Setting the time on the last code
											// is refused because no code follows it.
											for (int i2 = 0; i2 < 16; i2++) {
												// need to check length of code_sequence
												length++;
												if (i2 + 1 >= codes.length || codes[i2 + 1] == 0) {
													break;
												}
											}
											if (length <= code_index) {
												bJson1.put("code_index", "Invalid Value");
												rspJson.put("status", "fail");
												rspJson.put("msg", "Can't set time to last code");

											} else {
												int lower = decDuration / 25;
												// Delay slots use odd offsets, so code_index 0 maps
												// to 1 and code_index 3 maps to 7.
												code_index = (code_index << 1) + 1;
												bus.add(DaliphyPkt.build(targetAddress, 195, button, 0, 120));
												bus.add(DaliphyPkt.build(targetAddress, 197, code_index, 0, 120));
												bus.add(DaliphyPkt.build(targetAddress, 163, lower, 0, 120));
												bus.add(DaliphyPkt.build(targetAddress, 193, 105, 0, 120));
												bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
														230, 0, 40));
												bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
														230, 128, 120));
											}
										} else {
											rspJson.put("msg", "code_sequence missing");
											rspJson.put("status", "fail");
										}
									}

								} else {
									rspJson.put("msg", "delay_time missing");
									rspJson.put("status", "fail");
								}

							}
						}
					}
					if (bJson.has("assigned_code")) {
						String assignedCode = bJson.getString("assigned_code");
						if ("?".equals(assignedCode)) {
							bus.add(DaliphyPkt
									.build(targetAddress, 195, button, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 197,
									0, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 193,
									0x69, 0, 120));
							String json_string = "";
							for (int ind = 0; ind < 16; ind++) {
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1)
										+ 1, 242, 128, 40)); // need to read one by one
								json_string += String.format("btcnt%dc%04d", ind,
										bus.size());
							}
							bJson.put("assigned_code", String.format("qrirasgn%04d"
									+ json_string, bus.size())); // place query mark

						} else {
							bJson.put("assigned_code", "Invalid Value");
							rspJson.put("status", "fail");
							rspJson.put("msg", "assigned_code has invalid Value");
						}
					}
					if (bJson.has("code_sequence")) {
						bus.add(DaliphyPkt.build(targetAddress, 195, button,
								0, 120));
						bus.add(DaliphyPkt.build(targetAddress, 197, 0,
								0, 120));
						bus.add(DaliphyPkt.build(targetAddress, 193, 0x69,
								0, 120));
						String json_string = "";
						for (int ind = 0; ind < 16; ind++) {
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1,
									242, 128, 40));
							json_string += String.format("btcnt%dc%04d", ind,
									bus.size());
						}
						bJson.put("code_sequence",
								String.format("qrirseq%04d" + json_string, bus.size()));
					}

					if (bJson.has("delete_code")) {
						JSONObject bJson1 = bJson.getJSONObject("delete_code");
						int index5;
						if (bJson1.has("index")) {
							index5 = bJson1.getInt("index");
							int elementNo = -1;
							int finalArr = 15;
							int at_pos = -1;
							int[] codes = new int[16];
							index = checkRange(index5, 0, 7);
							if (index < 0) {
								bJson1.put("index", "Invalid Value");
								rspJson.put("status", "fail");
								rspJson.put("msg", "index has invalid Value");
							} else {
								// code_sequence is read as (code, link) pairs. A link of 0 marks
								// the last pair, and elementNo ends as the index of that last
								// pair. When an index appears more than once, the last match wins.
								JSONArray bArr = bJson1.getJSONArray("code_sequence");
								int codeCount = Math.min(bArr.length(), codes.length);
								for (int i2 = 0; i2 < codeCount; i2++) {
									codes[i2] = bArr.getInt(i2);
								}
								for (int i2 = 0; i2 < 16; i2 = i2 + 2) {
									elementNo++; // count no of elements in code_sequence array
									if (index5 == codes[i2]) {
										at_pos = i2 / 2; // getting the postion of code to be deleted
									}
									if (codes[i2 + 1] == 0) {
										break;
									}
								}
								if (at_pos >= 0) {
									// Deleting the last pair sets it to 0xFF,0xFF and gives the
									// previous pair a 0 link. Deleting any other pair shifts later
									// pairs down one place and sets the freed tail pair to
									// 0xFF,0xFF.
									if (elementNo == at_pos) { // if at end ; just need to make values at last i.e
											// elementno value ff,ff
										finalArr = at_pos << 1;
										codes[finalArr] = 0xFF;
										codes[finalArr + 1] = 0xFF;
										if (at_pos != 0) {
											finalArr = (at_pos - 1) << 1;
											codes[finalArr + 1] = 0x0; // the previous entry becomes the last one
										}
									} else { // if not at end then move each element as value ahead and value at last ff
										for (int i2 = at_pos; i2 < elementNo; i2++) {
											finalArr = i2 << 1;
											codes[finalArr] = codes[finalArr + 2];
											codes[finalArr + 1] = codes[finalArr + 3];
										}
										finalArr = elementNo << 1;
										codes[finalArr] = 0xFF;
										codes[finalArr + 1] = 0xFF;
									}
									bus.add(DaliphyPkt.build(targetAddress, 195,
											button, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress,
											197, 0, 0, 120));

									// All elementNo*2 + 1 bytes are rewritten starting from offset
									// 0, including the 0xFF filler at the end.
									for (int i2 = 0; i2 <= (elementNo << 1); i2++) {
										bus.add(DaliphyPkt.build(targetAddress,
												163, codes[i2], 0, 120));
										bus.add(DaliphyPkt.build(targetAddress,
												193, 0x69, 0, 120));
										bus.add(DaliphyPkt.build(targetAddress,
												(subNetId << 1) + 1,
												230, 0, 40));
										bus.add(DaliphyPkt.build(targetAddress,
												(subNetId << 1) + 1,
												230, 128, 120));
									}

									bJson1.put("delete_code", "[]");
								} else {
									rspJson.put("status", "fail");
									rspJson.put("msg", "index value not found");
								}

							}
						} else {
							rspJson.put("status", "fail");
							rspJson.put("msg", "Wrong Format");
						}
					}

					if (bJson.has("button_details")) {
						int finalArr = 0;
						JSONObject bJson1 = bJson.getJSONObject("button_details");
						JSONObject bg_Json, fg_Json;
						bg_Json = new JSONObject();
						fg_Json = new JSONObject();
						if (!bJson1.has("bg_image")) {
							finalArr = -1;
						}
						if (bJson1.has("fg_image")) {
							bg_Json = bJson1.getJSONObject("fg_image");
							if (!bg_Json.has("image"))
								finalArr = -1;
							if (!bg_Json.has("alignment")) {
								finalArr = -1;
							}
						} else {
							finalArr = -1;
						}
						if (bJson1.has("button_name")) {
							bg_Json = bJson1.getJSONObject("button_name");
							if (!bg_Json.has("name")) {
								finalArr = -1;
							}
							if (!bg_Json.has("alignment")) {
								finalArr = -1;
							}
						} else {
							finalArr = -1;
						}

						if (finalArr == 0) {
							String json_string = "";
							bus.add(DaliphyPkt.build(targetAddress, 195, 2, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 163, offSetAddr, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 0,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 1,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 2,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 3,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 4,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 5,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 6,
									bus.size());
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 7,
									bus.size());
							bJson.put("button_details", String.format("qrirbtn%04d" + json_string, bus.size()));
						} else {
							rspJson.put("msg", "Wrong Format");
						}
					}

				}
			}

		}
		if (irbJson.has("blast")) {
			// The range check uses the value read here, and the packet below reads "blast" again.
			int blastValue = irbJson.getInt("blast");
			blastValue = checkRange(blastValue, 0, 29);
			if (blastValue < 0) {
				irbJson.put("blast", "Invalid Value");
				rspJson.put("status", "fail");
				rspJson.put("msg", "blast has invalid IR address");
			} else {
				bus.add(DaliphyPkt.build(targetAddress, 163, irbJson.getInt("blast"), 0, 120));
				bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
				bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 228, 0, 120));
			}
		}
		if (irbJson.has("ir_txcode")) {
			int ir_txcode = irbJson.getInt("ir_txcode");
			int blastValue = checkRange(ir_txcode, 0, 1023);
			if (blastValue < 0) {
				irbJson.put("ir_txcode", "Invalid Value");
				rspJson.put("status", "fail");
				rspJson.put("msg", "ir_txcode has invalid IR address");
			} else {
				// This keeps bits 8-9 of the 10-bit code in bits 2-3, next to the press type in
				// bits 0-1. For example, code 0x2A5 long press gives 0x09 here, then 0xA5 as the
				// low byte.
				int adress1 = (blastValue >> 6) & 0b1100;
				int type = 0;
				if (irbJson.has("type")) {
					String type_data = irbJson.getString("type");
					if ("LongPress".equals(type_data)) {
						type = 1;
					} else if ("ShortPress".equals(type_data)) {
						type = 0;
					} else {
						irbJson.put("type", "Invalid Value");
						rspJson.put("status", "fail");
						rspJson.put("msg", "type has invalid IR key type");
						type = -1;
					}
				}
				// high bits of the code and the press type go in one byte, the low 8 bits in the next
				if (type >= 0) {
					bus.add(DaliphyPkt.build(targetAddress, 195, (adress1 | (type & 0b0011)), 0, 120));
					bus.add(DaliphyPkt.build(targetAddress, 163, (blastValue & 0xff), 0, 120));
					bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
					bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 232, 0, 120));
				}
			}
		}
		if (irbJson.has("scene")) {
			JSONArray bArr = irbJson.getJSONArray("scene");
			for (int a = 0; a < bArr.length(); a++) {
				JSONObject bJson = bArr.getJSONObject(a);
				if (bJson.has("address")) {
					int buttonInd = bJson.getInt("address");
					int index = checkRange(buttonInd, 0, 15);
					if (index < 0) {
						bJson.put("address", "invalid address");
						rspJson.put("status", "fail");
						rspJson.put("msg", "Wrong Format");
					} else {
						if (bJson.has("key_no")) {
							String bNo = bJson.getString("key_no");
							if ("?".equals(bNo)) {
								// need to set query mark
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 176 + buttonInd, 128, 120));
								bJson.put("key_no", String.format("Iktno%04d", bus.size()));
							} else if ("".equals(bNo)) {
								// An empty key_no writes 0xFF, which clears the scene's key.
								bus.add(DaliphyPkt.build(targetAddress, 163, 0xFF, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 64 + buttonInd, 0, 40));
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 64 + buttonInd, 0, 120));
							} else {
								// validateRange returns "" for a value outside 0 to 29. parseInt
								// below still throws on non-numeric input that passes that check.
								String result = validateRange(bNo, 0, 29);
								if ("".equals(result)) {
									bJson.put("key_no", "Invalid Value");
									rspJson.put("status", "fail");
									rspJson.put("msg", "level has invalid value");
								} else {
									int keyNo = Integer.parseInt(bNo);
									bus.add(DaliphyPkt.build(targetAddress, 163, keyNo, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 64 + buttonInd, 0, 40));
									bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 64 + buttonInd, 0, 120));
								}
							}
						} else {
							rspJson.put("status", "fail");
							rspJson.put("msg", "Wrong Key Format");
						}
					}
				}
			}
		}
		if (irbJson.has("ir_code")) {
			JSONObject bJson2 = irbJson.getJSONObject("ir_code");
			int buttonInd;
			if (bJson2.has("index")) {
				int keyIndex = bJson2.getInt("index");
				buttonInd = checkRange(keyIndex, 0, 254);
				if (buttonInd < 0) {
					rspJson.put("status", "fail");
					rspJson.put("msg", "Invalid index value");
					bJson2.put("index", "Invalid value");
				} else {
					if (bJson2.has("learn")) {
						String lValue = bJson2.getString("learn");
						if ("start".equals(lValue)) {
							bus.add(DaliphyPkt.build(targetAddress, 163, keyIndex, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 224, 0, 120));
						} else if ("?".equals(lValue)) {
							bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 240, 128, 120));
							bJson2.put("learn", String.format("Fktno%04d", bus.size()));
						} else if ("stop".equals(lValue)) {
							bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 225, 0, 120));

						} else if ("test".equals(lValue)) {
							bus.add(DaliphyPkt.build(targetAddress, 163, keyIndex, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 226, 0, 120));
						} else if ("memory_pointer".equals(lValue)) {
							int buttonPoiner = keyIndex / 8;
							bus.add(DaliphyPkt.build(targetAddress, 197, buttonPoiner, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 241, 128, 120));
							bJson2.put("value", String.format("Pktno%04d", bus.size()));
						} else if ("save".equals(lValue)) {
							if (bJson2.has("code_name")) {
								String nameStr = bJson2.getString("code_name");
								// Names from 1 to 16 characters are written one character per
								// write. At character 8 the offset is moved to 8, so the two
								// halves go to offsets 0-7 and 8-15. The remainder is padded with
								// zeros up to 16.
								if (nameStr.length() > 0 && nameStr.length() <= 16) {
									bus.add(DaliphyPkt.build(targetAddress, 195, keyIndex, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress, 197, 0, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
									for (int a = 0; a < nameStr.length(); a++) {
										if (a == 8) {
											bus.add(DaliphyPkt.build(targetAddress, 197, 8, 0, 120));
											bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
										}
										bus.add(DaliphyPkt.build(targetAddress, 163, nameStr.charAt(a), 0, 120));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 231, 0, 40));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 231, 128, 120));
									}
									for (int a = nameStr.length(); a < 16; a++) {
										// pad the name with zeros up to 16 characters
										if (a == 8) {
											bus.add(DaliphyPkt.build(targetAddress, 197, 8, 0, 120));
											bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
										}
										bus.add(DaliphyPkt.build(targetAddress, 163, 0, 0, 120));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 231, 0, 40));
										bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 231, 128, 120));
									}
								}
								// An empty name sends the index with its complement (0xFF - index)
								// alongside it, as with the pointer write below.
								if (nameStr.length() == 0) {
									bus.add(DaliphyPkt.build(targetAddress, 163, keyIndex, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress, 195, -keyIndex + 0xff, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
									bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 227, 0, 40));
									bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 227, 128, 120));
								}
								// Every save, named or not, also clears bit (keyIndex % 8) in
								// pointer byte keyIndex / 8, and the value is sent with its 0xFF
								// complement. For example, key 9 with a value of 0xFF gives 0xFD
								// and 0x02.
								int value = bJson2.getInt("memory_pointer");
								value = value & (0xFF - (1 << (keyIndex % 8)));
								int buttonPoiner = keyIndex / 8;
								bus.add(DaliphyPkt.build(targetAddress, 197, buttonPoiner, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, 163, value, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, 195, 0XFF - value, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 229, 0, 40));
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 229, 128, 120));
							}
						} else {
							rspJson.put("status", "fail");
							rspJson.put("msg", "Invalid learn value");
							bJson2.put("learn", "Invalid value");
						}
					}
					if (bJson2.has("name")) {
						if ("?".equals(bJson2.getString("name"))) {
							// The 16 name characters are read one per packet, and each reply
							// position is recorded in a marker.
							bus.add(DaliphyPkt.build(targetAddress, 195, keyIndex, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 197, 0, 0, 120));
							bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
							String json_string = "";
							for (int ind = 0; ind < 16; ind++) {
								bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 243, 128, 120)); // need to read character by character
								json_string += String.format("btcnt%dc%04d", ind, bus.size());
							}
							bJson2.put("name", String.format("qrnam%04d" + json_string, bus.size()));

						} else {
							rspJson.put("status", "fail");
							rspJson.put("msg", "Wrong Key Format");
						}
					}
				}
			} else if (bJson2.has("scan")) {
				String modVal = bJson2.getString("scan");
				if ("all".equals(modVal)) {
					String json_string = "";
					bus.add(DaliphyPkt.build(targetAddress, 197, 0, 0, 120));
					bus.add(DaliphyPkt.build(targetAddress, 193, 0x69, 0, 120));
					// The scan reads 32 bytes, one per pointer byte, which covers 256 code slots.
					// The "scan" key is replaced by "ir_keys" in the reply.
					for (int ind = 0; ind < 32; ind++) {
						bus.add(DaliphyPkt.build(targetAddress, (subNetId << 1) + 1, 241, 128, 120));
						json_string += String.format("btcnt%dc%04d", ind, bus.size());
					}
					bJson2.remove("scan");
					bJson2.put("ir_keys", String.format("qrirscan%04d" + json_string, bus.size()));
				} else {
					rspJson.put("status", "fail");
					rspJson.put("msg", "Invalid scan value");
					bJson2.put("scan", "Invalid value");
				}
			} else {
				rspJson.put("status", "fail");
				rspJson.put("msg", "Invalid Key Format");
			}
		}
		return bus;
	}

}

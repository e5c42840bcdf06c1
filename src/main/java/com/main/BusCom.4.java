package com.main;

import com.common.Constants;
import com.common.ConstantsAc;
import com.common.ConstantsCurtain;
import com.common.DimmingArray;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusCom implements Constants{
	private NetworkCommunication networkCommunication;
	private String accessKey = "";
	private String host = "server.example";
	private String gatewayAddress = "192.168.10.1";
	private String extraInfo = "";
	private String authToken = "";	
	private String accessToken = "";

	/**
	 * Turns a raw server reply into the final response by filling the text placeholders in
	 * resJsonObj. Placeholders are swapped with plain String.replace on the serialized template,
	 * so each one must appear in the template exactly as spelled here. On any failure it returns
	 * the template with status "fail" and without "islands" and "device".
	 */
	private String fillResponseTemplate (JSONObject reqJsonObj,JSONObject resJsonObj,String response){
		String strResJsonObj = resJsonObj.toString();

		// These error texts arrive as non-JSON bodies, so they are checked before any parsing is
		// attempted.
		if(response.contains("TypeError") || response.contains("Bad Gateway") || response.contains("Not Found")){
			resJsonObj.put("status", "fail");
			resJsonObj.put("msg", "Server Communication Error");
			resJsonObj.remove("islands");
			resJsonObj.remove("device");
			return (strResJsonObj = resJsonObj.toString());
		}

		try{			
			// drop the empty segments between backslashes
			String [] spltRes = response.split("\\\\");
			String strRes = "";

			for(String temp:spltRes){
				if(temp.length() >0) {
					// The kept segments are joined with the two-character literal, so each
					// surviving boundary becomes exactly two backslash characters.
					if(strRes!="") strRes+="\\\\";
					strRes += temp ;
				}
			}

			JSONObject jsonObjRes = new JSONObject(strRes);
			if(jsonObjRes.has("status")){
				Object objStatus = jsonObjRes.get("status");
				// A boolean false status counts as failure. If the reply has both "reason" and
				// "msg", "msg" wins because it is written last.
				if(objStatus instanceof Boolean){
					if(false==jsonObjRes.getBoolean("status")){
						resJsonObj.put("status", "fail");
						if(jsonObjRes.has("reason")) {
							resJsonObj.put("msg", jsonObjRes.getString("reason"));
						}
						if(jsonObjRes.has("msg")) {
							resJsonObj.put("msg", jsonObjRes.getString("msg"));
						}
						resJsonObj.remove("islands");
						resJsonObj.remove("device");
						return (strResJsonObj = resJsonObj.toString());
					}
				}else if(objStatus instanceof String){
					if("fail".equals(jsonObjRes.getString("status"))) {
						resJsonObj.put("status", "fail");
						// When the status is a string, "reason" is read with getString. A reply
						// without "reason" throws here and lands in the JSONException branch.
						if("Invalid access token".equals(jsonObjRes.getString("reason"))) {
							resJsonObj.put("msg", "Invalid DLM Access Token");
						} else {
							resJsonObj.put("msg", jsonObjRes.getString("reason"));
						}
						resJsonObj.remove("islands");
						resJsonObj.remove("device");
						return (strResJsonObj = resJsonObj.toString());
					}
				}
			}

			if(jsonObjRes.has("data")){
				// The payload under "data" is parsed from a string when isEnabled() is false, and
				// read as a nested object otherwise.
				if(!isEnabled()){
					jsonObjRes = new JSONObject(jsonObjRes.getString("data"));
				}else{
					jsonObjRes = jsonObjRes.getJSONObject("data");
				}
			}

			if(jsonObjRes.has("dinfo")){
				JSONObject jsonObjDetInfo = jsonObjRes.getJSONObject("dinfo");
				if(jsonObjDetInfo.has("uuid")) {
					// Each dinfo field fills its own placeholder. A field that is missing leaves
					// its placeholder text in place.
					strResJsonObj = strResJsonObj.replace("GETdeviceuuid", jsonObjDetInfo.getString("uuid"));
				}
				if(jsonObjDetInfo.has("dname")) {
					strResJsonObj = strResJsonObj.replace("GETdevicename", jsonObjDetInfo.getString("dname"));
				}
				if(jsonObjDetInfo.has("dtype")) {
					strResJsonObj = strResJsonObj.replace("GETdevicetype", jsonObjDetInfo.getString("dtype"));
				}
				if(jsonObjDetInfo.has("fwver")) {
					strResJsonObj = strResJsonObj.replace("GETfwver", jsonObjDetInfo.getString("fwver"));
				}
				if(jsonObjDetInfo.has("sname")) {
					strResJsonObj = strResJsonObj.replace("GETsitename", jsonObjDetInfo.getString("sname"));
				}
				if(jsonObjDetInfo.has("geotag")){
					String lon = "";
					String lat = "";

					// The geotag is "lon:lat". An empty geotag fills both placeholders with empty
					// strings. A non-empty value without a colon throws on tempstr[1].
					if(jsonObjDetInfo.getString("geotag").length() > 0) {
						String[] tempstr = jsonObjDetInfo.getString("geotag").split(":");
						lon = tempstr[0];
						lat = tempstr[1];
					}
					strResJsonObj =  (strResJsonObj.replace("GETlongitude",lon)).replace("GETlattitude",lat);
				}
				if(jsonObjDetInfo.has("bdt")) {
					strResJsonObj = strResJsonObj.replace("GETfwbuilddate", jsonObjDetInfo.getString("bdt"));
				}
				if(jsonObjDetInfo.has("ean")) {
					strResJsonObj = strResJsonObj.replace("GETeanno", jsonObjDetInfo.getString("ean"));
				}
				if(jsonObjDetInfo.has("power")) {
					strResJsonObj = strResJsonObj.replace("GETreboot", "done");
				}
				if(jsonObjDetInfo.has("autoadr")) {
					strResJsonObj = strResJsonObj.replace("GETautoaddr", jsonObjDetInfo.getString("autoadr"));
				}
			}
			if(jsonObjRes.has("rinfo")) {
				// The quotes are part of the match so that a JSON object is spliced in, not a
				// quoted string.
				strResJsonObj = strResJsonObj.replace("\"GETrinfo\"", jsonObjRes.getJSONObject("rinfo").toString());
			}
			if(jsonObjRes.has("external")) {
				// Only the "ans" object inside "external" is inserted.
				strResJsonObj = strResJsonObj.replace("\"GETexternal\"", jsonObjRes.getJSONObject("external").getJSONObject("ans").toString());
			}
			if(jsonObjRes.has("tinfo")){
				JSONObject jsonObjtinfo = jsonObjRes.getJSONObject("tinfo");
				if(jsonObjtinfo.has("tevents")){
					JSONArray arrayEvents = jsonObjtinfo.getJSONArray("tevents");
					JSONArray arrayTimings = new JSONArray();
					int nodeAddress = 0xFF;
					int sceneAddress = 0xFF, sceneDeviceType = 0xFF;
					String deviceType = "";

					if(strResJsonObj.contains("nodescheduler")){
						// The template carries "nodescheduler":"<address>!<deviceType>!". The
						// address must be decimal for parseInt to accept it.
						String tmpStr[] = strResJsonObj.split("\"nodescheduler\":\"",2);
						String tmp[] = tmpStr[1].split("!", 3);
						nodeAddress = Integer.parseInt(tmp[0]);
						deviceType = tmp[1];
					}
					if(strResJsonObj.contains("scenescheduler")){
						// This scene marker has the same form, but both fields are parsed as
						// decimal integers.
						String tmpStr[] = strResJsonObj.split("\"scenescheduler\":\"",2);
						String tmp[] = tmpStr[1].split("!", 3);
						sceneAddress = Integer.parseInt(tmp[0]);
						sceneDeviceType = Integer.parseInt(tmp[1]);
					}
					for(int id =0;id<arrayEvents.length();id++){
						JSONObject jsonObjData = arrayEvents.getJSONObject(id);

						int byte1 = jsonObjData.getInt("byte1");
						int byte2 = jsonObjData.getInt("byte2");

						// unused timer slots
						if((byte1 == 0xFF) && (byte2 == 0xFF)){
							continue;
						}
						if((byte1 == 0x00) && (byte2 == 0x00)){
							continue;
						}

						JSONObject jsonObjData1 = new JSONObject();
						jsonObjData1.put("id",jsonObjData.getInt("id"));

						JSONObject jsonCommData = new JSONObject();

						JSONObject jsonTimeData = new JSONObject();
						jsonTimeData.put("hours",jsonObjData.getInt("hr"));
						jsonTimeData.put("minutes",jsonObjData.getInt("min"));
						jsonTimeData.put("seconds",jsonObjData.getInt("sec"));

						int tflg = jsonObjData.getInt("tflg");

						// In tflg, bit 7 is the enable flag and bits 0 to 6 are Sunday through
						// Saturday. Upper case marks an active day. For example, 0x83 gives enable
						// "on" and days "SMtwtfs".
						if((tflg & 0x80) == 0x80)
							jsonTimeData.put("enable","on");
						else 
							jsonTimeData.put("enable","off");

						String strDaysWeek ="";

						if((tflg & 0x01) == 0x01){strDaysWeek += "S";} else {strDaysWeek += "s";}
						if((tflg & 0x02) == 0x02){strDaysWeek += "M";} else {strDaysWeek += "m";}
						if((tflg & 0x04) == 0x04){strDaysWeek += "T";} else {strDaysWeek += "t";}
						if((tflg & 0x08) == 0x08){strDaysWeek += "W";} else {strDaysWeek += "w";}
						if((tflg & 0x10) == 0x10){strDaysWeek += "T";} else {strDaysWeek += "t";}
						if((tflg & 0x20) == 0x20){strDaysWeek += "F";} else {strDaysWeek += "f";}
						if((tflg & 0x40) == 0x40){strDaysWeek += "S";} else {strDaysWeek += "s";}
						jsonTimeData.put("daysOfWeek",strDaysWeek);

						jsonCommData.put("time",jsonTimeData);


						// For byte1 up to 0x7F the node is byte1/2, so 0x0A and 0x0B both mean
						// node 5. Above 0x7F this value is overwritten in the scene branch below.
						int node = (byte1 <= 0x7F)?(byte1/2):(byte1 - 0x81)/2;
						int group = 0xFF;

						if(byte1 <= 0x7F) {
							// even byte1: level command, odd byte1: switch command
							if((byte1 & (byte)1) == 0x00) {
								// A level of 0xFF means the timer action is disabled. The key
								// written depends on the device type taken from the nodescheduler
								// marker.
								if(byte2 == 0xFF) {
									if("SL-CMC".equals(deviceType)) {
										jsonCommData.put("position", "Disabled");
									} else if("SL-FAN".equals(deviceType)) {
										jsonCommData.put("speed", "Disabled");
									} else if("SL-SW".equals(deviceType)) {
										jsonCommData.put("state", "Disabled");
									} else if("SL-PLUG".equals(deviceType)) {
										jsonCommData.put("state", "Disabled");
									} else {
										jsonCommData.put("level", "Disabled");
									}
								} else {
									// A level maps onto 0..254 as a percentage. For example, 127
									// gives 50% and 254 gives 100%.
									String perentage = ((int)Math.round((byte2 * 100 * 1.0) / 254)) + "%";
									if("SL-CMC".equals(deviceType)) {
										jsonCommData.put("position", perentage);
									} else if("SL-FAN".equals(deviceType)) {
										jsonCommData.put("speed", perentage);
									} else {
										jsonCommData.put("level", perentage);
									}
								}
								jsonCommData.put("address", (int)(node));
							} else {
								jsonCommData.put("address", (int)(node));
								// Only byte2 0x06 means off or close. Every other value is treated
								// as on or open.
								if(byte2 == 0x06) {
									if("SL-CMC".equals(deviceType)) {
										jsonCommData.put("state", "close");
									} else {
										jsonCommData.put("state", "off");
									}
								} else {
									if("SL-CMC".equals(deviceType)) {
										jsonCommData.put("state", "open");
									} else {
										jsonCommData.put("state", "on");
									}
								}
							}
						} else {
							// scene event
							node = (byte2 - 0x10);
							jsonCommData.put("address", (int)(node));
							group = (int)(byte1 - 0x81) / 2;
							jsonCommData.put("group", (int)(group));
						}

						// The marker in the template picks the output form. All events go out
						// grouped as node or scene. A node request keeps only level or switch
						// events for its address. A scene request keeps only the matching group
						// and address.
						if(strResJsonObj.contains("GETAllscheduler")) {
							if(byte1 <= 0x7F) {
								jsonObjData1.put("node",jsonCommData);
							} else {
								jsonObjData1.put("scene",jsonCommData);
							}
							arrayTimings.put(jsonObjData1);
						} else if(strResJsonObj.contains("nodescheduler")) {
							if(byte1 <= 0x7F) {
								if(nodeAddress == node) {
									// The value is taken in the same priority order in which the
									// keys were set above, with level as the fallback.
									if(jsonCommData.has("state")) {
										jsonObjData1.put("state",jsonCommData.getString("state"));
									} else if(jsonCommData.has("speed")) {
										jsonObjData1.put("speed",jsonCommData.getString("speed"));
									} else if(jsonCommData.has("position")) {
										jsonObjData1.put("position",jsonCommData.getString("position"));
									} else {
										jsonObjData1.put("level",jsonCommData.getString("level"));
									}
									jsonObjData1.put("time",jsonTimeData);
									arrayTimings.put(jsonObjData1);
								}
							}
						} else if(strResJsonObj.contains("scenescheduler")) {
							// sceneAddress is compared with the group, and sceneDeviceType with
							// the event address.
							if((sceneAddress == group) && (sceneDeviceType == node)) {
								jsonObjData1.put("time",jsonTimeData);
								arrayTimings.put(jsonObjData1);
							}
						}
					}
					if(strResJsonObj.contains("GETAllscheduler")) {
						strResJsonObj = strResJsonObj.replace("\"scheduler\":\"GETAllscheduler\"", "\"scheduler\":" + arrayTimings.toString());
					} else if(strResJsonObj.contains("nodescheduler")) {
						// The whole marker object is rebuilt from the parsed values. It only
						// matches if the template wrote the address and type in the same decimal
						// form.
						strResJsonObj = strResJsonObj.replace("{\"nodescheduler\":\"" + nodeAddress + "!" + deviceType + "!" + "\"}", arrayTimings.toString());
					} else if(strResJsonObj.contains("scenescheduler")) {
						strResJsonObj = strResJsonObj.replace("{\"scenescheduler\":\"" + sceneAddress + "!" + sceneDeviceType + "!" + "\"}", arrayTimings.toString());
					}
				}
			}

			if(jsonObjRes.has("pverify")){
				JSONObject jsonObjDetInfo = jsonObjRes.getJSONObject("pverify");
				if(jsonObjDetInfo.has("device")) {
					strResJsonObj = strResJsonObj.replace("GETidentify",jsonObjDetInfo.getString("device"));
				}
			}


			if(jsonObjRes.has("mfginfo")){
				JSONObject jsonObjDetInfo = jsonObjRes.getJSONObject("mfginfo");
				if(jsonObjDetInfo.has("licno")) {
					strResJsonObj = strResJsonObj.replace("GETlicense",jsonObjDetInfo.getString("licno"));
				}
				if(jsonObjDetInfo.has("mfgdt")) {
					strResJsonObj = strResJsonObj.replace("GETmfgdate",jsonObjDetInfo.getString("mfgdt"));
				}
				if(jsonObjDetInfo.has("psrno")) {
					strResJsonObj = strResJsonObj.replace("GETserialno",jsonObjDetInfo.getString("psrno"));
				}
			}

			if(jsonObjRes.has("groupinfo")){
				JSONObject jsonObjgrpinfo = jsonObjRes.getJSONObject("groupinfo");

				if(strResJsonObj.contains("\"scan\":\"allinfo\"")) {
					if(jsonObjgrpinfo.length() == 0) {
						strResJsonObj = strResJsonObj.replace("\"scan\":\"allinfo\"", "\"groups\":[]");
					} else {
						strResJsonObj = buildAllInfoJson(jsonObjgrpinfo, strResJsonObj);
					}
				}

				if(strResJsonObj.contains("\"scan\":\"groups\"")) {
					strResJsonObj = applyGroupNames(jsonObjgrpinfo, strResJsonObj);
				}

				// extraInfo and authToken are used as keys into groupinfo. Both are cleared after
				// use, so the next response does not reuse them.
				if(jsonObjgrpinfo.has(extraInfo)) {
					strResJsonObj = strResJsonObj.replace("GETnodename",jsonObjgrpinfo.getString(extraInfo));
				}

				if(jsonObjgrpinfo.has(authToken)) {
					strResJsonObj = strResJsonObj.replace("GETscenename",jsonObjgrpinfo.getString(authToken));
				}

				extraInfo = "";
				authToken = "";
			}

			// fill the numbered placeholders of the template, one packet after another
			if(jsonObjRes.has("dlpkt")) {
				JSONObject jsonObjdevsts = jsonObjRes.getJSONObject("dlpkt");
				String stsPkt = jsonObjdevsts.getString("ans");

				SLBusDsc slBusDsc = new SLBusDsc();
				List <DaliphyPkt> pktList = slBusDsc.parsePackets(stsPkt);

				// pktCount also advances for invalid packets, so placeholder numbers always follow
				// the packet's position in the list.
				int pktCount = 0;
				// -1 marks a first byte that has not been received
				int cltMsb = -1;
				int cltMinMsb = -1;
				int cltMaxMsb = -1;
				int qrdeviceType = -1;
				int cltSceneMsb = -1;
				int luxval = -1;
				int grpMem = -1;
				// This buffer collects single bytes from a run of packets. A later decode
				// placeholder consumes it and then clears it back to zeros.
				int btnnCnt[] = new int[32];
				Arrays.fill(btnnCnt, 0);

				for(DaliphyPkt daliphyPkt:pktList){

					if(daliphyPkt.isValid()){

						String strPktNo = String.format("Pktno%04d",pktCount+1);
						String strQktNo = String.format("Qktno%04d",pktCount+1);
						String strCktNo = String.format("Cktno%04d",pktCount+1);
						String strSktNo = String.format("Sktno%04d",pktCount+1);
						String strDKtNo = String.format("Dktno%04d",pktCount+1);
						String strSOKtNo = String.format("SOktno%04d",pktCount+1);
						String strSHKtNo = String.format("SHktno%04d",pktCount+1);
						// Names in quotes are replaced together with their quotes, so the value
						// goes in as raw JSON instead of a string.
						String strAKtNo = String.format("\"Aktno%04d\"",pktCount+1);
						String strLKtNo = String.format("Lktno%04d",pktCount+1);
						String strXKtNo = String.format("Xktno%04d",pktCount+1);
						String strNKtNo = String.format("Nktno%04d",pktCount+1);
						String strFKtNo = String.format("Fktno%04d",pktCount+1);
						String strUNBKtNo = String.format("UNBktno%04d",pktCount+1);
						String strLNBKtNo = String.format("LNBktno%04d",pktCount+1);
						String strCTCKtNo = String.format("CTktno%04d",pktCount+1);
						String strIKtNo = String.format("Iktno%04d",pktCount+1);
						String strSLPKtNo = String.format("Slpktno%04d",pktCount+1);
						String strQCTNo = String.format("\"Qctno%04d\"",pktCount+1);
						String strcltmsb = String.format("cltmsb%04d",pktCount+1);
						String strctclt = String.format("ctclt%04d",pktCount+1);
						String strcltminmsb = String.format("cltminmsb%04d",pktCount+1);
						String strminclrt = String.format("minclrt%04d",pktCount+1);
						String strcltmaxmsb = String.format("cltmaxmsb%04d",pktCount+1);
						String strmaxclrt = String.format("maxclrt%04d",pktCount+1);
						String strDKtMode = String.format("devmode%04d", pktCount+1);
						String strDKtUDP = String.format("udp%04d", pktCount+1);
						String strDIdt = String.format("qrdt%04d", pktCount+1);
						String strFIrt = String.format("qrfr%04d", pktCount+1);
						String strNIrt = String.format("qrnt%04d", pktCount+1);
						String strSIrt = String.format("qrswt%04d", pktCount+1);
						String strRIrt = String.format("qrstt%04d", pktCount+1);
						String strcltscenemsb = String.format("cltscenemsb%04d",pktCount+1);
						String strsceneclrt = String.format("sceneclrt%04d",pktCount+1);	
						String strACMode = String.format("acmode%04d",pktCount+1);
						String strACFan = String.format("acfan%04d",pktCount+1);
						String strLSBLux = String.format("luxlsb%04d",pktCount+1);
						String strLIrt = String.format("luxval%04d",pktCount+1);
						String strLSB = String.format("grplsb%04d",pktCount+1);
						String strGIrt = String.format("grpmem%04d",pktCount+1);
						String strBPS = String.format("bps%04d",pktCount+1);
						String strDaLiBcast0 = String.format("btcnt0c%04d",pktCount+1);
						String strDaLiBcast1 = String.format("btcnt1c%04d",pktCount+1);
						String strDaLiBcast2 = String.format("btcnt2c%04d",pktCount+1);
						String strDaLiBcast3 = String.format("btcnt3c%04d",pktCount+1);
						String strDaLiBcast4 = String.format("btcnt4c%04d",pktCount+1);
						String strDaLiBcast5 = String.format("btcnt5c%04d",pktCount+1);
						String strDaLiBcast6 = String.format("btcnt6c%04d",pktCount+1);
						String strDaLiBcast7 = String.format("btcnt7c%04d",pktCount+1);
						String strDaLiBcast8 = String.format("btcnt8c%04d",pktCount+1);
						String strDaLiBcast9 = String.format("btcnt9c%04d",pktCount+1);
						String strDaLiBcast10 = String.format("btcnt10c%04d",pktCount+1);
						String strDaLiBcast11 = String.format("btcnt11c%04d",pktCount+1);
						String strDaLiBcast12 = String.format("btcnt12c%04d",pktCount+1);
						String strDaLiBcast13 = String.format("btcnt13c%04d",pktCount+1);
						String strDaLiBcast14 = String.format("btcnt14c%04d",pktCount+1);
						String strDaLiBcast15 = String.format("btcnt15c%04d",pktCount+1);
						String strDaLiBcast16 = String.format("btcnt16c%04d",pktCount+1);
						String strDaLiBcast17 = String.format("btcnt17c%04d",pktCount+1);
						String strDaLiBcast18 = String.format("btcnt18c%04d",pktCount+1);
						String strDaLiBcast19 = String.format("btcnt19c%04d",pktCount+1);
						String strDaLiBcast20 = String.format("btcnt20c%04d",pktCount+1);
						String strDaLiBcast21 = String.format("btcnt21c%04d",pktCount+1);
						String strDaLiBcast22 = String.format("btcnt22c%04d",pktCount+1);
						String strDaLiBcast23 = String.format("btcnt23c%04d",pktCount+1);
						String strDaLiBcast24 = String.format("btcnt24c%04d",pktCount+1);
						String strDaLiBcast25 = String.format("btcnt25c%04d",pktCount+1);
						String strDaLiBcast26 = String.format("btcnt26c%04d",pktCount+1);
						String strDaLiBcast27 = String.format("btcnt27c%04d",pktCount+1);
						String strDaLiBcast28 = String.format("btcnt28c%04d",pktCount+1);
						String strDaLiBcast29 = String.format("btcnt29c%04d",pktCount+1);
						String strDaLiBcast30 = String.format("btcnt30c%04d",pktCount+1);
						String strDaLiBcast31 = String.format("btcnt31c%04d",pktCount+1);
						String strSlBuild = String.format("qrbul%04d",pktCount+1);
						String strSlVers = String.format("qrver%04d",pktCount+1);
						String strSlType = String.format("qrtyp%04d",pktCount+1);
						String strSlName = String.format("qrnam%04d",pktCount+1);
						String strSlLoc = String.format("qrloc%04d",pktCount+1);
						String strIrScanAll = String.format("qrirscan%04d",pktCount+1);
						String strIrCodeSeq = String.format("qrirasgn%04d",pktCount+1);
						String strIrAsgnSeq = String.format("\"qrirseq%04d\"",pktCount+1);
						String strIrBtnNm = String.format("\"qrirbtn%04d\"",pktCount+1);
						String strSenLog = String.format("\"qrsenocc0%04d\"",pktCount+1);
						String strSenLin = String.format("\"qrsenocc1%04d\"",pktCount+1);
						String strSenSwt = String.format("qrsenswt%04d",pktCount+1);
						String strBtnCnt = String.format("\"qrirbut%04d\"",pktCount+1);
						String strBtnName = String.format("qrirbnam%04d",pktCount+1);
						String strInstace = String.format("\"qrinst%04d\"",pktCount+1);
						String strDetInstace = String.format("qrdinst%04d",pktCount+1);
						String strPCNKt = String.format("pcnkt%04d", pktCount+1);
						String strPCRKt = String.format("pcrkt%04d", pktCount+1);
						String strMdt8Typ = String.format("qrmdt8%04d",pktCount+1);
						String strMdt6Typ = String.format("qrmdt6%04d",pktCount+1);
						String strMdt0Typ = String.format("\"qrmdt0%04d\"",pktCount+1);

						// These defaults are the texts used when the reply byte is 0. The check
						// further down switches them to their "on" forms for any non-zero byte.
						String strCVal = "closed",strSVal = "off",strDVal = "denied",strOVal = "vacant",strHVal = "logarithmic",
								strDIdtVal = "off",strSLPKtval = String.valueOf(daliphyPkt.getData()),strQCTVal = "",strctcltVal = "",strminclrtVal = "",strmaxclrtVal = "",
								strDmodeVal = "",strDudpVal = "",strSlNtVal = "",strSIrtVal = "",strRIrtVal = "",strsceneclrtval = "",strACModeT = "",strACFanT = "",
								strLIrtVal = "",strGIrtVal = "",strBPSVal = "",strslbuild="",strslver="",strsltyp="",strslnm="",strslloc="",strslirsan="",strslirass="",strslirseqnc="",
								strslirbtn="",strslsencc="",strslsenswt="",strslirbut="",strslirbnam="",strslinst="",strsldinst="",pcrKtval = "",strMdt0Val="";

						String strFVal,strQVal,strXVal,strIVal,pcnKtval,strDispVal,strDimVal,strofflineval,strdevTypeVal,strMmodeVal,strDispLedVal;
						if(daliphyPkt.hasReply()){
							strFVal = "yes";
							if(daliphyPkt.getData() == 0xFF){strQVal = strXVal = strIVal = "disable";
							// A reply of 0xFF means disabled. Any other byte is scaled to a
							// percentage of 254, and also looked up in DimmingArray.levels using
							// the raw byte as the index.
							pcnKtval = "done";} else{strQVal = ((int)Math.round(daliphyPkt.getData()*100*1.0/254))+"%";
							strXVal = DimmingArray.levels[(daliphyPkt.getData())]+"%";strIVal = String.valueOf(daliphyPkt.getData());pcnKtval = "old mismatched";}

							// Only 0xAA and 0x55 set this value. For any other byte it stays
							// empty.
							if(daliphyPkt.getData() == 0xAA) {
								pcrKtval = "done";
							} else if(daliphyPkt.getData() == 0x55) {
								pcrKtval = "not done";
							}
							// The address shifted right by one is reported for "Aktno". The high
							// nibble of the byte is one field and the low nibble another. For
							// example, 0x35 gives 3 and 5.
							strDispVal = daliphyPkt.getData()+"%";strDimVal =String.valueOf(daliphyPkt.getData()) ;strofflineval = (daliphyPkt.getAddress()>>1)+"";strdevTypeVal = ((daliphyPkt.getData()>>4) & 0x0F)+"";strMmodeVal = (daliphyPkt.getData()&0x0F) +""; strDispLedVal ="present"; 

							if(daliphyPkt.getData() > 0) {strCVal = "opened";strSVal = "on";strDVal = "granted";strOVal = "occupied";strHVal = "linear";
							// 0xFF is reset to "disable" here because the non-zero branch above
							// would otherwise leave it unchanged.
							strDIdtVal = "on";if(daliphyPkt.getData() == 0xFF) {strQVal = "disable";}}

							if(strResJsonObj.contains(strQCTNo)){strQCTVal = buildTypeList(daliphyPkt.getData());}

							// The marker is removed as soon as its byte is stored. Later packets
							// look for it by number only.
							if(strResJsonObj.contains(strcltmsb)) {
								cltMsb = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strcltmsb, "");
							}
							if(strResJsonObj.contains(strctclt)) {
								int crt = daliphyPkt.getData();
								if(cltMsb != -1) {
									// The MSB packet comes first. For example, MSB 0x01 and this
									// byte 0x2C give 300 before conversion. Without a stored MSB
									// the value is "ANR".
									crt = (cltMsb << 8) | crt;
									strctcltVal = rateToDelay(crt) + "";
								} else {
									strctcltVal = "ANR";
								}
								cltMsb = -1;
							}
							if(strResJsonObj.contains(strcltminmsb)) {
								cltMinMsb = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strcltminmsb, "");
							}
							if(strResJsonObj.contains(strminclrt)) {
								int crt = daliphyPkt.getData();
								if(cltMinMsb != -1) {
									crt = (cltMinMsb << 8) | crt;
									strminclrtVal = rateToDelay(crt) + "";
								} else {
									strminclrtVal = "ANR";
								}
								cltMinMsb = -1;
							}
							if(strResJsonObj.contains(strcltmaxmsb)) {
								cltMaxMsb = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strcltmaxmsb, "");
							}
							if(strResJsonObj.contains(strmaxclrt)) {
								int crt = daliphyPkt.getData();
								if(cltMaxMsb != -1) {
									crt = (cltMaxMsb << 8) | crt;
									strmaxclrtVal = rateToDelay(crt) + "";
								} else {
									strmaxclrtVal = "ANR";
								}
								cltMaxMsb = -1;
							}
							if(strResJsonObj.contains(strDKtMode)) {
								int tmpBData = daliphyPkt.getData();
								// Only the low three bits count, and bit 0 wins over bit 1. So
								// 0x03 reads as Wired.
								tmpBData = tmpBData & 0x07;
								if((tmpBData & 0x01) == 0x01) {
									strDmodeVal = "Wired";
								} else if((tmpBData & 0x02) == 0x02) {
									strDmodeVal = "WiFi";
								} else {
									strDmodeVal = "Auto";
								}
							}
							if(strResJsonObj.contains(strDKtUDP)) {
								int tmpBData = daliphyPkt.getData();
								if((tmpBData & 0x08) == 0x08) {
									strDudpVal = "enable";
								} else {
									strDudpVal = "disable";
								}
							}
							if(strResJsonObj.contains(strDIdt)) {
								qrdeviceType = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDIdt, "");
							}

							if(strResJsonObj.contains(strFIrt)) {
								int qrdaLiBroken = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strFIrt, "");
								// The model name needs the device type byte from an earlier
								// packet. -1 means that byte was never received.
								strSlNtVal = deviceModelName(qrdeviceType,qrdaLiBroken);
							}

							if(strResJsonObj.contains(strRIrt)) {
								// The low 6 bits select the switch type and the top 2 bits the
								// state. For example, 0x85 gives type 5 and state 2.
								strSIrtVal = ConstantsCurtain.switchTypes[daliphyPkt.getData()&0x3F];
								strRIrtVal = ConstantsCurtain.states[(daliphyPkt.getData()>>6)&0x03];
							}

							if(strResJsonObj.contains(strcltscenemsb)) {
								cltSceneMsb = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strcltscenemsb, "");
							}
							if(strResJsonObj.contains(strsceneclrt)) {
								int crt = daliphyPkt.getData();
								if(cltSceneMsb != -1) {
									crt = (cltSceneMsb << 8) | crt;
									// The combined value 0xFFFF means disabled and is not
									// converted.
									if(crt == 0xFFFF) {
										strsceneclrtval = "disable";
									} else {
										strsceneclrtval = rateToDelay(crt) + "";
									}
								} else {
									strsceneclrtval = "ANR";
								}
								cltSceneMsb = -1;
							}

							if(strResJsonObj.contains(strACMode)) {
								int tmpDaData = daliphyPkt.getData();
								// These limits keep the byte inside the bounds of the mode and fan
								// tables. Anything larger reads "UNKNOWN".
								if(tmpDaData < 10) {
									strACModeT = ConstantsAc.modes[daliphyPkt.getData()];
								} else {
									strACModeT = "UNKNOWN";
								}
							}

							if(strResJsonObj.contains(strACFan)) {
								int tmpDaData = daliphyPkt.getData();
								if(tmpDaData < 7) {
									strACFanT = ConstantsAc.fanSpeeds[daliphyPkt.getData()];
								} else {
									strACFanT = "UNKNOWN";
								}
							}

							if(strResJsonObj.contains(strLSBLux)) {
								// Unlike the rate pairs, lux and group membership arrive low byte
								// first. For example, 0x2C followed by 0x01 gives 300.
								luxval = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strLSBLux, "");
							}

							if(strResJsonObj.contains(strLIrt)) {
								int lxVal = 0;
								if(luxval != -1) {
									lxVal = (daliphyPkt.getData() << 8) | luxval;
									strLIrtVal = lxVal + "";
								} else {
									strLIrtVal = "ANR";
								}
								luxval = -1;
							}

							if(strResJsonObj.contains(strLSB)) {
								grpMem = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strLSB, "");
							}

							if(strResJsonObj.contains(strGIrt)) {
								int tempGrp = 0xFF;
								if(grpMem != -1) {
									tempGrp = (daliphyPkt.getData() << 8) | grpMem;
									strGIrtVal = buildMemberList(tempGrp);
								} else {
									strGIrtVal = "ANR";
								}
								grpMem = -1;
							}

							if(strResJsonObj.contains(strBPS)) {
								int tmpBData = daliphyPkt.getData();
								if((tmpBData & 0x10) == 0x10) {
									strBPSVal = "enable";
								} else {
									strBPSVal = "disable";
								}
							}

							
							if(strResJsonObj.contains(strDaLiBcast0)) {
								// For the first buffer slot, 0xFF is stored as 0. All the other
								// slots keep the raw byte.
								if(daliphyPkt.getData() == 0xFF) {
									btnnCnt[0] = 0;
								} else {
									btnnCnt[0] = daliphyPkt.getData();
								}
								strResJsonObj = strResJsonObj.replace(strDaLiBcast0, "");
							}

							if(strResJsonObj.contains(strDaLiBcast1)) {
								btnnCnt[1] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast1, "");
							}

							if(strResJsonObj.contains(strDaLiBcast2)) {
								btnnCnt[2] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast2, "");
							}

							if(strResJsonObj.contains(strDaLiBcast3)) {
								btnnCnt[3] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast3, "");
							}

							if(strResJsonObj.contains(strDaLiBcast4)) {
								btnnCnt[4] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast4, "");
							}

							if(strResJsonObj.contains(strDaLiBcast5)) {
								btnnCnt[5] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast5, "");
							}

							if(strResJsonObj.contains(strDaLiBcast6)) {
								btnnCnt[6] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast6, "");
							}

							if(strResJsonObj.contains(strDaLiBcast7)) {
								btnnCnt[7] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast7, "");
							}

							if(strResJsonObj.contains(strDaLiBcast8)) {
								btnnCnt[8] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast8, "");
							}

							if(strResJsonObj.contains(strDaLiBcast9)) {
								btnnCnt[9] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast9, "");
							}

							if(strResJsonObj.contains(strDaLiBcast10)) {
								btnnCnt[10] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast10, "");
							}

							if(strResJsonObj.contains(strDaLiBcast11)) {
								btnnCnt[11] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast11, "");
							}

							if(strResJsonObj.contains(strDaLiBcast12)) {
								btnnCnt[12] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast12, "");
							}

							if(strResJsonObj.contains(strDaLiBcast13)) {
								btnnCnt[13] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast13, "");
							}

							if(strResJsonObj.contains(strDaLiBcast14)) {
								btnnCnt[14] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast14, "");
							}

							if(strResJsonObj.contains(strDaLiBcast15)) {
								btnnCnt[15] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast15, "");
							}

							if(strResJsonObj.contains(strDaLiBcast16)) {
								btnnCnt[16] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast16, "");
							}

							if(strResJsonObj.contains(strDaLiBcast17)) {
								btnnCnt[17] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast17, "");
							}

							if(strResJsonObj.contains(strDaLiBcast18)) {
								btnnCnt[18] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast18, "");
							}

							if(strResJsonObj.contains(strDaLiBcast19)) {
								btnnCnt[19] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast19, "");
							}

							if(strResJsonObj.contains(strDaLiBcast20)) {
								btnnCnt[20] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast20, "");
							}

							if(strResJsonObj.contains(strDaLiBcast21)) {
								btnnCnt[21] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast21, "");
							}

							if(strResJsonObj.contains(strDaLiBcast22)) {
								btnnCnt[22] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast22, "");
							}

							if(strResJsonObj.contains(strDaLiBcast23)) {
								btnnCnt[23] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast23, "");
							}

							if(strResJsonObj.contains(strDaLiBcast24)) {
								btnnCnt[24] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast24, "");
							}

							if(strResJsonObj.contains(strDaLiBcast25)) {
								btnnCnt[25] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast25, "");
							}

							if(strResJsonObj.contains(strDaLiBcast26)) {
								btnnCnt[26] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast26, "");
							}

							if(strResJsonObj.contains(strDaLiBcast27)) {
								btnnCnt[27] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast27, "");
							}

							if(strResJsonObj.contains(strDaLiBcast28)) {
								btnnCnt[28] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast28, "");
							}

							if(strResJsonObj.contains(strDaLiBcast29)) {
								btnnCnt[29] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast29, "");
							}

							if(strResJsonObj.contains(strDaLiBcast30)) {
								btnnCnt[30] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast30, "");
							}

							if(strResJsonObj.contains(strDaLiBcast31)) {
								btnnCnt[31] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast31, "");
							}

							// Each decode reads the buffer collected so far and then clears it. A
							// new sequence therefore starts from zeros.
							if(strResJsonObj.contains(strSlBuild)) {
								strslbuild =decodeVersion(btnnCnt, "build", 26);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlVers)) {
								strslver =decodeVersion(btnnCnt, "version", 6);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlType)) {
								strsltyp =decodeVersion(btnnCnt, "type", 16);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlName)) {
								strslnm =decodeVersion(btnnCnt, "name", 32);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlLoc)) {
								strslloc =decodeVersion(btnnCnt, "location", 32);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrScanAll)) {
								strslirsan =formatIrReply(btnnCnt, "irscanall", 32);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrCodeSeq)) {
								strslirass =formatIrReply(btnnCnt, "irassignedcode", 16);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrAsgnSeq)) {
								strslirseqnc =formatIrReply(btnnCnt, "ircodesequence", 16);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrBtnNm)) {
								strslirbtn =formatIrReply(btnnCnt, "irbuttondetail", 8);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSenLog)) {
								strslsencc =formatReply(btnnCnt, "senoccLog", 8);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSenLin)) {
								strslsencc =formatReply(btnnCnt, "senoccLinear", 8);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSenSwt)) {
								// The text after this placeholder carries "!<count>!" in the
								// template. That count sets how many buffer entries are formatted.
								// The "pktcnt!<count>!" marker is then removed.
								String tmpStr[] = strResJsonObj.split(strSenSwt);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktcnt!%d!", pktCnt), "");
								strslsenswt =formatReply(btnnCnt, "senswitch", pktCnt);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strBtnCnt)) {
								strslirbut =formatIrReply(btnnCnt, "irbutton", 4);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strBtnName)) {
								strslirbnam =formatIrReply(btnnCnt, "irbuttonname", 6);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strInstace)) {
								strslinst =formatReply(btnnCnt, "instances", 1);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strDetInstace)) {
								String tmpStr[] = strResJsonObj.split(strDetInstace);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktct!%d!", pktCnt), "");
								strsldinst =formatReply(btnnCnt, "detail_instance", pktCnt);
								Arrays.fill(btnnCnt, 0);
							}

							// These three bytes share the first buffer slots. The third
							// placeholder builds the result from all three.
							if(strResJsonObj.contains(strMdt8Typ)) {
								btnnCnt[0] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strMdt8Typ, "");
							}

							if(strResJsonObj.contains(strMdt6Typ)) {
								btnnCnt[1] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strMdt6Typ, "");
							}

							if(strResJsonObj.contains(strMdt0Typ)) {
								btnnCnt[2] = daliphyPkt.getData();
								strMdt0Val = buildSlTypes(btnnCnt);
							}

						}else {
							// no answer from the device
							strDimVal = strQVal = strCVal = strSVal = strDVal = strOVal = strDispVal = strofflineval = strDIdtVal = strHVal = 
									strXVal = strFVal = strdevTypeVal = strMmodeVal = strDispLedVal = strIVal = strSLPKtval = "ANR";
							strQCTVal = "\"ANR\"";
							strDmodeVal = strDudpVal = strRIrtVal = strSIrtVal = strACModeT = strACFanT = strBPSVal = pcnKtval = pcrKtval = "ANR";
							// The overall "status:pass" turns to "status:fail" unless this packet
							// carries the Nktno or CTktno placeholder. Those tolerate no reply.
							if(!strResJsonObj.contains(strNKtNo)) {
								strResJsonObj = strResJsonObj.replace("status:pass", "status:fail");
							}
							if(!strResJsonObj.contains(strCTCKtNo)) {
								strResJsonObj = strResJsonObj.replace("status:pass", "status:fail");
							}
							if(strResJsonObj.contains(strcltmsb)) {
								cltMsb = -1;
								strResJsonObj = strResJsonObj.replace(strcltmsb, "");
							}
							if(strResJsonObj.contains(strctclt)) {
								strctcltVal = "ANR";
								cltMsb = -1;
							}
							if(strResJsonObj.contains(strcltminmsb)) {
								cltMinMsb = -1;
								strResJsonObj = strResJsonObj.replace(strcltminmsb, "");
							}
							if(strResJsonObj.contains(strminclrt)) {
								strminclrtVal = "ANR";
								cltMinMsb = -1;
							}
							if(strResJsonObj.contains(strcltmaxmsb)) {
								cltMaxMsb = -1;
								strResJsonObj = strResJsonObj.replace(strcltmaxmsb, "");
							}
							if(strResJsonObj.contains(strmaxclrt)) {
								strmaxclrtVal = "ANR";
								cltMaxMsb = -1;
							}
							if(strResJsonObj.contains(strDIdt)) {
								qrdeviceType = -1;
								strResJsonObj = strResJsonObj.replace(strDIdt, "");
							}
							if(strResJsonObj.contains(strFIrt)) {
								strResJsonObj = strResJsonObj.replace(strFIrt, "");
								strSlNtVal = deviceModelName(qrdeviceType,-1);
							}

							if(strResJsonObj.contains(strcltscenemsb)) {
								cltSceneMsb = -1;
								strResJsonObj = strResJsonObj.replace(strcltscenemsb, "");
							}

							if(strResJsonObj.contains(strLSBLux)) {
								strResJsonObj = strResJsonObj.replace(strLSBLux, "");
								luxval = -1;
							}

							if(strResJsonObj.contains(strLIrt)) {
								strLIrtVal = "ANR";
								luxval = -1;
							}

							if(strResJsonObj.contains(strLSB)) {
								strResJsonObj = strResJsonObj.replace(strLSB, "");
								grpMem = -1;
							}

							if(strResJsonObj.contains(strGIrt)) {
								strGIrtVal = "ANR";
								grpMem = -1;
							}
							if(strResJsonObj.contains(strDaLiBcast0)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast0, "");
								// -1 marks a missing byte in the buffer so that the decoders can
								// tell it apart from a received 0.
								btnnCnt[0] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast1)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast1, "");
								btnnCnt[1] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast2)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast2, "");
								btnnCnt[2] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast3)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast3, "");
								btnnCnt[3] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast4)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast4, "");
								btnnCnt[4] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast5)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast5, "");
								btnnCnt[5] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast6)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast6, "");
								btnnCnt[6] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast7)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast7, "");
								btnnCnt[7] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast8)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast8, "");
								btnnCnt[8] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast9)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast9, "");
								btnnCnt[9] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast10)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast10, "");
								btnnCnt[10] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast11)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast11, "");
								btnnCnt[11] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast12)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast12, "");
								btnnCnt[12] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast13)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast13, "");
								btnnCnt[13] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast14)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast14, "");
								btnnCnt[14] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast15)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast15, "");
								btnnCnt[15] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast16)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast16, "");
								btnnCnt[16] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast17)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast17, "");
								btnnCnt[17] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast18)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast18, "");
								btnnCnt[18] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast19)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast19, "");
								btnnCnt[19] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast20)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast20, "");
								btnnCnt[20] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast21)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast21, "");
								btnnCnt[21] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast22)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast22, "");
								btnnCnt[22] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast23)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast23, "");
								btnnCnt[23] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast24)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast24, "");
								btnnCnt[24] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast25)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast25, "");
								btnnCnt[25] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast26)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast26, "");
								btnnCnt[26] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast27)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast27, "");
								btnnCnt[27] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast28)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast28, "");
								btnnCnt[28] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast29)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast29, "");
								btnnCnt[29] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast30)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast30, "");
								btnnCnt[30] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast31)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast31, "");
								btnnCnt[31] = -1;
							}

							if(strResJsonObj.contains(strSlBuild)) {
								strslbuild =decodeVersion(btnnCnt, "build", 26);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlVers)) {
								strslver =decodeVersion(btnnCnt, "version", 6);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlType)) {
								strsltyp =decodeVersion(btnnCnt, "type", 16);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlName)) {
								strslnm =decodeVersion(btnnCnt, "name", 32);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSlLoc)) {
								strslloc =decodeVersion(btnnCnt, "location", 32);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrScanAll)) {
								strslirsan =formatIrReply(btnnCnt, "irscanall", 32);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrCodeSeq)) {
								strslirass =formatIrReply(btnnCnt, "irassignedcode", 16);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrAsgnSeq)) {
								strslirseqnc =formatIrReply(btnnCnt, "ircodesequence", 16);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strIrBtnNm)) {
								strslirbtn =formatIrReply(btnnCnt, "irbuttondetail", 8);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSenLog)) {
								strslsencc =formatReply(btnnCnt, "senoccLog", 8);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSenLin)) {
								strslsencc =formatReply(btnnCnt, "senoccLinear", 8);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strSenSwt)) {
								String tmpStr[] = strResJsonObj.split(strSenSwt);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktcnt!%d!", pktCnt), "");
								strslsenswt =formatReply(btnnCnt, "senswitch", pktCnt);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strBtnCnt)) {
								strslirbut =formatIrReply(btnnCnt, "irbutton", 4);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strBtnName)) {
								strslirbnam =formatIrReply(btnnCnt, "irbuttonname", 6);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strInstace)) {
								strslinst =formatReply(btnnCnt, "instances", 1);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strDetInstace)) {
								String tmpStr[] = strResJsonObj.split(strDetInstace);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktct!%d!", pktCnt), "");
								strsldinst =formatReply(btnnCnt, "detail_instance", pktCnt);
								Arrays.fill(btnnCnt, 0);
							}

							if(strResJsonObj.contains(strMdt8Typ)) {
								btnnCnt[0] = -1;
								strResJsonObj = strResJsonObj.replace(strMdt8Typ, "");
							}

							if(strResJsonObj.contains(strMdt6Typ)) {
								btnnCnt[1] = -1;
								strResJsonObj = strResJsonObj.replace(strMdt6Typ, "");
							}

							if(strResJsonObj.contains(strMdt0Typ)) {
								btnnCnt[2] = -1;
								strMdt0Val = buildSlTypes(btnnCnt);
							}
						}
						// The values are written only after every marker of this packet has been
						// handled. Markers removed above have already left the template.
						strResJsonObj = strResJsonObj.replace(strPktNo, strDimVal);
						strResJsonObj = strResJsonObj.replace(strQktNo, strQVal);	
						strResJsonObj = strResJsonObj.replace(strCktNo, strCVal);	
						strResJsonObj = strResJsonObj.replace(strSktNo, strSVal);	
						strResJsonObj = strResJsonObj.replace(strDKtNo, strDVal);	
						strResJsonObj = strResJsonObj.replace(strSOKtNo, strOVal);	
						strResJsonObj = strResJsonObj.replace(strSHKtNo, strDispVal);	
						strResJsonObj = strResJsonObj.replace(strAKtNo, strofflineval);	
						strResJsonObj = strResJsonObj.replace(strLKtNo, strHVal);	
						strResJsonObj = strResJsonObj.replace(strXKtNo, strXVal);	
						strResJsonObj = strResJsonObj.replace(strNKtNo, strDIdtVal);	
						strResJsonObj = strResJsonObj.replace(strFKtNo, strFVal);
						strResJsonObj = strResJsonObj.replace(strUNBKtNo, strdevTypeVal);	
						strResJsonObj = strResJsonObj.replace(strLNBKtNo, strMmodeVal);
						strResJsonObj = strResJsonObj.replace(strCTCKtNo, strDispLedVal);
						strResJsonObj = strResJsonObj.replace(strIKtNo, strIVal);	
						strResJsonObj = strResJsonObj.replace(strSLPKtNo, strSLPKtval);
						strResJsonObj = strResJsonObj.replace(strQCTNo, strQCTVal);
						strResJsonObj = strResJsonObj.replace(strctclt, strctcltVal);
						strResJsonObj = strResJsonObj.replace(strminclrt, strminclrtVal);
						strResJsonObj = strResJsonObj.replace(strmaxclrt, strmaxclrtVal);
						strResJsonObj = strResJsonObj.replace(strDKtMode, strDmodeVal);
						strResJsonObj = strResJsonObj.replace(strDKtUDP, strDudpVal);
						strResJsonObj = strResJsonObj.replace(strNIrt, strSlNtVal);
						strResJsonObj = strResJsonObj.replace(strRIrt, strRIrtVal);
						strResJsonObj = strResJsonObj.replace(strSIrt, strSIrtVal);
						strResJsonObj = strResJsonObj.replace(strsceneclrt, strsceneclrtval);
						strResJsonObj = strResJsonObj.replace(strACMode, strACModeT);
						strResJsonObj = strResJsonObj.replace(strACFan, strACFanT);
						strResJsonObj = strResJsonObj.replace(strLIrt, strLIrtVal);
						strResJsonObj = strResJsonObj.replace(strGIrt, strGIrtVal);
						strResJsonObj = strResJsonObj.replace(strBPS, strBPSVal);
						strResJsonObj = strResJsonObj.replace(strSlBuild, strslbuild);
						strResJsonObj = strResJsonObj.replace(strSlVers, strslver);
						strResJsonObj = strResJsonObj.replace(strSlType, strsltyp);
						strResJsonObj = strResJsonObj.replace(strSlName, strslnm);
						strResJsonObj = strResJsonObj.replace(strSlLoc, strslloc);
						strResJsonObj = strResJsonObj.replace(strIrScanAll, strslirsan);
						strResJsonObj = strResJsonObj.replace(strIrCodeSeq, strslirass);
						strResJsonObj = strResJsonObj.replace(strIrAsgnSeq, strslirseqnc);
						strResJsonObj = strResJsonObj.replace(strIrBtnNm, strslirbtn);
						strResJsonObj = strResJsonObj.replace(strSenLog, strslsencc);
						strResJsonObj = strResJsonObj.replace(strSenLin, strslsencc);
						// Both of these placeholders are replaced together with their quotes, so
						// the formatted value is inserted as raw JSON.
						strResJsonObj = strResJsonObj.replace("\"" + strSenSwt + "\"", strslsenswt);
						strResJsonObj = strResJsonObj.replace(strBtnCnt, strslirbut);
						strResJsonObj = strResJsonObj.replace(strBtnName, strslirbnam);
						strResJsonObj = strResJsonObj.replace(strInstace, strslinst);
						strResJsonObj = strResJsonObj.replace("\"" + strDetInstace + "\"", strsldinst);
						strResJsonObj = strResJsonObj.replace(strPCNKt, pcnKtval);
						strResJsonObj = strResJsonObj.replace(strPCRKt, pcrKtval);
						strResJsonObj = strResJsonObj.replace(strMdt0Typ, strMdt0Val);
					}
					pktCount++;
				}
			}

		}catch(JSONException e){
			e.printStackTrace();	
			resJsonObj.put("status", "fail");
			resJsonObj.remove("islands");
			resJsonObj.remove("device");
			return (strResJsonObj = resJsonObj.toString());
		}
		return strResJsonObj;
	}

}

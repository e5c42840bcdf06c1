package com.main;

import com.common.Constants;
import com.common.ConstantsAc;
import com.common.ConstantsCurtain;
import com.common.ConstantsInstance;
import com.common.DimmingArray;
import com.model.NodeRGB;
import com.model.SenOCC;
import com.model.SwitchEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusCom implements Constants {

	private String accessKey = "";
	private String host = "busserver.example";
	private String gatewayAddress = "192.168.10.1";// DLM
											// IP
											// ADDRESS
	private String deviceModel = "";
	private String param2 = "";
	private String param3 = "";
	private String uuid = "";
	private String accessToken = "";
	private NetworkCommunication networkCommunication;
	private boolean cloudMode = false;
	private String commandPath = "/slbus/dlmcmd/";
	private String nodeNameKey = "";
	private String sceneNameKey = "";
	private boolean isrunning = false;
	private String pluginKey = "";
	private String pendingRequest = "";
	private String pendingResponse = "";
	private String pendingDetail = "";

	/**
	 * This returns the cloud host, which is separate from the gateway address returned by getUrl.
	 */
	public String getBaseUrl() {

		return host;
	}

	public void setBaseUrl(String baseUrl) {

		this.host = baseUrl;

	}

	private String readVersion() {
		try {
			// A missing resource makes the reader fail, which is caught, so "0.0.0" is returned
			// instead. An empty file gives null.
			InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("com/resources/version.txt");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
				return br.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0.0.0";
	}

	/**
	 * This function returns the version details of the java library
	 * 
	 * @return: string - provides version details of the java library
	 */
	public String getLibVersion(String param) {
		return "{\"version\":\"" + readVersion() + "\", \"status\":\"pass\"}";
	}

	public String getLibVersion() {
		return "{\"version\":\"" + readVersion() + "\", \"status\":\"pass\"}";
	}

	public String getCmdURL() {

		return commandPath;

	}

	public void setCmdURL(String cmdURL) {

		this.commandPath = cmdURL;

	}

	private boolean isCloudMode() {
		return cloudMode;
	}

	public String getUserAccessToken() {
		return accessToken;
	}

	public void setUserAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * This function creates a onject for NetworkCommunication class
	 * 
	 * @param: nw -
	 *             NetworkCommunication class.
	 */
	public BusCom(NetworkCommunication nw) {
		networkCommunication = nw;
	}

	/**
	 * This function returns the cid of the bus object
	 * 
	 * @return: string - provides cid of the bus object
	 */
	public String getCid() {
		return accessKey;
	}

	/**
	 * This function is used to set the cid of the bus object
	 * 
	 * @param: cid
	 *             - cid which need to be assigned to the bus object
	 */
	public void setCid(String cid) {
		this.accessKey = cid;
	}

	/**
	 * This function returns the url of the bus object
	 * 
	 * @return: string - provides URL of the bus object
	 */
	public String getUrl() {
		return gatewayAddress;
	}

	/**
	 * This function is used to set the URL of the bus object
	 * 
	 * @param: url
	 *             - URL which need to be assigned to the bus object
	 */
	public void setUrl(String url) {
		this.gatewayAddress = url;
	}

	/**
	 * This function is used to set the sparam1 for the bus object
	 * 
	 * @param: sparam1
	 *             - sparam1 which need to be assigned to the bus object
	 */
	public void setParam1(String sparam1) {
		this.deviceModel = sparam1;
	}

	// Converts a "NN%" string to a value on the 0..254 scale; "" when invalid
	private static String percentTo254(String text) {
		String sval = "";
		try {
			if (text.length() > 0 && text.contains("%")) {
				String[] vArr = text.split("\\%");
				int val = Integer.parseInt(vArr[0]);
				if (val < 0 || val > 100) {
					sval = "";
					return sval;
				}
				sval = String.valueOf(Math.round(val * 254 / 100.0));
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	// Looks up the dimming value for a "NN%" string; "" when invalid
	private static String percentToDimmingValue(String text) {
		String sval = "";
		try {
			if (text.length() > 0 && text.contains("%")) {
				String[] vArr = text.split("\\%");
				int val = Integer.parseInt(vArr[0]);
				if (val < 0 || val > 100) {
					sval = "";
					return sval;
				}
				// val is 0..100 here, so DimmingArray.dimmingLevels is indexed with those 101
				// positions only.
				sval = DimmingArray.dimmingLevels[val] + "";
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	private static String validateRange(String value, int min, int max) {
		String sval = "";
		try {
			if (value.length() > 0) {

				int val = Integer.parseInt(value);
				if (val < min || val > max) {
					sval = "";
					return sval;
				}
				sval = value;
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	private static String validateFourDigits(String text, int min, int max) {
		String sval = "";
		try {

			// Exactly four characters are required, and the original text is returned, so leading
			// zeros survive: "0042" comes back as "0042". "-123" also has four characters but
			// parses to -123 and is rejected.
			if (text.length() == 4) {

				int val = Integer.parseInt(text);
				if (val < 0 || val > 9999) {
					sval = "";
					return sval;
				}
				sval = text;
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	// Packs the decimal digits into 4-bit nibbles, lowest digit taken first
	private static int toBcd(String sval) {

		int packedbcd = 0;
		int intval = Integer.parseInt(sval);
		int shift = 0;

		// The lowest digit goes to the lowest nibble, so 12 gives 0x12 and 1234 gives 0x1234. An
		// input of 0 returns 0.
		while (intval != 0) {

			packedbcd = packedbcd + ((intval % 10) << shift);
			shift += 4;
			intval = intval / 10;
		}
		return (packedbcd);
	}

	// Returns min - 1 when the value is out of range
	private static int checkRange(int intval, int min, int max) {

		// Callers must test for the min - 1 sentinel, because an out-of-range value is never
		// returned as is.
		if (intval < min || intval > max) {
			return (min - 1);
		} else {
			return intval;
		}
	}

	// Maps 6-bit indices to '0'-'9', 'A'-'Z', 'a'-'z', '-' and ' '
	private static String encodeIndices(int[] indices) {
		int i = 0, val;
		StringBuilder str = new StringBuilder();
		// Exactly the first eight indices are encoded, so the array must hold at least eight
		// entries. Values above 63 add no character, which shortens the result.
		for (i = 0; i < 8; i++) {
			val = indices[i];
			if (val < 10) {
				str.append((char) ('0' + val));
			} else if (val < 36) {
				str.append((char) ('A' + val - 10));
			} else if (val < 62) {
				str.append((char) ('a' + val - 36));
			} else if (val == 62) {
				str.append('-');
			} else if (val == 63) {
				str.append(' ');
			}
		}
		return str.toString();
	}

	private static int[] decodeIndices(String str) {
		char ch;

		int i = 0;
		int[] indices = new int[str.length()];
		for (i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			// The checks run from the highest range down, so each test only needs a lower bound.
			// Characters matching no branch leave the index at 0, the same as '0'.
			if (ch > '`') {
				indices[i] = 36 + (ch - 'a');
			} else if (ch > '@') {
				indices[i] = 10 + (ch - 'A');
			} else if (ch > '/') {
				indices[i] = (ch - '0');
			} else if (ch == '-') {
				indices[i] = 62;
			} else if (ch == ' ') {
				indices[i] = 63;
			}
		}
		return indices;
	}


    /**
     * Turns one JSON request into a device command. Account commands such as login and OTP are
     * routed out before anything else. Any other request is parsed into a cmd payload and a list
     * of bus packets. The request object itself is edited in place and becomes the reply: queried
     * fields are swapped for marker strings, and failures set status and msg. Status starts as
     * "pass". Every later failure overwrites status and msg, so the last failure seen is the one
     * reported.
     */
    private String dispatchCommand(String json) {
        String url;
        DaliphyPkt pkt = new DaliphyPkt();
        List<DaliphyPkt> packets = new ArrayList<DaliphyPkt>();
        JSONObject cmd = null;
        JSONObject reqObj = new JSONObject(json);
        // These checks run in this order and the first key found wins, so a request carrying both
        // login and signUp is handled as login only.
        if (reqObj.has("login")) {
            return login(reqObj.toString());
        }
        if (reqObj.has("grantAccess")) {
            return grantAccess(reqObj.toString());
        }
        if (reqObj.has("getAccessToken")) {
            return fetchAccessToken(reqObj.toString());
        }
        if (reqObj.has("signUp")) {
            return signUp(reqObj.toString());
        }
        if (reqObj.has("checkUuid")) {
            return checkUuid(reqObj.toString());
        }
        if (reqObj.has("authSI")) {
            return authSI(reqObj.toString());
        }
        if (reqObj.has("manageUuid")) {
            return manageUuid(reqObj.toString());
        }
        if (reqObj.has("requestOtp")) {
            return requestOtp(reqObj.toString());
        }
        if (reqObj.has("registerWithOtp")) {
            return registerWithOtp(reqObj.toString());
        }
        if (reqObj.has("getLibVersion")) {
            // The version is spliced into the reply unquoted, so it must already be valid JSON
            // text, such as a number or a quoted string.
            String libVersion = getLibVersion();
            return "{\"getLibVersion\":" + libVersion + "}";
        }
        JSONObject payload = new JSONObject();
        JSONObject dInfo = new JSONObject();
        JSONObject mfgInfo = new JSONObject();
        JSONObject tInfo = new JSONObject();
        JSONObject groupName = new JSONObject();
        JSONObject external = new JSONObject();

        // The request object itself carries the status and message of the reply
        if (accessKey.length() == 32 || accessToken.length() >= 64) {
            // In cloud mode the request goes through the cloud host with a fixed "cmd" key. Otherwise
            // the local gateway is used, and the payload is keyed by the access key itself.
            if (isCloudMode()) {
                url = "https://oath2." + host + commandPath;
                cmd = new JSONObject();
                cmd.put("cmd", payload);
            } else {
                url = gatewayAddress + commandPath;
                cmd = new JSONObject();
                cmd.put(accessKey, payload);
            }
        } else if (accessKey.length() == 15) {
            url = gatewayAddress + "/slbus/nimcmd/";
            cmd = new JSONObject();
            cmd.put(accessKey, payload);
        } else if ("slbus".equals(deviceModel)) {
            url = gatewayAddress + "/slbus/cmd/";
            cmd = new JSONObject();
            cmd.put("cmd", payload);
        } else {
            // The reply is sent back without contacting any device, and no packets are built.
            reqObj.put("status", "fail");
            reqObj.put("msg", "Invalid Access Key");
            return reqObj.toString();
        }
        // The caller's uuid is copied to the top level of the outgoing command, not into the
        // payload.
        if (reqObj.has("uuid")) {
            cmd.put("uuid", reqObj.getString("uuid"));
        }
        // This is set before any parsing, so a request with no recognised keys still reports pass.
        reqObj.put("status", "pass");
        try {
            if (reqObj.has("device")) {
                JSONObject device = reqObj.getJSONObject("device");
                if (device.has("uuid")) {
                    // dInfo is one shared object, so putting it again under "dinfo" for each field
                    // only re-links the same map. All dinfo fields end up in one entry.
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("uuid"))) {
                        dInfo.put("uuid", "?");
                        // The reply carries a marker in place of the query. Each such marker names
                        // which answer belongs in that slot.
                        device.put("uuid", "GETdeviceuuid");
                    } else {
                        device.put("uuid", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "uuid is read only parameter");
                    }
                }
                if (device.has("name")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("name"))) {
                        dInfo.put("dname", "?");
                        device.put("name", "GETdevicename");
                    } else {
                        // An empty name is rejected; only a non-empty string is forwarded as
                        // dname.
                        if (device.getString("name").length() > 0) {
                            dInfo.put("dname", device.getString("name"));
                        } else {
                            device.put("name", "NULL value");
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "dname has NULL value");
                        }
                    }
                }
                if (device.has("type")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("type"))) {
                        dInfo.put("dtype", "?");
                        device.put("type", "GETdevicetype");
                    } else {
                        device.put("type", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "type is read only parameter");
                    }
                }
                if (device.has("max_islands")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("max_islands"))) {
                        // max_islands is answered locally with 1 and is never sent to the device.
                        device.put("max_islands", 1);
                    } else {
                        device.put("max_islands", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "max_islands is read only parameter");
                    }
                }

                if (device.has("fw_version")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("fw_version"))) {
                        dInfo.put("fwver", "?");
                        device.put("fw_version", "GETfwver");
                    } else {
                        device.put("fw_version", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "fw_version is read only parameter");
                    }
                }
                if (device.has("site")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("site"))) {
                        dInfo.put("sname", "?");
                        device.put("site", "GETsitename");
                    } else {
                        if (device.getString("site").length() > 0) {
                            dInfo.put("sname", device.getString("site"));
                        } else {
                            device.put("site", "NULL value");
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "site has NULL value");
                        }
                    }
                }
                if (device.has("geotag")) {
                    String longi = "", latti = "";
                    int gps;
                    payload.put("dinfo", dInfo);
                    // Longitude and latitude must both be queries or both be values. Mixing them,
                    // or leaving one out, gives gps = -1 and nothing is put in geotag.
                    JSONObject geotag = device.getJSONObject("geotag");

                    // gps: 1 = query, 2 = set value, -1 = error
                    if (geotag.has("longitude")) {
                        if ("?".equals(geotag.getString("longitude"))) {
                            gps = 1;
                            geotag.put("longitude", "GETlongitude");
                        } else {
                            if (geotag.getString("longitude").length() > 0) {
                                gps = 2;
                                longi = geotag.getString("longitude");

                            } else {
                                gps = -1;
                                geotag.put("longitude", "NULL value");
                                reqObj.put("status", "fail");
                                reqObj.put("msg", "longitude has NULL value");
                            }
                        }
                    } else {
                        gps = -1;
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "Missing Key");
                    }
                    // The key is spelled "lattitude" in both request and reply, so callers must
                    // use that spelling.
                    if (geotag.has("lattitude")) {
                        if ("?".equals(geotag.getString("lattitude"))) {
                            if (gps == 1) {
                                geotag.put("lattitude", "GETlattitude");
                            } else {
                                gps = -1;
                                reqObj.put("status", "fail");
                                reqObj.put("msg", "Mix Key Value");
                            }
                        } else {
                            if (geotag.getString("lattitude").length() > 0) {
                                if (gps == 2) {
                                    latti = geotag.getString("lattitude");
                                } else {
                                    gps = -1;
                                    reqObj.put("status", "fail");
                                    reqObj.put("msg", "Mix Key Value");
                                }
                            } else {
                                gps = -1;
                                geotag.put("lattitude", "NULL value");
                                reqObj.put("status", "fail");
                                reqObj.put("msg", "lattitude has NULL value");
                            }

                        }
                    } else {
                        gps = -1;
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "Missing Key");
                    }
                    if (gps == 1) {
                        dInfo.put("geotag", "?");
                    } else if (gps == 2) {
                        // Values are joined longitude first. For example, longitude "77.5" and
                        // latitude "12.9" give "77.5:12.9".
                        dInfo.put("geotag", longi + ":" + latti);
                    }

                }
                if (device.has("ipv4_address")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("ipv4_address"))) {
                        // The IP address is read straight from the gateway's /sys endpoint, so
                        // this works only in local mode. Through the cloud it fails.
                        if (!isCloudMode()) {
                            // This is a blocking call made during parsing. If any of the nested
                            // keys is missing, the getJSONObject chain throws and the outer catch
                            // stops all further parsing.
                            String ipr = networkCommunication.sendRequestToServer(gatewayAddress + "/sys");
                            JSONObject jobj = new JSONObject(ipr);
                            JSONObject scon = jobj.getJSONObject("connection");
                            JSONObject station = scon.getJSONObject("station");
                            JSONObject ipinfo = station.getJSONObject("ip");
                            JSONObject ipv4 = ipinfo.getJSONObject("ipv4");
                            device.put("ipv4_address", ipv4.getString("ipaddr"));
                        } else {
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "This command is not supported through cloud");
                        }
                    } else {
                        device.put("ipv4_address", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "ipv4_address is read only parameter");
                    }
                }
                if (device.has("mac_id")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("mac_id"))) {
                        if (!isCloudMode()) {
                            // The MAC address comes from the same /sys document as the IP address,
                            // under connection.station.mac_addr.
                            String ipr = networkCommunication.sendRequestToServer(gatewayAddress + "/sys");
                            JSONObject jobj = new JSONObject(ipr);
                            JSONObject scon = jobj.getJSONObject("connection");
                            JSONObject station = scon.getJSONObject("station");
                            device.put("mac_id", station.getString("mac_addr"));
                        } else {
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "This command is not supported through cloud");
                        }
                    } else {
                        device.put("mac_id", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "mac_id is read only parameter");
                    }
                }

                if (device.has("fw_build_date")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("fw_build_date"))) {
                        dInfo.put("bdt", "?");
                        device.put("fw_build_date", "GETfwbuilddate");
                    } else {
                        device.put("fw_build_date", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "fw_build_date is read only parameter");
                    }
                }
                if (device.has("ean_no")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(device.getString("ean_no"))) {
                        dInfo.put("ean", "?");
                        device.put("ean_no", "GETeanno");
                    } else {
                        device.put("ean_no", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "ean_no is read only parameter");
                    }
                }
                if (device.has("identify")) {
                    // Identify puts the same dInfo object under "pverify". If other dinfo fields
                    // are also present, both keys point at one map holding all of them.
                    payload.put("pverify", dInfo);
                    // The literal "xxx" is the only accepted trigger; any other value is reported
                    // as wrong.
                    if ("xxx".equals(device.getString("identify"))) {
                        dInfo.put("device", "check");
                        device.put("identify", "GETidentify");
                    } else {
                        device.put("identify", "Wrong Value");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "identify has Wrong value");
                    }
                }
                if (device.has("license")) {
                    // Licence, manufacturing date and serial number share one mfgInfo object under
                    // "mfginfo".
                    payload.put("mfginfo", mfgInfo);
                    if ("?".equals(device.getString("license"))) {
                        mfgInfo.put("licno", "?");
                        device.put("license", "GETlicense");
                    } else {
                        device.put("license", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "license is read only parameter");
                    }
                }
                if (device.has("mfg_date")) {
                    payload.put("mfginfo", mfgInfo);
                    if ("?".equals(device.getString("mfg_date"))) {
                        mfgInfo.put("mfgdt", "?");
                        device.put("mfg_date", "GETmfgdate");
                    } else {
                        device.put("mfg_date", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "mfg_date is read only parameter");
                    }
                }
                if (device.has("serial_no")) {
                    payload.put("mfginfo", mfgInfo);
                    if ("?".equals(device.getString("serial_no"))) {
                        mfgInfo.put("psrno", "?");
                        device.put("serial_no", "GETserialno");
                    } else {
                        device.put("serial_no", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "serial_no is read only parameter");
                    }
                }
                if (device.has("reboot")) {
                    payload.put("dinfo", dInfo);
                    if ("yes".equals(device.getString("reboot"))) {
                        dInfo.put("power", "reboot");
                        device.put("reboot", "GETreboot");

                    } else {
                        device.put("reboot", "Wrong Value");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "reboot has Wrong value");
                    }

                }
                if (device.has("auto_addr")) {
                    payload.put("dinfo", dInfo);
                    // Each accepted auto_addr value maps to a device word: Nodes to Nstart,
                    // Controllers to Cstart, Stop to stop, and ? to ?. All of them leave the same
                    // GETautoaddr marker.
                    if ("Nodes".equals(device.getString("auto_addr"))) {
                        dInfo.put("autoadr", "Nstart");
                        device.put("auto_addr", "GETautoaddr");

                    } else if ("Controllers".equals(device.getString("auto_addr"))) {
                        dInfo.put("autoadr", "Cstart");
                        device.put("auto_addr", "GETautoaddr");
                    } else if ("Stop".equals(device.getString("auto_addr"))) {
                        dInfo.put("autoadr", "stop");
                        device.put("auto_addr", "GETautoaddr");
                    } else if ("?".equals(device.getString("auto_addr"))) {
                        dInfo.put("autoadr", "?");
                        device.put("auto_addr", "GETautoaddr");

                    } else {
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "auto_addr has Wrong value");
                    }

                }
                if (device.has("external")) {
                    // external needs a sibling "interface" string. getString throws if it is
                    // missing, which ends parsing through the outer catch. The interface value is
                    // moved out of the device object into the external payload.
                    String interfaceName = device.getString("interface");
                    device.remove("interface");
                    JSONObject fwd = device.getJSONObject("external");
                    external.put("fwd", fwd);
                    external.put("interface", interfaceName);
                    payload.put("external", external);
                    device.put("external", "GETexternal");
                }
                if (device.has("scheduler")) {
                    payload.put("tinfo", tInfo);

                    if ("?".equals(device.getString("scheduler"))) {
                        tInfo.put("tevents", "?");
                        device.put("scheduler", "GETAllscheduler");
                    } else {
                        device.put("scheduler", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "Here scheduler is read only parameter");
                    }
                }
            }
            if (reqObj.has("islands")) {
                JSONArray islands = reqObj.getJSONArray("islands");
                for (int i = 0; i < islands.length(); ++i) {
                    // bus_id defaults to 0 when absent. Only bus 0 is processed; any other id
                    // marks the island as wrong.
                    int busId = 0;
                    JSONObject island = islands.getJSONObject(i);
                    if (island.has("bus_id")) {
                        busId = island.getInt("bus_id");
                    }

                    if (busId == 0) {
                        if (island.has("groups")) {
                            JSONArray groups = island.getJSONArray("groups");
                            for (int j = 0; j < groups.length(); j++) {
                                JSONObject group = groups.getJSONObject(j);
                                if (group.has("nodes")) {
                                    JSONArray nodes = group.getJSONArray("nodes");
                                    for (int k = 0; k < nodes.length(); k++) {
                                        JSONObject node = nodes.getJSONObject(k);
                                        int address = node.getInt("address");
                                        // A negative result from checkRange means the value lies
                                        // outside 0..63. Short addresses are limited to that
                                        // range.
                                        int n = checkRange(address, 0, 63);
                                        if (n >= 0) {
                                            if (!(node.isNull("type"))) {
                                                if ("?".equals(node.getString("type"))) {
                                                    // The address byte is (address << 1) + 1. For
                                                    // example, node 5 gives 11. The marker number is the
                                                    // 1-based position of the packet just added, so it
                                                    // must be formed right after the add and before any
                                                    // other packet is queued. For example, a third
                                                    // packet gives "Pktno0003".
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 153, 128, 120));
                                                    node.put("type", "Pktno" + String.format("%04d", packets.size()));
                                                } else {
                                                    node.put("type", "ReadOnly");
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "type is read only parameter");
                                                }
                                            }
                                            if (!(node.isNull("node_type"))) {
                                                if ("?".equals(node.getString("node_type"))) {
                                                    // Two query packets are queued here. str takes the
                                                    // position of the first, pktStr the position of the
                                                    // second, and the qrnt part repeats the second.
                                                    // Starting from an empty list, the marker is
                                                    // "qrnt0002qrfr0002qrdt0001".
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 153, 128, 120));
                                                    String str = "qrdt" + String.format("%04d", packets.size());
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 165, 128, 120));
                                                    String pktStr = "qrfr" + String.format("%04d", packets.size());
                                                    node.put("node_type", "qrnt" + String.format("%04d", packets.size()) + pktStr + str);
                                                } else {
                                                    node.put("node_type", "ReadOnly");
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "type is read only parameter");
                                                }
                                            }
                                            if (!(node.isNull("multi_node_type"))) {
                                                if ("?".equals(node.getString("multi_node_type"))) {
                                                    // Each pair first queues a packet with byte1 193 and
                                                    // a selector value of 8, 6 or 0, and then the query
                                                    // itself. Each marker records the position of the
                                                    // query, not of the selector packet. Starting empty,
                                                    // the marker is "qrmdt80002qrmdt60004qrmdt00006".
                                                    packets.add(DaliphyPkt.create(busId, 193, 8, 0, 120));
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 255, 128, 120));
                                                    String str = "qrmdt8" + String.format("%04d", packets.size());
                                                    packets.add(DaliphyPkt.create(busId, 193, 6, 0, 120));
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 255, 128, 120));
                                                    String pktStr = "qrmdt6" + String.format("%04d", packets.size());

                                                    packets.add(DaliphyPkt.create(busId, 193, 0, 0, 120));
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 255, 128, 120));
                                                    pktStr += "qrmdt0" + String.format("%04d", packets.size());
                                                    node.put("multi_node_type", str + pktStr);
                                                } else {
                                                    node.put("multi_node_type", "ReadOnly");
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "type is read only parameter");
                                                }
                                            }
                                            if (!(node.isNull("fade"))) {
                                                if ("?".equals(node.getString("fade"))) {
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 165, 128, 120));
                                                    node.put("fade", "Pktno" + String.format("%04d", packets.size()));
                                                } else {
                                                    node.put("fade", "ReadOnly");
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "fade is read only parameter");
                                                }
                                            }
                                            if (!(node.isNull("color_type"))) {
                                                if ("?".equals(node.getString("color_type"))) {
                                                    // The selector packet must come before the query so
                                                    // that the query is read in the context the selector
                                                    // sets. The marker points at the query, which is the
                                                    // second of the two.
                                                    packets.add(DaliphyPkt.create(busId, 193, 8, 0, 120));
                                                    packets.add(DaliphyPkt.create(busId, ((address << 1) + 1), 249, 128, 120));
                                                    node.put("color_type", "Qctno" + String.format("%04d", packets.size()));
                                                } else {
                                                    node.put("color_type", "ReadOnly");
                                                    reqObj.put("status", "fail");
                                                    // This branch writes its text under "reason" rather
                                                    // than "msg", so the reply may carry both keys.
                                                    reqObj.put("reason", "Color type is read only parameter");
                                                }
                                            }
                                            // arc_level is a direct value from 0 to 254. The
                                            // address byte is the plain shifted address with no
                                            // low bit, so node 5 gives 10. validateRange returning
                                            // "" is taken as out of range; otherwise its result is
                                            // parsed as the level.
                                            if (!(node.isNull("arc_level"))) {
                                                String stringVal = node.getString("arc_level");
                                                if ("" == validateRange(stringVal, 0, 254)) {
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("reason", "Invalid arc_level value");
                                                } else {
                                                    packets.add(DaliphyPkt.create(busId, address << 1, Integer.parseInt(validateRange(stringVal, 0, 254)), 0, 120));
                                                }
                                            }
                                            if (node.has("SL-SW")) {
                                                JSONObject settings = node.getJSONObject("SL-SW");
                                                if (settings.has("scheduler")) {
                                                    // The scheduler helper returns the payload to use
                                                    // from here on. Later writes must go to the returned
                                                    // object.
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-SW");
                                                }
                                                // Each device helper receives the current packet
                                                // list and returns the list to use next. Packet
                                                // order, and so every marker number, depends on the
                                                // order of these blocks.
                                                packets = buildSwitchPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-PLUG")) {
                                                JSONObject settings = node.getJSONObject("SL-PLUG");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-PLUG");
                                                }
                                                packets = buildPlugPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-DSW")) {
                                                JSONObject settings = node.getJSONObject("SL-DSW");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-DSW");
                                                }
                                                packets = buildDimmerPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-LEDM")) {
                                                JSONObject settings = node.getJSONObject("SL-LEDM");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-LEDM");
                                                }
                                                packets = buildLedmPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-FAN")) {
                                                JSONObject settings = node.getJSONObject("SL-FAN");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-FAN");
                                                }
                                                packets = buildFanPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-CMC")) {
                                                JSONObject settings = node.getJSONObject("SL-CMC");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-CMC");
                                                }
                                                packets = buildCurtainPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-DLC")) {
                                                packets = buildLockPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-RGBC")) {
                                                JSONObject settings = node.getJSONObject("SL-RGBC");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-RGBC");
                                                }
                                                packets = buildSlRgbcPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                            if (node.has("SL-IRB")) {
                                                JSONObject settings = node.getJSONObject("SL-IRB");
                                                // If rinfo is present it goes into the payload
                                                // unchanged, and no IR packets are built for this
                                                // node.
                                                if (settings.has("rinfo")) {
                                                    payload.put("rinfo", settings.getJSONObject("rinfo"));
                                                    settings.put("rinfo", "GETrinfo");
                                                } else {
                                                    packets = buildIrCommands(reqObj, node, address, busId, packets, pkt);
                                                }
                                            }

                                            if (node.has("SL-AIRC")) {
                                                packets = encodeAirconCommands(reqObj, node, address, busId, packets, pkt);
                                            }
                                            if (node.has("SL-WCT")) {
                                                JSONObject settings = node.getJSONObject("SL-WCT");
                                                if (settings.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, settings, address, "SL-WCT");
                                                }
                                                packets = buildWctPackets(reqObj, node, address, busId, packets, pkt);
                                            }

                                        } else {
                                            node.put("address", "invalid address");
                                            reqObj.put("status", "fail");
                                            reqObj.put("msg", "Wrong Format");
                                        }
                                    }
                                }

                                //Group Operations:
                                if (group.has("address")) {
                                    // Group addresses run from 0 to 15. n holds the checked
                                    // address and is used in every group operation below.
                                    int n = checkRange(group.getInt("address"), 0, 15);
                                    if (n < 0) {
                                        group.put("address", "Invalid Group Address");
                                        reqObj.put("status", "fail");
                                        reqObj.put("msg", "Wrong Format");
                                    } else {
                                        if (group.has("scene")) {
                                            JSONObject scene = group.getJSONObject("scene");
                                            if (scene.has("scheduler")) {
                                                payload = handleSceneScheduler(payload, scene, n);
                                            } else if (scene.has("address")) {
                                                // Scene numbers are also limited to 0..15.
                                                int address = checkRange(scene.getInt("address"), 0, 15);
                                                if (address < 0) {
                                                    scene.put("address", "Invalid Value");
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "address has invalid scene address");
                                                } else {
                                                    scene.put("invoke", "Done");
                                                    // scene commands start at 16
                                                    address += 16;
                                                    // The group address byte is (n << 1) + 129. For
                                                    // example, group 3 gives 135. With the offset above,
                                                    // scene 4 is sent as 20.
                                                    packets.add(DaliphyPkt.create(busId, ((n << 1) + 129), address, 0, 120));
                                                }
                                            }
                                        }
                                        if (group.has("scan")) {
                                            String str = group.getString("scan");
                                            if ("allinfo".equals(str)) {
                                                JSONObject gobj = new JSONObject();
                                                // Each group that asks for a scan replaces
                                                // "groupinfo" with a fresh object. When several
                                                // groups scan, only the last one's entry remains.
                                                payload.put("groupinfo", gobj);
                                                gobj.put("group" + n, "?");
                                            } else {
                                                reqObj.put("status", "fail");
                                                reqObj.put("msg", "scan has invalid value");
                                            }
                                        }
                                        if (group.has("sensors")) {
                                            packets = encodeSensorCommands(reqObj, group, packets, pkt);
                                        }
                                        if (group.has("name")) {
                                            // groupName is one object shared by every group in the
                                            // request, so names, scenes and node settings from
                                            // different groups collect in it.
                                            payload = applyGroupName(reqObj, island, groupName, payload, group, n);

                                        }

                                        if (group.has("scenes")) {
                                            payload = applyScene(reqObj, groupName, payload, group, n);

                                        }

                                        if (group.has("config_nodes")) {
                                            payload = applyNode(reqObj, groupName, payload, group, n);

                                        }

                                    }
                                }
                            }
                        }

                        // Island-level nodes are handled after all groups, so their packets follow
                        // the group packets in the list.
                        if (island.has("nodes")) {
                            JSONArray nodes = island.getJSONArray("nodes");
                            for (int j = 0; j < nodes.length(); ++j) {
                                JSONObject node = nodes.getJSONObject(j);
                                int address = node.getInt("address");
                                if (checkRange(address, 0, 63) >= 0) {

                                    if (node.has("scan")) {
                                        // The return value of this helper is not kept. It relies
                                        // on adding to the packets list in place.
                                        encodeGroupScan(reqObj, node, busId, address, packets, pkt);
                                    } else if (node.has("groupmembership")) {

                                        encodeGroupMembership(reqObj, node, busId, address, packets, pkt);
                                    }

                                    if (node.has("shortaddress")) {
                                        packets = buildAddressPackets(reqObj, node, address, busId, packets, pkt);

                                    }

                                    if (node.has("advance")) {
                                        buildNodeAdvancePackets(reqObj, address, busId, packets, pkt, node.getJSONArray("advance"));
                                    }
                                } else {
                                    node.put("address", "invalid address");
                                    reqObj.put("status", "fail");
                                    reqObj.put("msg", "Wrong Format");
                                }
                            }
                        }
                        if (island.has("scan")) {
                            String str = island.getString("scan");
                            if ("groups".equals(str)) {
                                JSONObject gobj = new JSONObject();
                                // Scanning "groups" also overwrites any "groupinfo" set by a
                                // group-level scan earlier in this request.
                                payload.put("groupinfo", gobj);
                                if ("groups".equals(island.getString("scan"))) {
                                    gobj.put("groups", "?");
                                } else {
                                    reqObj.put("status", "fail");
                                    reqObj.put("msg", "scan has invalid value");
                                }

                            }

                            if ("nodes".equals(str)) {
                                buildNodeIslands(reqObj, busId, packets, pkt);

                            }

                            if ("controllers".equals(str)) {
                                buildControllerIslands(reqObj, busId, packets, pkt);

                            }

                        }
                        if (island.has("controllers")) {
                            JSONArray controllers = island.getJSONArray("controllers");
                            for (int z = 0; z < controllers.length(); z++) {
                                JSONObject controller = controllers.getJSONObject(z);
                                int address = controller.getInt("address");
                                // Controller addresses share the 0..63 range with nodes. Instance
                                // ids below are limited to 0..7.
                                if (checkRange(address, 0, 63) >= 0) {
                                    if (controller.has("instances")) {
                                        encodeInstances(reqObj, controller, busId, address, packets, pkt);
                                    }
                                    if (controller.has("instance")) {
                                        encodeInstanceEnable(reqObj, controller, busId, address, packets, pkt);
                                    }
                                    if (controller.has("SEN-OCC")) {
                                        JSONObject senOcc = controller.getJSONObject("SEN-OCC");
                                        if (senOcc.has("instance_id")) {
                                            int ins = senOcc.getInt("instance_id");
                                            if (checkRange(ins, 0, 7) >= 0) {
                                                if (senOcc.has("scan")) {
                                                    packets = encodeSenOccScan(reqObj, controller, busId, address, packets, pkt);
                                                } else if (senOcc.has("instance")) {
                                                    // The last argument picks the variant: 1 for
                                                    // "instance" and 0 for "instance_log". Only one of
                                                    // scan, instance or instance_log is acted on, in
                                                    // that order.
                                                    buildOccupancyPackets(reqObj, controller, busId, address, packets, pkt, 1);
                                                } else if (senOcc.has("instance_log")) {
                                                    buildOccupancyPackets(reqObj, controller, busId, address, packets, pkt, 0);
                                                } else {
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "Invalid Format");
                                                }
                                            } else {
                                                reqObj.put("status", "fail");
                                                reqObj.put("msg", "Invalid value of instance_id");
                                            }
                                        } else {
                                            reqObj.put("status", "fail");
                                            reqObj.put("msg", "Key instance_id is missing");
                                        }
                                    }

                                    if (controller.has("SEN-SWITCH")) {
                                        JSONObject senSwitch = controller.getJSONObject("SEN-SWITCH");
                                        if (senSwitch.has("instance_id")) {
                                            int ins = senSwitch.getInt("instance_id");
                                            if (checkRange(ins, 0, 7) >= 0) {
                                                if (senSwitch.has("scan")) {
                                                    packets = buildSenSwitchScanPackets(reqObj, controller, busId, address, packets, pkt);
                                                } else if (senSwitch.has("instances")) {
                                                    packets = buildSenSwitchPackets(reqObj, controller, busId, address, packets, pkt);
                                                } else {
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "Invalid Format");
                                                }
                                            } else {
                                                reqObj.put("status", "fail");
                                                reqObj.put("msg", "Invalid value of instance_id");
                                            }
                                        } else {
                                            reqObj.put("status", "fail");
                                            reqObj.put("msg", "Key instance_id is missing");
                                        }
                                    }

                                    if (controller.has("advance")) {
                                        buildControllerAdvancePackets(reqObj, controller.getJSONArray("advance"), busId, address, packets, pkt);
                                    }

                                    if (controller.has("shortaddress")) {
                                        packets = addShortAddressPackets(reqObj, controller, address, busId, packets, pkt);
                                    }
                                    if (controller.has("identify")) {
                                        packets = addIdentifyPacket(reqObj, controller, address, busId, packets, pkt);
                                    }
                                } else {
                                    controller.put("address", "invalid address");
                                    reqObj.put("status", "fail");
                                    reqObj.put("msg", "Wrong Format");
                                }
                            }
                        }
                        if (island.has("slpkt")) {
                            JSONArray slpkt = island.getJSONArray("slpkt");
                            // Raw packets are echoed back as a new islands array that holds only
                            // this bus and its slpkt list. It replaces the request's whole islands
                            // array. The loop keeps using the array it already fetched, so any
                            // remaining islands are still processed.
                            String str = "[{\"bus_id\":" + busId + ",\"slpkt\":[";
                            for (int z = 0; z < slpkt.length(); z++) {
                                JSONObject slobj = slpkt.getJSONObject(z);
                                int byte1 = slobj.getInt("byte1");
                                int byte2 = slobj.getInt("byte2");
                                int flag = slobj.getInt("flag");
                                int time = slobj.getInt("time");
                                // A comma is added before every entry except the first, so the
                                // text stays valid JSON.
                                str = str + (z != 0 ? "," : "");
                                packets.add(DaliphyPkt.create(busId, byte1, byte2, flag, time));
                                // flag bit 0x80 marks a packet that expects an answer
                                if ((flag & 0x80) == 128) {
                                    // The answer marker gives the packet's 1-based position in the
                                    // list. For example, the fourth queued packet gives
                                    // "Slpktno0004".
                                    str += "{\"byte1\":" + byte1 + ",\"byte2\":" + byte2 + ",\"flag\":" + flag + ",\"ans\":" + "\"" + String.format("Slpktno%04d", packets.size()) + "\"" + "}";
                                } else {
                                    str += "{\"byte1\":" + byte1 + ",\"byte2\":" + byte2 + ",\"flag\":" + flag + "}";
                                }
                            }
                            str = str + "]}]";
                            reqObj.put("islands", new JSONArray(str));
                        }
                    } else {
                        island.put("bus_id", "Wrong Id");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "Wrong Format");
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing exception stops further parsing and fails the request, but the command
            // is still sent below with the packets already built.
            e.printStackTrace();
            reqObj.put("status", "fail");
            reqObj.put("msg", e instanceof JSONException ? e.getMessage() : "Wrong Format");
        }
        // Sends the built command and packets to the chosen URL together with the edited request,
        // which serves as the reply template.
        return sendPacket(url, cmd, packets, reqObj);
    }


    /**
     * Normalizes the 'status' field: a boolean becomes "pass"/"fail", the string "success" becomes "pass".
     *
     * @param responseJson  Server response JSON string
     * @return              Modified JSON string with normalized status
     */
    private static String normalizeStatus(String responseJson) {
        // Throws JSONException if the reply is not a JSON object; every caller catches it and
        // keeps the raw text.
        JSONObject responseObj = new JSONObject(responseJson);
        if (responseObj.has("status")) {
            final Object statusObj = responseObj.get("status");
            if (statusObj instanceof Boolean) {
                final boolean statusBool = responseObj.getBoolean("status");
                // Example: {"status":true} becomes {"status":"pass"} and {"status":false} becomes
                // {"status":"fail"}.
                responseObj.put("status", !statusBool ? "fail": "pass");
                return responseObj.toString();
            } else if (statusObj instanceof String) {
                final String statusStr = responseObj.getString("status");
                // Only "success" is rewritten; other strings such as "fail" are returned as sent.
                if ("success".equals(statusStr)) {
                    responseObj.put("status", "pass");
                    return responseObj.toString();
                }
            }
        }
        // Returning the original string keeps the server's exact text when nothing changed, since
        // re-serialising could reorder keys.
        return responseJson;
    }


    /**
     * DLM Cloud API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    public String CloudCommand(String requestJB) {
        // cloudMode is read by sendPacket to choose the target object and to add the
        // access tokens, so it must be set before dispatching.
        cloudMode = true;
        String responseJS = dispatchCommand(requestJB);

        // Checks run on the raw text before any parsing, so a gateway page or a body containing
        // "Invalid User" anywhere becomes a fixed fail object, even inside an otherwise valid JSON
        // reply.
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }
        // Non-JSON replies make normalizeStatus throw; the exception is swallowed so the raw text
        // is returned unchanged.
        try {
            responseJS = normalizeStatus(responseJS);
        } catch (JSONException e) {}
        return responseJS;
    }


    /**
     * DLM Local API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    public String Command(String requestJB) {
        // Clears cloud mode so the request is sent without tokens.
        cloudMode = false;
        return dispatchCommand(requestJB);
    }


    /**
     * Login API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String login(String requestJB) {
        JSONObject requestObj = new JSONObject(requestJB);
        String responseJS = "";
        // A "login" key selects the wrapped /slbus/api route; otherwise the flat request goes to
        // /slbus/login. Either way "devices" defaults to "online" when missing.
        if(requestObj.has("login")) {
            JSONObject loginObj = requestObj.getJSONObject("login");
            if (!loginObj.has("devices")) {
                loginObj.putOpt("devices","online");
            }
            JSONObject apiObj = new JSONObject();
            apiObj.put("cmd", requestObj);
            // The URL is built fresh on each call from host, so a change to host affects later
            // requests only.
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        } else {
            if (!requestObj.has("devices")) {
                requestObj.putOpt("devices","online");
            }
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/login").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, requestObj.toString());
        }
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }

        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }

        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Grant Access API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String grantAccess(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        // A "grantAccess" key selects the wrapped /slbus/api route; otherwise the flat request
        // goes to the dlm host's /grantaccess.
        if(reqObj.has("grantAccess")) {
            JSONObject apiObj = new JSONObject();
            apiObj.put("cmd", reqObj);
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        } else {
            String urlStr = new StringBuilder("https://dlm.").append(host).append("/grantaccess").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, reqObj.toString());
        }

        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Get Access Token API command.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String fetchAccessToken(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject jsonObj = new JSONObject();
        // With a "getAccessToken" key the whole request is wrapped under "cmd" and sent to
        // /slbus/api; otherwise it goes unwrapped to /getaccesstoken.
        if(reqObj.has("getAccessToken")) {
            JSONObject getAccessTokenObj = reqObj.getJSONObject("getAccessToken");
            // grant_type defaults to "smartapp_token" only when absent; a caller's own value is
            // kept. The default goes into the nested object when wrapped, otherwise at top level.
            if (!getAccessTokenObj.has("grant_type")) {
                getAccessTokenObj.putOpt("grant_type","smartapp_token");
            }
            JSONObject apiObj = new JSONObject();
            apiObj.put("cmd", reqObj);
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        } else {
            if (!reqObj.has("grant_type")) {
                reqObj.putOpt("grant_type","smartapp_token");
            }
            String urlStr = new StringBuilder("https://oath2.").append(host).append("/getaccesstoken").toString();
            responseJS = networkCommunication.sendRequestToServer(urlStr, reqObj.toString());
        }

        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        if(responseJS.contains("Invalid User")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Invalid User");
            return responseObj.toString();
        }

        // A response with no "status" is treated as a bare token reply and rebuilt as
        // {"status":"pass","access_token":...}. If it lacks "access_token" too, or is not JSON,
        // the JSONException is swallowed and the raw text is returned.
        try{
            JSONObject responseObj = new JSONObject(responseJS);
            if(!responseObj.has("status")) {
                jsonObj.putOpt("status", "pass");
                jsonObj.putOpt("access_token", responseObj.getString("access_token"));
                responseJS = jsonObj.toString();
            }
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String signUp(String requestJB) {
        // This relay and the ones below skip the "Invalid User" check that login, grantAccess and
        // fetchAccessToken make.
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String checkUuid(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String manageUuid(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String requestOtp(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    /**
     * Sends the request wrapped in a "cmd" object to the /slbus/api endpoint.
     *
     * @param requestJB   JSON request
     * @return            JSON string containing the response from server
     */
    private String registerWithOtp(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;
    }


    private String authSI(String requestJB) {
        JSONObject reqObj = new JSONObject(requestJB);
        String responseJS = "";
        JSONObject apiObj = new JSONObject();
        apiObj.put("cmd", reqObj);
        String urlStr = new StringBuilder("https://oath2.").append(host).append("/slbus/api").toString();
        responseJS = networkCommunication.sendRequestToServer(urlStr, apiObj.toString());
        if(responseJS.contains("502 Bad Gateway")){
            JSONObject responseObj = new JSONObject();
            responseObj.put("status","fail");
            responseObj.put("msg","Server Communication Error: 502 Bad Gateway");
            return responseObj.toString();
        }
        try{
            responseJS = normalizeStatus(responseJS);
        } catch(JSONException je) {}

        return responseJS;

    }


    /**
     * Calls SLBusDsc.buildForwardPacket to compute the DALI forward packet and sends the request.
     *
     * @param reqJbUrl    Server URL
     * @param requestJB   Server request JSON
     * @param pktInfo     List of packet descriptor info
     * @param jbPktInfo   Collected values used to fill the server response
     * @return            JSON response string
     */
    private String sendPacket(String reqJbUrl, JSONObject requestJB, List<DaliphyPkt> pktInfo, JSONObject jbPktInfo) {
        JSONObject pkt = new JSONObject();
        String forwardPacket = new SLBusDsc().buildForwardPacket(pktInfo);
        JSONObject callObj;

        // The key/token length decides where the packet is attached: a 32-character key or a token
        // of 64+ characters uses the key-named object in local mode and "cmd" in cloud mode, a
        // 15-character key always uses the key-named object, and any other length uses "cmd". The
        // chosen object must already exist in the request, or getJSONObject throws.
        if(accessKey.length() == 32 || accessToken.length() >= 64) {
            if(!cloudMode) {
                callObj = requestJB.getJSONObject(accessKey);
            } else {
                callObj = requestJB.getJSONObject("cmd");
            }
        } else if (accessKey.length() == 15) {
            callObj = requestJB.getJSONObject(accessKey);
        } else {
            callObj = requestJB.getJSONObject("cmd");
        }
        // The empty packet object is attached before "fwd" is set; this works because the same
        // object is filled in afterwards, so the put order here does not matter.
        callObj.put("dlpkt", pkt);
        pkt.put("fwd", forwardPacket);
        // The uuid is written on every call, even when it is still empty.
        requestJB.put("uuid",uuid);

        // Only cloud mode (set by CloudCommand) adds both tokens to the outgoing request; local
        // mode sends neither.
        if(cloudMode) {
            requestJB.put("access_token",accessToken);
            requestJB.put("dlm_access_token",accessKey);
        }

        // For the "slbus" model nothing is sent: the request and the collected packet values are
        // returned as strings inside one JSON object, and no response template is filled.
        if("slbus".equals(deviceModel)){
            JSONObject obj = new JSONObject();
            obj.putOpt("sldevObj",requestJB.toString());
            obj.putOpt("islandOutObj",jbPktInfo.toString());
            return obj.toString();
        }

        String responseJS = networkCommunication.sendRequestToServer(reqJbUrl, requestJB.toString());

        /* Log the server response */
        String func = "Server Resp", dbgDetails = "Debug";
        // dbgDetails is fixed to "Debug", so printing depends only on a key shorter than 15
        // characters and the debugLog environment variable being "Enable".
        if ((accessKey.length() < 15) && ("Enable".equals(System.getenv("debugLog")) || "Error".equals(dbgDetails))) {
            System.out.print("[Lib::"+dbgDetails+"]::"+func+"--->"+responseJS);
        }

        // The template is filled with the raw server text; no 502 or "Invalid User" check is made
        // on this path.
        return fillResponseTemplate(requestJB, jbPktInfo, responseJS);
    }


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
			return resJsonObj.toString();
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
					if(!jsonObjRes.getBoolean("status")){
						resJsonObj.put("status", "fail");
						if(jsonObjRes.has("reason")) {
							resJsonObj.put("msg", jsonObjRes.getString("reason"));
						}
						if(jsonObjRes.has("msg")) {
							resJsonObj.put("msg", jsonObjRes.getString("msg"));
						}
						resJsonObj.remove("islands");
						resJsonObj.remove("device");
						return resJsonObj.toString();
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
						return resJsonObj.toString();
					}
				}
			}

			if(jsonObjRes.has("data")){
				// The payload under "data" is parsed from a string when isCloudMode() is false, and
				// read as a nested object otherwise.
				if(!isCloudMode()){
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
					// strings. A non-empty value without a colon throws on tempstr[1], which fails
					// the reply.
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
					int sceneGroup = 0xFF, sceneAddress = 0xFF;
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
						sceneGroup = Integer.parseInt(tmp[0]);
						sceneAddress = Integer.parseInt(tmp[1]);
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
							if((byte1 & 1) == 0x00) {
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
									String percentage = Math.round((byte2 * 100 * 1.0) / 254) + "%";
									if("SL-CMC".equals(deviceType)) {
										jsonCommData.put("position", percentage);
									} else if("SL-FAN".equals(deviceType)) {
										jsonCommData.put("speed", percentage);
									} else {
										jsonCommData.put("level", percentage);
									}
								}
								jsonCommData.put("address", node);
							} else {
								jsonCommData.put("address", node);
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
							jsonCommData.put("address", node);
							group = (byte1 - 0x81) / 2;
							jsonCommData.put("group", group);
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
							// sceneGroup is compared with the group, and sceneAddress with the
							// event address.
							if((sceneGroup == group) && (sceneAddress == node)) {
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
						strResJsonObj = strResJsonObj.replace("{\"scenescheduler\":\"" + sceneGroup + "!" + sceneAddress + "!" + "\"}", arrayTimings.toString());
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

				// nodeNameKey and sceneNameKey are used as keys into groupinfo. Both are cleared
				// after use, so the next response does not reuse them.
				if(jsonObjgrpinfo.has(nodeNameKey)) {
					strResJsonObj = strResJsonObj.replace("GETnodename",jsonObjgrpinfo.getString(nodeNameKey));
				}

				if(jsonObjgrpinfo.has(sceneNameKey)) {
					strResJsonObj = strResJsonObj.replace("GETscenename",jsonObjgrpinfo.getString(sceneNameKey));
				}

				nodeNameKey = "";
				sceneNameKey = "";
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
				int collectedBytes[] = new int[32];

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
						String strIrScanAll = String.format("\"qrirscan%04d\"",pktCount+1);
						String strIrCodeSeq = String.format("\"qrirasgn%04d\"",pktCount+1);
						String strIrAsgnSeq = String.format("\"qrirseq%04d\"",pktCount+1);
						String strIrBtnNm = String.format("\"qrirbtn%04d\"",pktCount+1);
						String strSenLog = String.format("\"qrsenocc0%04d\"",pktCount+1);
						String strSenLin = String.format("\"qrsenocc1%04d\"",pktCount+1);
						String strSenSwt = String.format("qrsenswt%04d",pktCount+1);
						String strBtnCnt = String.format("\"qrirbut%04d\"",pktCount+1);
						String strBtnName = String.format("qrirbnam%04d",pktCount+1);
						String strInstance = String.format("\"qrinst%04d\"",pktCount+1);
						String strDetInstance = String.format("qrdinst%04d",pktCount+1);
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
							pcnKtval = "done";} else{strQVal = Math.round(daliphyPkt.getData()*100*1.0/254)+"%";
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
								// The low 6 bits select the swing time and the top 2 bits the
								// start time. For example, 0x85 gives swing time 5 and start time 2.
								strSIrtVal = ConstantsCurtain.swingTimes[daliphyPkt.getData()&0x3F];
								strRIrtVal = ConstantsCurtain.startTimes[(daliphyPkt.getData()>>6)&0x03];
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
								if(tmpDaData < ConstantsAc.modeNames.length) {
									strACModeT = ConstantsAc.modeNames[daliphyPkt.getData()];
								} else {
									strACModeT = "UNKNOWN";
								}
							}

							if(strResJsonObj.contains(strACFan)) {
								int tmpDaData = daliphyPkt.getData();
								if(tmpDaData < ConstantsAc.fanStateNames.length) {
									strACFanT = ConstantsAc.fanStateNames[daliphyPkt.getData()];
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
								if(luxval != -1) {
									strLIrtVal = ((daliphyPkt.getData() << 8) | luxval) + "";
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
								if(grpMem != -1) {
									strGIrtVal = buildMemberList((daliphyPkt.getData() << 8) | grpMem);
								} else {
									strGIrtVal = "\"ANR\"";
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
									collectedBytes[0] = 0;
								} else {
									collectedBytes[0] = daliphyPkt.getData();
								}
								strResJsonObj = strResJsonObj.replace(strDaLiBcast0, "");
							}

							if(strResJsonObj.contains(strDaLiBcast1)) {
								collectedBytes[1] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast1, "");
							}

							if(strResJsonObj.contains(strDaLiBcast2)) {
								collectedBytes[2] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast2, "");
							}

							if(strResJsonObj.contains(strDaLiBcast3)) {
								collectedBytes[3] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast3, "");
							}

							if(strResJsonObj.contains(strDaLiBcast4)) {
								collectedBytes[4] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast4, "");
							}

							if(strResJsonObj.contains(strDaLiBcast5)) {
								collectedBytes[5] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast5, "");
							}

							if(strResJsonObj.contains(strDaLiBcast6)) {
								collectedBytes[6] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast6, "");
							}

							if(strResJsonObj.contains(strDaLiBcast7)) {
								collectedBytes[7] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast7, "");
							}

							if(strResJsonObj.contains(strDaLiBcast8)) {
								collectedBytes[8] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast8, "");
							}

							if(strResJsonObj.contains(strDaLiBcast9)) {
								collectedBytes[9] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast9, "");
							}

							if(strResJsonObj.contains(strDaLiBcast10)) {
								collectedBytes[10] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast10, "");
							}

							if(strResJsonObj.contains(strDaLiBcast11)) {
								collectedBytes[11] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast11, "");
							}

							if(strResJsonObj.contains(strDaLiBcast12)) {
								collectedBytes[12] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast12, "");
							}

							if(strResJsonObj.contains(strDaLiBcast13)) {
								collectedBytes[13] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast13, "");
							}

							if(strResJsonObj.contains(strDaLiBcast14)) {
								collectedBytes[14] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast14, "");
							}

							if(strResJsonObj.contains(strDaLiBcast15)) {
								collectedBytes[15] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast15, "");
							}

							if(strResJsonObj.contains(strDaLiBcast16)) {
								collectedBytes[16] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast16, "");
							}

							if(strResJsonObj.contains(strDaLiBcast17)) {
								collectedBytes[17] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast17, "");
							}

							if(strResJsonObj.contains(strDaLiBcast18)) {
								collectedBytes[18] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast18, "");
							}

							if(strResJsonObj.contains(strDaLiBcast19)) {
								collectedBytes[19] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast19, "");
							}

							if(strResJsonObj.contains(strDaLiBcast20)) {
								collectedBytes[20] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast20, "");
							}

							if(strResJsonObj.contains(strDaLiBcast21)) {
								collectedBytes[21] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast21, "");
							}

							if(strResJsonObj.contains(strDaLiBcast22)) {
								collectedBytes[22] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast22, "");
							}

							if(strResJsonObj.contains(strDaLiBcast23)) {
								collectedBytes[23] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast23, "");
							}

							if(strResJsonObj.contains(strDaLiBcast24)) {
								collectedBytes[24] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast24, "");
							}

							if(strResJsonObj.contains(strDaLiBcast25)) {
								collectedBytes[25] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast25, "");
							}

							if(strResJsonObj.contains(strDaLiBcast26)) {
								collectedBytes[26] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast26, "");
							}

							if(strResJsonObj.contains(strDaLiBcast27)) {
								collectedBytes[27] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast27, "");
							}

							if(strResJsonObj.contains(strDaLiBcast28)) {
								collectedBytes[28] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast28, "");
							}

							if(strResJsonObj.contains(strDaLiBcast29)) {
								collectedBytes[29] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast29, "");
							}

							if(strResJsonObj.contains(strDaLiBcast30)) {
								collectedBytes[30] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast30, "");
							}

							if(strResJsonObj.contains(strDaLiBcast31)) {
								collectedBytes[31] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strDaLiBcast31, "");
							}

							// Each decode reads the buffer collected so far and then clears it. A
							// new sequence therefore starts from zeros.
							if(strResJsonObj.contains(strSlBuild)) {
								strslbuild =decodeVersion(collectedBytes, "build", 26);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlVers)) {
								strslver =decodeVersion(collectedBytes, "version", 6);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlType)) {
								strsltyp =decodeVersion(collectedBytes, "type", 16);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlName)) {
								strslnm =decodeVersion(collectedBytes, "name", 32);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlLoc)) {
								strslloc =decodeVersion(collectedBytes, "location", 32);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrScanAll)) {
								strslirsan =formatIrReply(collectedBytes, "irscanall", 32);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrCodeSeq)) {
								strslirass =formatIrReply(collectedBytes, "irassignedcode", 16);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrAsgnSeq)) {
								strslirseqnc =formatIrReply(collectedBytes, "ircodesequence", 16);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrBtnNm)) {
								strslirbtn =formatIrReply(collectedBytes, "irbuttondetail", 8);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSenLog)) {
								strslsencc =formatReply(collectedBytes, "senoccLog", 8);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSenLin)) {
								strslsencc =formatReply(collectedBytes, "senoccLinear", 8);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSenSwt)) {
								// The text after this placeholder carries "!<count>!" in the
								// template. That count sets how many buffer entries are formatted.
								// The "pktcnt!<count>!" marker is then removed.
								String tmpStr[] = strResJsonObj.split(strSenSwt);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktcnt!%d!", pktCnt), "");
								strslsenswt =formatReply(collectedBytes, "senswitch", pktCnt);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strBtnCnt)) {
								strslirbut =formatIrReply(collectedBytes, "irbutton", 4);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strBtnName)) {
								strslirbnam =formatIrReply(collectedBytes, "irbuttonname", 6);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strInstance)) {
								strslinst =formatReply(collectedBytes, "instances", 1);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strDetInstance)) {
								String tmpStr[] = strResJsonObj.split(strDetInstance);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktct!%d!", pktCnt), "");
								strsldinst =formatReply(collectedBytes, "detail_instance", pktCnt);
								Arrays.fill(collectedBytes, 0);
							}

							// These three bytes share the first buffer slots. The third
							// placeholder builds the result from all three.
							if(strResJsonObj.contains(strMdt8Typ)) {
								collectedBytes[0] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strMdt8Typ, "");
							}

							if(strResJsonObj.contains(strMdt6Typ)) {
								collectedBytes[1] = daliphyPkt.getData();
								strResJsonObj = strResJsonObj.replace(strMdt6Typ, "");
							}

							if(strResJsonObj.contains(strMdt0Typ)) {
								collectedBytes[2] = daliphyPkt.getData();
								strMdt0Val = buildSlTypes(collectedBytes);
							}

						}else {
							// no answer from the device
							strDimVal = strQVal = strCVal = strSVal = strDVal = strOVal = strDispVal = strofflineval = strDIdtVal = strHVal = 
									strXVal = strFVal = strdevTypeVal = strMmodeVal = strDispLedVal = strIVal = strSLPKtval = "ANR";
							strQCTVal = "\"ANR\"";
							strDmodeVal = strDudpVal = strRIrtVal = strSIrtVal = strACModeT = strACFanT = strBPSVal = pcnKtval = pcrKtval = strsceneclrtval = "ANR";
							// The overall "status:pass" turns to "status:fail" unless this packet
							// carries the Nktno or CTktno placeholder. Those tolerate no reply.
							if(!strResJsonObj.contains(strNKtNo) && !strResJsonObj.contains(strCTCKtNo)) {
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
								strGIrtVal = "\"ANR\"";
								grpMem = -1;
							}
							if(strResJsonObj.contains(strDaLiBcast0)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast0, "");
								// -1 marks a missing byte in the buffer so that the decoders can
								// tell it apart from a received 0.
								collectedBytes[0] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast1)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast1, "");
								collectedBytes[1] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast2)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast2, "");
								collectedBytes[2] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast3)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast3, "");
								collectedBytes[3] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast4)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast4, "");
								collectedBytes[4] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast5)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast5, "");
								collectedBytes[5] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast6)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast6, "");
								collectedBytes[6] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast7)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast7, "");
								collectedBytes[7] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast8)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast8, "");
								collectedBytes[8] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast9)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast9, "");
								collectedBytes[9] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast10)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast10, "");
								collectedBytes[10] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast11)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast11, "");
								collectedBytes[11] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast12)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast12, "");
								collectedBytes[12] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast13)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast13, "");
								collectedBytes[13] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast14)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast14, "");
								collectedBytes[14] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast15)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast15, "");
								collectedBytes[15] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast16)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast16, "");
								collectedBytes[16] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast17)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast17, "");
								collectedBytes[17] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast18)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast18, "");
								collectedBytes[18] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast19)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast19, "");
								collectedBytes[19] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast20)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast20, "");
								collectedBytes[20] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast21)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast21, "");
								collectedBytes[21] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast22)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast22, "");
								collectedBytes[22] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast23)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast23, "");
								collectedBytes[23] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast24)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast24, "");
								collectedBytes[24] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast25)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast25, "");
								collectedBytes[25] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast26)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast26, "");
								collectedBytes[26] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast27)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast27, "");
								collectedBytes[27] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast28)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast28, "");
								collectedBytes[28] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast29)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast29, "");
								collectedBytes[29] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast30)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast30, "");
								collectedBytes[30] = -1;
							}

							if(strResJsonObj.contains(strDaLiBcast31)) {
								strResJsonObj = strResJsonObj.replace(strDaLiBcast31, "");
								collectedBytes[31] = -1;
							}

							if(strResJsonObj.contains(strSlBuild)) {
								strslbuild =decodeVersion(collectedBytes, "build", 26);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlVers)) {
								strslver =decodeVersion(collectedBytes, "version", 6);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlType)) {
								strsltyp =decodeVersion(collectedBytes, "type", 16);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlName)) {
								strslnm =decodeVersion(collectedBytes, "name", 32);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSlLoc)) {
								strslloc =decodeVersion(collectedBytes, "location", 32);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrScanAll)) {
								strslirsan =formatIrReply(collectedBytes, "irscanall", 32);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrCodeSeq)) {
								strslirass =formatIrReply(collectedBytes, "irassignedcode", 16);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrAsgnSeq)) {
								strslirseqnc =formatIrReply(collectedBytes, "ircodesequence", 16);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strIrBtnNm)) {
								strslirbtn =formatIrReply(collectedBytes, "irbuttondetail", 8);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSenLog)) {
								strslsencc =formatReply(collectedBytes, "senoccLog", 8);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSenLin)) {
								strslsencc =formatReply(collectedBytes, "senoccLinear", 8);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strSenSwt)) {
								String tmpStr[] = strResJsonObj.split(strSenSwt);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktcnt!%d!", pktCnt), "");
								strslsenswt =formatReply(collectedBytes, "senswitch", pktCnt);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strBtnCnt)) {
								strslirbut =formatIrReply(collectedBytes, "irbutton", 4);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strBtnName)) {
								strslirbnam =formatIrReply(collectedBytes, "irbuttonname", 6);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strInstance)) {
								strslinst =formatReply(collectedBytes, "instances", 1);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strDetInstance)) {
								String tmpStr[] = strResJsonObj.split(strDetInstance);
								String tmpStr1[] = tmpStr[1].split("!", 3);
								int pktCnt = Integer.parseInt(tmpStr1[1]);
								strResJsonObj = strResJsonObj.replace(String.format("pktct!%d!", pktCnt), "");
								strsldinst =formatReply(collectedBytes, "detail_instance", pktCnt);
								Arrays.fill(collectedBytes, 0);
							}

							if(strResJsonObj.contains(strMdt8Typ)) {
								collectedBytes[0] = -1;
								strResJsonObj = strResJsonObj.replace(strMdt8Typ, "");
							}

							if(strResJsonObj.contains(strMdt6Typ)) {
								collectedBytes[1] = -1;
								strResJsonObj = strResJsonObj.replace(strMdt6Typ, "");
							}

							if(strResJsonObj.contains(strMdt0Typ)) {
								collectedBytes[2] = -1;
								strMdt0Val = buildSlTypes(collectedBytes);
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
						strResJsonObj = strResJsonObj.replace("\"" + strGIrt + "\"", strGIrtVal);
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
						strResJsonObj = strResJsonObj.replace(strInstance, strslinst);
						strResJsonObj = strResJsonObj.replace("\"" + strDetInstance + "\"", strsldinst);
						strResJsonObj = strResJsonObj.replace(strPCNKt, pcnKtval);
						strResJsonObj = strResJsonObj.replace(strPCRKt, pcrKtval);
						strResJsonObj = strResJsonObj.replace(strMdt0Typ, strMdt0Val);
					}
					pktCount++;
				}
			}

		}catch(RuntimeException e){
			e.printStackTrace();	
			resJsonObj.put("status", "fail");
			resJsonObj.remove("islands");
			resJsonObj.remove("device");
			return resJsonObj.toString();
		}
		return strResJsonObj;
	}


    private String formatReply(int[] bytes, String kind, int count)
    {
        String ret = "";

        for(int i=0; i<count;i++)
        {
            // Any -1 among the first count entries means the device did not answer, and the whole
            // reply becomes "ANR".
            if(bytes[i]==-1)
            {
                return "\"ANR\"";

            }
        }

        boolean bsenoccLog = kind.equals("senoccLog");

        if(kind.equals("senoccLog") || kind.equals("senoccLinear"))
        {
            ret +="[{\"time\":"+bytes[1]+",";

            // Bit 0 of the address byte selects a command instead of a direct arc level
            if((bytes[2]&0x01)==0x01){
                ret += "\"presence\":{\"address\":\"";


                // An address byte with all of bits 1-7 set (0xFE or 0xFF) means broadcast. From
                // 0x81 up it is a group, where (b-0x81)/2 gives 0x83 as Group1 (0x80 up and
                // (b-0x80)/2 for the even arc-level bytes below). Below that it is a node at b/2.
                if((bytes[2]&0xFE)==0xFE)
                {
                    ret += "Broadcast\"";
                }else if(bytes[2]>=0x81)
                {
                    ret += "Group" + ((bytes[2]-0x81)/2) + "\"";

                }else
                {
                    ret +="Node" + bytes[2]/2 + "\"";
                }



                ret += ",\"type\":\"cmd\",\"value\":\"";

                // The value byte indexes the command-name table directly, so it must be within
                // that table.
                ret += ConstantsInstance.commandNames[bytes[3]];


                ret += "\"}";
            }else{

                ret += "\"presence\":{\"address\":\"";

                if((bytes[2]&0xFE)==0xFE)
                {
                    ret += "Broadcast";
                }else if(bytes[2]>=0x80)
                {
                    ret += "Group" + ((bytes[2]-0x80)/2);

                }else
                {
                    ret +="Node" + bytes[2]/2;
                }

                ret += "\",\"type\":\"Arc\",\"value\":\"";

                // In log mode the level comes from the dimming table. In linear mode it is scaled
                // so 254 is 100%, for example 127 gives 50%.
                if(bsenoccLog)
                    ret += DimmingArray.levels[bytes[3]] + "%";
                else
                    ret += Math.round(bytes[3]*100/254.0)+"%";

                ret +="\"}";

            }


            if((bytes[4]&0x01)==0x01){
                ret +=",\"absence\":{\"address\":\"";

                if((bytes[4]&0xFE)==0xFE)
                {
                    ret += "Broadcast\"";
                }else if(bytes[4]>=0x81)
                {
                    ret += "Group" + ((bytes[4]-0x81)/2) + "\"";

                }else
                {
                    ret +="Node" +bytes[4]/2 + "\"";
                }
                ret +=",\"type\":\"cmd\",\"value\":\"";
                ret += ConstantsInstance.commandNames[bytes[5]];
                ret +="\"}";
            }
            else{
                ret +=",\"absence\":{\"address\":\"";

                if((bytes[4]&0xFE)==0xFE)
                {
                    ret += "Broadcast";
                }else if(bytes[4]>=0x80)
                {
                    ret += "Group" + ((bytes[4]-0x80)/2);

                }else
                {
                    ret +="Node" +bytes[4]/2;
                }

                ret +="\",\"type\":\"Arc\",\"value\":\"";
                if(bsenoccLog)
                    ret += DimmingArray.levels[bytes[5]] + "%";
                else
                    ret += Math.round(bytes[5]*100/254.0)+"%";

                ret +="\"}";
            }
            ret +="}]";

        }else if(kind.equals("senswitch"))
        {
            // Each key takes 7 bytes: short-press address and two commands, long-press address and
            // two commands, then an enable bitmap. Leftover bytes below 7 are ignored.
            int keyno = count/7;
            int index = 0;
            int data[] = new int[7];
            ret +="[";


            for(int i=1; i<=keyno;i++)
            {
                if(i > 1) ret +=",";
                ret +="{\"key"+i+"\":[";
                ret +="{\"short_press\":{\"address\":";

                for(int j=0; j<7;j++)
                {
                    data[j] = bytes[index++];
                }
                if((data[0]&0xFE)==0xFE)
                {
                    ret += "\"Broadcast\",";
                }else if(data[0]>=0x81)
                {
                    ret += "\"Group" + ((data[0]-0x81)/2) + "\",";

                }else
                {
                    ret +="\"Node" + data[0]/2 + "\",";
                }

                ret += "\"cmd1\":\""+ ConstantsInstance.commandNames[data[1]] + "\",";

                ret += "\"cmd2\":\""+ ConstantsInstance.commandNames[data[2]] + "\",";
                // Bit 0 of the seventh byte enables the short-press instance, and bit 1 enables
                // the long-press one.
                ret += "\"instance\":"+ (((data[6]&0x01)==0x01)?"\"enable\"":"\"disable\"")+"}},";

                ret +="{\"long_press\":{\"address\":";
                if((data[3]&0xFE)==0xFE)
                {
                    ret += "\"Broadcast\",";
                }else if(data[3]>=0x81)
                {
                    ret += "\"Group" + ((data[3]-0x81)/2) + "\",";

                }else
                {
                    ret +="\"Node" + data[3]/2 + "\",";
                }

                ret += "\"cmd1\":\""+ ConstantsInstance.commandNames[data[4]] + "\",";

                ret += "\"cmd2\":\""+ ConstantsInstance.commandNames[data[5]] + "\",";
                ret += "\"instance\":"+ (((data[6]&0x02)==0x02)?"\"enable\"":"\"disable\"")+"}}]}";

            }
            ret +="]";

        }else if(kind.equals("instances"))
        {
            // Only the count in byte 0 is used. It lists ids 0 to count-1, and a count of 0 or
            // less gives "[]".
            int instance = bytes[0];
            ret +="[";

            for(int i=0; i < instance; i++)
            {
                if(i>0) ret +=",";
                ret += i;
            }
            ret +="]";

        }else if(kind.equals("detail_instance")){

            int sensor = 0, bitmap = 0;

            ret +="[";

            // Bytes come as (sensor type, bitmap) pairs, and bit 1 of the bitmap marks the
            // instance enabled.
            for(int i=0; i < count/2;i++)
            {
                if(i != 0) ret +=",";
                ret += "{\"id\":"+i;

                sensor = bytes[i*2 + 0];

                ret +=",\"type\":\""+ sensorTypeName(sensor) + "\"";
                bitmap = bytes[i*2 + 1];

                ret += ",\"instance\":\""+ (((bitmap&0x02)==0x02)?"Enable":"disable")+"\"}";
            }


            ret +="]";

        }else{
            return"\"ANR\"";
        }

        return ret;

    }


    private String formatIrReply(int[]bytes, String kind, int count)
    {
        String ret = "";

        if(kind.equals("irscanall"))
        {
            int index = 0;
            ret += "[";

            for(int i=0; i < count; i++)
            {

                if(bytes[i]==-1)
                {
                    return "\"ANR\"";
                }



                int mask = 0x01;

                // Each byte covers 8 consecutive indices, least significant bit first, so 32 bytes
                // would reach 256. The index < 255 bound caps the list at indices 0-254.
                for(int j=0; j < 8 && index < 255; j++)
                {
                    if(index != 0) ret +=",";
                    ret += "{\"index\":"+index+",\"learn\":";
                    // A clear bit is reported as "yes" and a set bit as "no".
                    if((bytes[i] & mask)==0){
                        ret += "\"yes\"";

                    }
                    else{
                        ret +="\"no\"";

                    }
                    ret +="}";
                    index++;
                    mask <<=1;
                }

            }
            ret +="]";
            
        }else if(kind.equals("irassignedcode"))
        {

            ret += "[";

            for(int i=0; i < count;)
            {

                // bytes[i+1] is read whenever bytes[i] is, so count must cover whole pairs.
                if(bytes[i]==-1)
                {
                    return "\"ANR\"";
                }

                // Entries are (index, delay) pairs. A delay byte of 0 ends the list as "Last", and
                // 255 skips the pair. Any other value counts quarter seconds, so 6 gives "1.5
                // Seconds".
                if(bytes[i+1]!=0 && bytes[i+1]!=255)
                {
                    // Skipped 255 pairs add nothing, so a comma goes after an earlier entry only.
                    if(ret.length() > 1) ret += ",";

                    double delay = bytes[i+1] * 0.25;
                    ret += "{\"index\":"+bytes[i]+",\"delay_time\":\"" +delay+" Seconds\"}";
                    i+=2;
                    continue;

                } else if(bytes[i+1]==0)
                {
                    if(ret.length() > 1) ret += ",";

                    ret +="{\"index\":"+bytes[i]
                            +",\"delay_time\":\"Last\"}";

                    break;

                }else{
                    i+=2;
                    continue;

                }




            }
            ret +="]";
        }else if(kind.equals("irbuttondetail"))
        {
            String errorValue = "{\"fg_image\":{\"image\":-1, \"alignment\":\"\"},\"bg_image\":-1,\"button_name\":{\"name\":\"ANR\", \"alignment\":\"\"}}";

            if(bytes[0] == -1 || bytes[1] == -1
                    || bytes[2] == -1 || bytes[3] == -1
                    || bytes[4] == -1 ||bytes[5] == -1
                    || bytes[6] == -1 || bytes[7] == -1)
            {

                return errorValue;
            }

            // Byte 0 packs the background image in its low 6 bits and the foreground alignment in
            // its top 2 bits; byte 1 does the same for the foreground image and the name
            // alignment.
            int bgImage = bytes[0]&0x3F;
            int fgAlign = (bytes[0]&0xC0) >> 6;
            int fgImage = bytes[1]&0x3F;
            int nameAlign = (bytes[1]&0xC0) >> 6;


            // Six 6-bit characters; their upper two bits are packed into entries 6 and 7
            int nameBytes[] = {0,0,0,0,0,0,0,0};

            nameBytes[0] = bytes[2]&0x3F;
            // The top two bits of bytes 2, 3 and 4 go into bit pairs 0-1, 2-3 and 4-5 of entry 6.
            // For example, 0xC5 in byte 3 gives character 0x05 and adds 0x0C to entry 6.
            nameBytes[6] |= (bytes[2]&0xC0) >> 6;
            nameBytes[1] = bytes[3]&0x3F;
            nameBytes[6] |= (bytes[3]&0xC0) >> 4;
            nameBytes[2] = bytes[4]&0x3F;
            nameBytes[6] |= (bytes[4]&0xC0) >> 2;
            nameBytes[3] = bytes[5]&0x3F;
            nameBytes[4] = bytes[6]&0x3F;
            nameBytes[5] = bytes[7]&0x3F;
            // Bytes 5, 6 and 7 fill entry 7 the same way, so both spare entries hold at most 6
            // bits.
            nameBytes[7] |= (bytes[5]&0xC0) >> 6;
            nameBytes[7] |= (bytes[6]&0xC0) >> 4;
            nameBytes[7] |= (bytes[7]&0xC0) >> 2;

            String buttonName = encodeIndices(nameBytes);


            String fgAlignStr = "top", bnAlignStr="below";
            if(fgAlign==0) fgAlignStr = "left";
            else if(fgAlign ==1) fgAlignStr = "right";
            else if(fgAlign ==2) fgAlignStr = "center";

            if(nameAlign==0) bnAlignStr = "left";
            else if(nameAlign ==1) bnAlignStr = "right";
            else if(nameAlign ==2) bnAlignStr = "center";

            ret = "{\"fg_image\":{\"image\":"+fgImage+", \"alignment\":\""
                    +fgAlignStr+"\"},\"bg_image\":"+bgImage+", "
                    + "\"button_name\":{\"name\":\""+buttonName
                    +"\", \"alignment\":\""+bnAlignStr+"\"}}";

        }else if(kind.equals("irbutton"))
        {
            int maskData = 0;
            for(int i=0; i < count; i++)
            {
                if(bytes[i]==-1)
                {
                    return "\"ANR\"";
                }

            }

            // Four reply bytes are joined little-endian, byte 0 lowest, into one mask. Only the
            // low 30 bits are read below.
            maskData = bytes[0];
            maskData |= bytes[1] << 8;
            maskData |= bytes[2] << 16;
            maskData |= bytes[3] << 24;


            ret += "[";

            for(int j=0; j < 30; j++)
            {
                // A clear bit marks a button index for output. For example, a mask ending in
                // binary 0110 lists indices 0 and 3.
                if((maskData&0x01)==0)
                {
                    if(ret.length() > 1) ret +=",";
                    ret += j;
                }
                maskData >>=1;
            }

            ret+="]";

        }else if(kind.equals("irbuttonname"))
        {
            for(int i=0; i < count; i++)
            {
                if(bytes[i]==-1)
                {
                    return "ANR";
                }
            }

            int[] getByte = new int[8];
            getByte[0] = bytes[0]&0x3F;
            getByte[1] = bytes[1]&0x3F;
            getByte[2] = bytes[2]&0x3F;
            getByte[3] = bytes[3]&0x3F;
            getByte[4] = bytes[4]&0x3F;
            getByte[5] = bytes[5]&0x3F;
            // The layout here differs from irbuttondetail: the name starts at byte 0, and bytes
            // 0-2 and 3-5 supply the high bits for entries 6 and 7.
            getByte[6] = (((bytes[0]&0xC0) >> 6) | ((bytes[1]&0xC0) >> 4) | ((bytes[2]&0xC0) >> 2));
            getByte[7] = (((bytes[3]&0xC0) >> 6) | ((bytes[4]&0xC0) >> 4) | ((bytes[5]&0xC0) >> 2));

            ret = encodeIndices(getByte).trim();

        }else if(kind.equals("ircodesequence"))
        {

            ret += "[";

            for(int i=0; i < count; i++)
            {

                if(bytes[i]==-1)
                {
                    return "\"ANR\"";
                }
                if(i != 0) ret +=",";
                ret += bytes[i];

            }
            ret +="]";
        }else
            return "ANR";

        return ret;

    }


    private static String decodeVersion(int[] bytes,
                                        String kind, int count)
    {
        String ret="";
        StringBuilder canData = new StringBuilder();


        for(int i=0; i < count;i++)
        {
            if(bytes[i]==-1)
            {
                return "ANR";
            }

            if(!kind.equals("version"))
            {
                // For text replies, a 0 or 0xFF byte ends the string. The version reply keeps
                // every byte because those bytes are binary.
                if(bytes[i]==0 || bytes[i] == 0xFF)
                {
                    break;

                }
            }
            canData.append((char)(bytes[i]));


        }
        if(canData.length() > 0)
        {
            if(kind.equals("version"))
            {

                // The first two bytes print as decimal major and minor. Bytes 2-5 print as eight
                // hex-nibble digits, so 01 02 12 34 56 78 gives "1.2.12345678".
                StringBuilder versionPacket = new StringBuilder();
                versionPacket.append(canData.charAt(0)&0xFF);
                versionPacket.append('.');
                versionPacket.append(canData.charAt(1)&0xFF);
                versionPacket.append('.');
                versionPacket.append(Character.forDigit((canData.charAt(2)>>4)&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(2))&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(3)>>4)&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(3))&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(4)>>4)&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(4))&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(5)>>4)&0x0F, 16));
                versionPacket.append(Character.forDigit((canData.charAt(5))&0x0F, 16));
                ret = versionPacket.toString();

            }else{
                ret = canData.toString();
            }
            return ret;

        }
        // Nothing was collected. A leading 0 byte means an empty string, and a leading 0xFF means
        // no answer.
        if(bytes[0]==0)
        {
            return "";
        }
        return "ANR";
    }


    private static String buildMemberList(int address)
    {
        String result ="[";

        // The value is read as a 16-bit membership mask, with bit n meaning address n. Bits above
        // 15 are ignored.
        for(int i=0; i < 16; i++)
        {
            if(i>0) result +=",";
            result += "{\"address\":"+i+",\"member\":";
            if((address&0x01)==0x01){
                result +="\"yes\"}";
            }else{
                result +="\"no\"}";
            }
            address >>=1;
        }
        result +="]";
        return result;
    }


    private static String buildTypeList(int value)
    {
        String result =  "[";
        String comma = "";

        if((value&0x02)==0x02)
        {
            result +="{\"type\":\"CT\"}";
            comma = ",";
        }
        if((value&0x01)==0x01)
        {
            result += comma + "{\"type\":\"XY\"}";
            comma = ",";
        }
        int pnTotal;
        // Bits 2-4 give the PN total, 0-7.
        if((pnTotal = (value&0x1C)>>2 & 0x07)!=0)
        {
            result += comma + "{\"type\":\"PN\",\"total\":"+pnTotal+"}";
            comma = ",";
        }
        int rgbwafTotal;
        // Bits 5-7 give the RGBWAF total, 0-7.
        if((rgbwafTotal = (value&0xE0)>>5 & 0x07)!=0)
        {
            result += comma + "{\"type\":\"RGBWAF\",\"total\":"+rgbwafTotal+"}";

        }

        result +="]";
        return result;
    }




    private static String buildSlTypes(int[]slTypes)
    {
        String result = "[";
        String comma = "";
        boolean anr = true;

        for(int i=0; i< 3; i++){
            // Each of the three slots is reported only if it is not -1. Slots 0 and 1 have fixed
            // names, and slot 2 appends its own value. If every slot is -1 the result is "ANR".
            if(slTypes[i]==-1) continue;
            if(i==0){
                result +=comma+"{\"type\":\"SL-DT8\"}";
                anr = false;
            }else if(i==1){
                result +=comma+"{\"type\":\"SL-LEDM\"}";
                anr = false;
            }else{
                result +=comma+"{\"type\":\"SL-UN"+slTypes[i]+"\"}";
                anr = false;
            }
            comma = ",";
        }
        result +="]";
        if(anr) return "\"ANR\"";

        return result;
    }



    private static String deviceModelName(int inData, int subData)
    {
        String modelName = "ANR";
        int model = -1;

        if(inData==-1){
            return modelName;
        }

        // A zero main code takes the model from the sub code: 0, 1 and 4 map to fixed models, and
        // any other value maps to 101. If the sub code is -1, the model stays -1 and is named
        // "SL-UN".
        if(inData==0){

            if(subData!=-1)
            {
                if(subData==0){
                    model = 100;
                }else if(subData==1){
                    model = 107;
                }else if(subData==4){
                    model = 102;
                }else{
                    model = 101;

                }
            }


        }else{
            model = inData;
        }

        switch(model)
        {

            case 6:
                modelName = "SL-LEDM";
                break;

            case 8:
                modelName = "SL-DT8";
                break;

            case 100:
                modelName = "SL-SW";
                break;

            case 101:
                modelName = "SL-DSW";
                break;

            case 102:
                modelName = "SL-FAN";
                break;

            case 103:
                modelName = "SL-CMC";
                break;

            case 104:
                modelName = "SL-DLC";
                break;

            case 105:
                modelName = "SL-IRB";
                break;

            case 106:
                modelName = "SL-AIRC";
                break;

            case 107:
                modelName = "SL-PLUG";
                break;

            case 108:
                modelName = "SL-WLC";
                break;

            case 255:
                modelName = "SL-MULTI";
                break;


            default:
                modelName = "SL-UN";
                break;


        }

        return modelName;
    }


    public String parsePacket(String sldevObj, String islandOutObj, String pkt)
    {

        JSONObject request = new JSONObject(sldevObj);
        JSONObject template =new JSONObject(islandOutObj);

        return fillResponseTemplate(request, template, pkt);
    }


    private static JSONObject applyGroupName(JSONObject response, JSONObject island, JSONObject groupName, JSONObject payload, JSONObject group, int groupID)
    {
        payload.put("groupinfo", groupName);

        String name = group.getString("name");

        // Empty names are accepted as well as names of 2-25 characters. An empty name also resets
        // the groups list.
        if(name.length() >= 2 && name.length() <= 25 || "".equals(name) )
        {
            groupName.put("group"+groupID, name);
            if("".equals(name))
            {
                island.put("groups", new JSONArray("[]"));
            }

        }else
        {
            response.put("status", "fail");
            response.put("msg", "valid Group Name is 2-25 characters");

        }

        return payload;
    }


    private JSONObject applyScene(JSONObject response, JSONObject groupName, JSONObject payload, JSONObject group, int groupID)
    {
        payload.put("groupinfo", groupName);

        JSONObject scene = group.getJSONObject("scenes");

        if(scene.has("address"))
        {
            int address = scene.getInt("address");

            // Scene addresses are 0-15, and node and short addresses are 0-63. An address out of
            // range marks the whole packet as failed but does not throw.
            if(checkRange(address, 0,15) < 0)
            {

                scene.put("address", "Invalid Address");
                response.put("status", "fail");
                response.put("msg", "Invalid scene address");

            }else
            {
                if(scene.has("name"))
                {
                    String name = scene.getString("name");
                    // "?" requests the current scene name. The key is stored so the reply can be
                    // matched to it, and the outgoing name becomes the query marker.
                    if("?".equals(name))
                    {
                        groupName.put("group"+groupID+"scene"+address, "?");
                        sceneNameKey = "group"+groupID+"scene"+address;
                        scene.put("name", "GETscenename");

                    } else if(name.length() >= 2 && name.length() <= 25 || "".equals(name) )
                    {
                        groupName.put("group"+groupID+"scene"+address, name);
                        if("".equals(name))
                        {
                            group.put("scenes", new JSONArray("[]"));
                        }
                    }else{
                        response.put("status", "fail");
                        response.put("msg", "valid Scene Name is 2-25 characters");

                    }

                }else{
                    response.put("status", "fail");
                    response.put("msg", "Scene name is missing");

                }
            }

        }else{

            response.put("status", "fail");
            response.put("msg", "Scene address is missing");

        }


        return payload;

    }


    private JSONObject applyNode(JSONObject response, JSONObject groupName, JSONObject payload, JSONObject group, int groupID)
    {
        payload.put("groupinfo", groupName);

        JSONObject node = group.getJSONObject("config_nodes");

        if(node.has("address"))
        {
            int address = node.getInt("address");

            if(checkRange(address, 0,63) < 0)
            {

                node.put("address", "Invalid Address");
                response.put("status", "fail");
                response.put("msg", "Invalid node address");

            }else
            {
                if(node.has("name"))
                {
                    String name = node.getString("name");
                    if("?".equals(name))
                    {
                        groupName.put("group"+groupID+"node"+address, "?");
                        nodeNameKey = "group"+groupID+"node"+address;
                        node.put("name", "GETnodename");

                    } else if(name.length() >= 2 && name.length() <= 25 || "".equals(name) )
                    {
                        groupName.put("group"+groupID+"node"+address, name);
                        if("".equals(name))
                        {
                            group.put("node", new JSONArray("[]"));
                        }
                    }else{
                        response.put("status", "fail");
                        response.put("msg", "valid Node Name is 2-25 characters");

                    }

                }else{
                    response.put("status", "fail");
                    response.put("msg", "Node name is missing");

                }
            }

        }else{

            response.put("status", "fail");
            response.put("msg", "Node address is missing");

        }


        return payload;

    }


    private List<DaliphyPkt> buildAddressPackets(JSONObject response, JSONObject node, int nodeAddress, int busId, List<DaliphyPkt> packets, DaliphyPkt pkt)
    {
        int shortAddress = node.getInt("shortaddress");
        if(checkRange(shortAddress, 0,63) < 0)
        {
            node.put("shortaddress", "invalid address");
            response.put("status", "fail");
            response.put("msg", "Invalid short address");
            // When validation fails, no packets are added and the list is returned unchanged.
            return packets;
        }

        // The short address goes into the command frame as (address << 1) | 1, which sets the
        // command bit used in the address bytes above.
        packets.add(DaliphyPkt.create(busId, 0xA3,shortAddress<<1 | 1,0,120));


        packets.add(DaliphyPkt.create(busId,(nodeAddress<<1)|1,0x80,0,40));

        packets.add(DaliphyPkt.create(busId,(nodeAddress<<1)|1,0x80,0,120));



        packets.add(DaliphyPkt.create(busId, shortAddress<<1 | 1,0xA0,0x80,120));


        node.put("address", shortAddress);

        // The short address is replaced by a tag holding the zero-padded packet count. For
        // example, 4 packets give "Aktno0004".
        node.put("shortaddress", String.format("Aktno%04d", packets.size()));

        return packets;

    }

/**
 * Turns JSON configuration and scheduler requests into DaliphyPkt sequences and JSON request
 * objects. Problems are reported by writing "status" and "msg" into response, not by throwing.
 */


	@SuppressWarnings("unused")
	private List<DaliphyPkt> buildNodeAdvancePackets(JSONObject response, int nodeAddress, int busId, List<DaliphyPkt> ret, DaliphyPkt pkt,
			JSONArray advance) {
		int byteCount = 0;
		String attribute = "";
		String prefix = "";
		for (int o = 0; o < advance.length(); o++) {
			JSONObject entry = advance.getJSONObject(o);
			// The query branches only set these values. The read packets are queued once, after
			// all keys of the entry have been handled.
			int readpkt = -1;// 1 - read the value selected by opr
			int opr = 0;
			int val = 0;
			
			if (entry.has("build")) {
				String tempval = entry.getString("build");
				if ("?".equals(tempval)) {
					attribute = "build";
					opr = 0x1F;
					val = 0x00;
					readpkt = 1;
					byteCount = 26;
					prefix = "qrbul";
				} else {
					response.put("status", "fail");
					response.put("msg", "Invalid Key Value");
				}
			}
			if (entry.has("version")) {
				String tempval = entry.getString("version");
				if ("?".equals(tempval)) {
					attribute = "version";
					opr = 0x39;
					val = 0x00;
					readpkt = 1;
					byteCount = 6;
					prefix = "qrver";
				} else {
					response.put("status", "fail");
					response.put("msg", "Invalid Key Value");
				}
			}
			if (entry.has("type")) {
				String tempval = entry.getString("type");
				if ("?".equals(tempval)) {
					attribute = "type";
					opr = 0x0F;
					val = 0x00;
					readpkt = 1;
					byteCount = 16;
					prefix = "qrtyp";
				} else {
					response.put("status", "fail");
					response.put("msg", "Invalid Key Value");
				}
			}
			if (entry.has("name")) {
				String nam = entry.getString("name");
				if ("?".equals(nam)) {
					attribute = "name";
					opr = 0xD8;
					val = 0x02;
					readpkt = 1;
					byteCount = 32;
					prefix = "qrnam";
				} else if (nam.length() < 2 || nam.length() >= 32) {
					response.put("status", "fail");
					response.put("msg", "Invalid name length");
				} else {
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xA3, 0x02, 0x00, 0x78));
					// Every command to the node goes out twice, first with 0x28 and then with
					// 0x78. Keep both packets and keep their order.
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC7, 0x55, 0x80, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xA3, 0xD8, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x78));
					// One packet per character, followed by a 0x00 packet that ends the string.
					for (int n =0;n<nam.length();n++){
						ret.add(DaliphyPkt.create(busId, 0xC7, nam.charAt(n), 0x80, 0x78));
						}
					ret.add(DaliphyPkt.create(busId, 0xC7, 0x00, 0x80, 0x78));
				}
			}

			if (entry.has("location")) {
				String loc = entry.getString("location");
				if ("?".equals(loc)) {
					attribute = "location";
					prefix = "qrloc";
					opr = 0xB8;
					val = 0x02;
					readpkt = 1;
					byteCount = 32;
				} else if (loc.length() < 2 || loc.length() >= 32) {
					response.put("status", "fail");
					response.put("msg", "Invalid name length");
				} else {
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xA3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC7, 0x55, 0x80, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xA3, 0xB8, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x78));
					for (int n =0;n<loc.length();n++){
						ret.add(DaliphyPkt.create(busId, 0xC7, loc.charAt(n), 0x80, 0x78));
						}
					ret.add(DaliphyPkt.create(busId, 0xC7, 0x00, 0x80, 0x78));
				}
			}
			
			if (entry.has("led_intensity")) {
				JSONObject led = entry.getJSONObject("led_intensity");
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
						response.put("status", "fail");
						led.put("off", "Invalid Value");
						response.put("msg", "Invalid Value of off");
						flg = -1;
					} else {
						// The converted value is scaled back to 0 to 100 and rounded. For example,
						// a converted "127" gives 50.
						dark = (int) Math.round(Integer.parseInt(percentTo254(off)) * 100.0 / 254.0);
					}
				} else {
					response.put("status", "fail");
					response.put("msg", "Invalid Key");
					flg = -1;
				}
				if (led.has("on")) {
					String on1 = led.getString("on");
					if ("?".equals(on1)) {
						if (flg != 1) {
							flg = -1;
							response.put("status", "fail");
							response.put("msg", "Invalid Format");
						}
					} else if ("".equals(percentTo254(on1))) {
						response.put("status", "fail");
						led.put("on", "Invalid Value");
						response.put("msg", "Invalid Value of on");
						flg = -1;
					} else {
						on = (int) Math.round(Integer.parseInt(percentTo254(on1)) * 100.0 / 254.0);
						if (flg != 0) {
							flg = -1;
							response.put("status", "fail");
							response.put("msg", "Invalid Format");
						}
					}
				} else {
					response.put("status", "fail");
					response.put("msg", "Invalid Key");
					flg = -1;
				}
				
				if (flg == 1) {
					// Clears any read that an earlier key of this entry selected, so
					// "led_intensity" reports through its own markers only.
					attribute = "";
					readpkt = -1;
					ret.add(DaliphyPkt.create(busId, 0xA3, 0x10, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x01, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xC5, 0x80, 0x78));
					// The marker stores ret.size() taken right after the add, which is the 1-based
					// position of the query packet whose reply holds this value. For example, with
					// 2 packets already in ret, "off" becomes "SHktno0003".
					led.put("off", String.format("SHktno%04d", ret.size()));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xC5, 0x80, 0x78));
					led.put("on", String.format("SHktno%04d", ret.size()));
				}else if (flg == 0) {
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x01, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xA3, 0x02, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC7, 0x55, 0x80, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xA3, 0x10, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC3, 0x01, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x81, 0x00, 0x78));
					// Sent as two consecutive data packets: dark first, then on.
					ret.add(DaliphyPkt.create(busId, 0xC7, dark, 0x80, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC7, on, 0x80, 0x78));
				}
			}

			if (entry.has("device_mode")) {
				String mode = entry.getString("device_mode");
				if ("?".equals(mode)) {
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xA7, 0x80, 0x78));
					// Replaces the request value with the position of the query packet, so the
					// reply can be matched later. For example, with ret size 7 this gives
					// "devmode0007".
					entry.put("device_mode", String.format("devmode%04d", ret.size()));
				} else {
					int modeval = -1;
					if ("Wired".equals(mode)) {
						modeval = 0x02;
					} else if ("WiFi".equals(mode)) {
						modeval = 0x01;
					} else if ("Auto".equals(mode)) {
						modeval = 0x03;
					} else {
						response.put("status", "fail");
						response.put("msg", "Invalid Value");
					}
					// Unknown values leave modeval at -1, so no packets are queued.
					if (modeval > 0) {
						ret.add(DaliphyPkt.create(busId, 0xA3, modeval, 0x00, 0x78));
						// The second packet carries 255 minus the code. For example, Wired (0x02)
						// is sent as 0x02 and then 253.
						ret.add(DaliphyPkt.create(busId, 0xC3, 255 - modeval, 0x00, 0x78));
						ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x32, 0x00, 0x28));
						ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x32, 0x00, 0x78));																							
					}
				}
			}

			if (entry.has("udp")) {
				String mode = entry.getString("udp");
				int modeval = -1;
				if ("?".equals(mode)) {
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xA7, 0x80, 0x78));
					entry.put("udp", String.format("udp%04d", ret.size()));
				} else {
					if ("enable".equals(mode)) {
						modeval = 0x04;
					} else if ("disable".equals(mode)) {
						modeval = 0x05;
					} else {
						response.put("status", "fail");
						response.put("msg", "Invalid Value");
					}
					if (modeval > 0) {
						ret.add(DaliphyPkt.create(busId, 0xA3, modeval, 0x00, 0x78));
						ret.add(DaliphyPkt.create(busId, 0xC3, 255 - modeval, 0x00, 0x78));
						ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x32, 0x00, 0x28));
						ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x32, 0x00, 0x78));
					}
				}
			}
			
			if (entry.has("reboot")) {
				String reboot = entry.getString("reboot");
				// Only the exact string "yes" triggers a reboot. Any other value is reported as
				// invalid.
				if ("yes".equals(reboot)) {
					ret.add(DaliphyPkt.create(busId, 0xA3, 0x08, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, 0xC3, 255 - 0x08, 0x00, 0x78));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x32, 0x00, 0x28));
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x32, 0x00, 0x78));
				} else {
					response.put("status", "fail");
					response.put("msg", "Invalid Value");
				}
			}

			// Queues the operation selector, then one query packet for each of byteCount bytes.
			if (readpkt == 1) {
				ret.add(DaliphyPkt.create(busId, 0xA3, opr, 0x00, 0x78));
				ret.add(DaliphyPkt.create(busId, 0xC3, val, 0x00, 0x78));
				String val1 = "";
				// one query packet per byte to read; the key records where each reply lands
				for (int m = 0; m < byteCount; m++) {
					ret.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xC5, 0x80, 0x78));
					// Each byte gets "btcnt<m>c<pos>", where pos is the 1-based position of its
					// query packet. For example, m = 0 at position 9 gives "btcnt0c0009".
					val1 += String.format("btcnt%dc%04d", m, ret.size());
				}
				
				// The value of the queried key is replaced with the prefix, the final list size,
				// and every byte marker.
				entry.put(attribute, String.format(prefix+"%04d" + val1, ret.size()));
				
			}
		}
		return ret;
	}


	/**
	 * Builds the "tinfo" request for a node's scheduler action. An action that is not readall,
	 * delete, edit or add leaves payload unchanged. The parameter payload is updated in place and
	 * also returned.
	 */
	private JSONObject handleNodeScheduler(JSONObject payload, JSONObject settings, int nodeID, String deviceType) {
		JSONObject schreq = settings.getJSONObject("scheduler");
		JSONObject request = new JSONObject();
		int byte1 = 0;
		int byte2 = 0;
		if ("readall".equals(schreq.getString("action"))) {
			payload.put("tinfo", request);
			request.put("tevents", "?");
			schreq.remove("action");
			// For readall, the action is removed and replaced with "nodeID!deviceType!". For
			// example, node 3 with device "d1" gives "3!d1!".
			schreq.put("nodescheduler", nodeID + "!" + deviceType + "!");
		} else if ("delete".equals(schreq.getString("action"))) {
			payload.put("tinfo", request);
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
			payload.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			// Only the first matching key among level, state, move, speed and position is used. If
			// none is present, byte1 and byte2 stay 0.
			if(schreq.has("level")) {
				int level = scheduledLevel(payload, schreq, "level");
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
				int level = scheduledLevel(payload, schreq, "speed");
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
				int level = scheduledLevel(payload, schreq, "position");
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
			payload.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			if(schreq.has("level")) {
				int level = scheduledLevel(payload, schreq, "level");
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
				int level = scheduledLevel(payload, schreq, "speed");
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
				int level = scheduledLevel(payload, schreq, "position");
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
		return payload;
	}


	// The 0..254 value of a scheduler's "NN%" field. An invalid value is marked in the request, no
	// timer event is sent, and the exception ends the request as a failure.
	private static int scheduledLevel(JSONObject payload, JSONObject schreq, String key) {
		String value = percentTo254(schreq.getString(key));
		if ("".equals(value)) {
			payload.remove("tinfo");
			schreq.put(key, "Invalid Value");
			throw new JSONException(key + " has invalid value");
		}
		return Integer.parseInt(value);
	}


	/**
	 * Scene version of handleNodeScheduler. The target comes from the scene address rather than
	 * from a level or state.
	 */
	private static JSONObject handleSceneScheduler(JSONObject payload, JSONObject scene, int groupID) {
		int sceneAddress = scene.getInt("address");
		JSONObject schreq = scene.getJSONObject("scheduler");
		JSONObject request = new JSONObject();
		if ("readall".equals(schreq.getString("action"))) {
			payload.put("tinfo", request);
			request.put("tevents", "?");
			schreq.remove("action");
			// For readall, the action is replaced with "groupID!sceneAddress!".
			schreq.put("scenescheduler", groupID + "!" + sceneAddress + "!");
		} else if ("delete".equals(schreq.getString("action"))) {
			payload.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			request.put("hr", 0);
			request.put("min", 0);
			request.put("sec", 0);
			request.put("byte1", 0);
			request.put("byte2", 0);
			request.put("tflg", 0);
		} else if ("edit".equals(schreq.getString("action"))) {
			payload.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			// For example, groupID 2 gives byte1 0x85, and sceneAddress 4 gives byte2 0x14.
			int byte1 = (groupID << 1) + 0x81;
			int byte2 = sceneAddress+0x10;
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
			payload.put("tinfo", request);
			request.put("tevents", "set");
			request.put("id", schreq.getInt("id"));
			int byte1 = (groupID << 1) + 0x81;
			int byte2 = sceneAddress+0x10;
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
		return payload;
	}

/**
 * Turns JSON device requests into ordered lists of DaliphyPkt for one gateway and one target
 * address. The packet order in each list is the order in which they are built here.
 */


	// A "?" value queues a query packet and replaces the value with a placeholder holding the packet number.
	private List<DaliphyPkt> buildSwitchPackets(JSONObject result, JSONObject object, int nodeAddress, int busId, List<DaliphyPkt> dpList, DaliphyPkt pkt) {
		JSONObject swtch = object.getJSONObject("SL-SW");
		if (swtch.has("state")) {
			String status = swtch.getString("state");
			if ("?".equals(status)) {
				// Queries use the odd address byte (nodeAddress << 1) + 1. For example, nodeAddress 3
				// gives 7.
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 160, 128, 120));
				// The size is read after the add, so the placeholder is the 1-based position of
				// the query packet. If the list was empty, the first query becomes "Sktno0001".
				// State queries use the "S" prefix and all other queries use "Q".
				swtch.put("state", String.format("Sktno%04d", dpList.size()));

			} else if ("on".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 5, 0, 120));
			} else if ("off".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0, 0, 120));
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
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 163, 128, 120));
				swtch.put("power_on", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("power_on", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "power_on has invalid value");
			} else {
				// The value packet must come before the two command packets that follow. Those two
				// repeat the same command, first with 40 and then with 120 as the last argument.
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
			}
		}
		if (swtch.has("sys_fail")) {
			String status = swtch.getString("sys_fail");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 164, 128, 120));
				swtch.put("sys_fail", String.format("Qktno%04d", dpList.size()));

			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("sys_fail", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "sys_fail has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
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
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 176 + addr, 128, 120));
								obScene.put("level", String.format("Qktno%04d", dpList.size()));
							} else if ("".equals(status)) {
								dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 120));
							} else if ("".equals(percentTo254(status))) {
								obScene.put("level", "Invalid Value");
								result.put("status", "fail");
								result.put("msg", "level has invalid value");
							} else {
								level = Integer.parseInt(percentTo254(status));
								dpList.add(DaliphyPkt.create(busId, 163, level, 0, 120));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 120));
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
	private List<DaliphyPkt> buildPlugPackets(JSONObject result, JSONObject object, int nodeAddress, int busId, List<DaliphyPkt> dpList, DaliphyPkt pkt) {
		JSONObject swtch = object.getJSONObject("SL-PLUG");
		if (swtch.has("state")) {
			String status = swtch.getString("state");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 160, 128, 120));
				swtch.put("state", String.format("Sktno%04d", dpList.size()));

			} else if ("on".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 5, 0, 120));
			} else if ("off".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0, 0, 120));
			} else {
				swtch.put("state", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "state has invalid value");
			}
		}
		if (swtch.has("power_on")) {
			String status = swtch.getString("power_on");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 163, 128, 120));
				swtch.put("power_on", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("power_on", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "power_on has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
			}
		}
		if (swtch.has("sys_fail")) {
			String status = swtch.getString("sys_fail");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 164, 128, 120));
				swtch.put("sys_fail", String.format("Qktno%04d", dpList.size()));

			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("sys_fail", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "sys_fail has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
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
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 176 + addr, 128, 120));
								obScene.put("level", String.format("Qktno%04d", dpList.size()));
							} else if ("".equals(status)) {
								dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 120));
							} else if ("".equals(percentTo254(status))) {
								obScene.put("level", "Invalid Value");
								result.put("status", "fail");
								result.put("msg", "level has invalid value");
							} else {
								level = Integer.parseInt(percentTo254(status));
								dpList.add(DaliphyPkt.create(busId, 163, level, 0, 120));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 120));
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
	private List<DaliphyPkt> buildDimmerPackets(JSONObject result, JSONObject object, int nodeAddress, int busId, List<DaliphyPkt> dpList, DaliphyPkt pkt) {
		JSONObject swtch = object.getJSONObject("SL-DSW");
		if (swtch.has("level")) {
			String status = swtch.getString("level");
			// The level query and the state query both use command 160, but the level placeholder
			// uses the "Q" prefix and the state placeholder uses "S".
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 160, 128, 120));
				swtch.put("level", String.format("Qktno%04d", dpList.size()));

			} else if ("".equals(percentTo254(status))) {
				swtch.put("level", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "level has invalid value");
			} else {
				int level = Integer.parseInt(percentTo254(status));
				// Direct level: even address byte
				dpList.add(DaliphyPkt.create(busId, nodeAddress << 1, level, 0, 120));
			}
		}
		if (swtch.has("dim")) {
			String status = swtch.getString("dim");
			// Only the four exact strings "up", "down", "step_up" and "step_down" are accepted,
			// and matching is case-sensitive. The dim key has no query form.
			if ("up".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 1, 0, 120));
			} else if ("down".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 2, 0, 120));
			} else if ("step_up".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 3, 0, 120));
			} else if ("step_down".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 4, 0, 120));
			} else {
				swtch.put("dim", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "dim has invalid value");
			}
		}
		if (swtch.has("state")) {
			String status = swtch.getString("state");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 160, 128, 120));
				swtch.put("state", String.format("Sktno%04d", dpList.size()));
			} else if ("on".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 5, 0, 120));
			} else if ("off".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0, 0, 120));
			} else {
				swtch.put("state", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "state has invalid value");
			}
		}
		if (swtch.has("power_on")) {
			String status = swtch.getString("power_on");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 163, 128, 120));
				swtch.put("power_on", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("power_on", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "power_on has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
			}
		}
		if (swtch.has("sys_fail")) {
			String status = swtch.getString("sys_fail");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 164, 128, 120));
				swtch.put("sys_fail", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("sys_fail", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "sys_fail has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
			}
		}
		// Max and min level follow the value-then-command pattern but have no empty-string branch.
		// An empty string follows whatever percentTo254 returns.
		if (swtch.has("max_level")) {
			String status = swtch.getString("max_level");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 161, 128, 120));
				swtch.put("max_level", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("max_level", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "max_level has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 42, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 42, 0, 120));
			}
		}
		if (swtch.has("min_level")) {
			String status = swtch.getString("min_level");
			if ("?".equals(status)) {
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 162, 128, 120));
				swtch.put("min_level", String.format("Qktno%04d", dpList.size()));
			} else if ("".equals(percentTo254(status))) {
				swtch.put("min_level", "Invalid Value");
				result.put("status", "fail");
				result.put("msg", "min_level has invalid value");
			} else {
				int value = Integer.parseInt(percentTo254(status));
				dpList.add(DaliphyPkt.create(busId, 163, value, 0, 120));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 43, 0, 40));
				dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 43, 0, 120));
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
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 176 + addr, 128, 120));
								obScene.put("level", String.format("Qktno%04d", dpList.size()));

							} else if ("".equals(status)) {
								dpList.add(DaliphyPkt.create(busId, 163, 0xff, 0, 120));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 120));
							} else if ("".equals(percentTo254(status))) {
								obScene.put("level", "Invalid Value");
								result.put("status", "fail");
								result.put("msg", "level has invalid value");
							} else {
								level = Integer.parseInt(percentTo254(status));
								dpList.add(DaliphyPkt.create(busId, 163, level, 0, 120));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 40));
								dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + addr, 0, 120));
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
	private static List<DaliphyPkt> addBasePackets(List<DaliphyPkt> dpList, DaliphyPkt pkt, int nodeAddress, int busId, int detachType) {
		dpList.add(DaliphyPkt.create(busId, 163, detachType, 0, 120));
		dpList.add(DaliphyPkt.create(busId, 193, 0x06, 0, 120));
		dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 227, 0, 40));
		dpList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 227, 0, 120));
		return dpList;
	}


    /*
     * Turns the "SL-LEDM" parameters of a request into DALI packets for one device.
     * Queried values ("?") are replaced by a packet-number placeholder; invalid or
     * read-only values are marked and reported as a failure in the response.
     */
    private List<DaliphyPkt> buildLedmPackets(JSONObject response,
            JSONObject jobject,
            int nodeAddress, int busId, List<DaliphyPkt> pktList, DaliphyPkt packet) {


        // Only the "SL-LEDM" object is read. getJSONObject throws JSONException when that key is
        // missing or is not an object, so callers must check for it first. Each key below is
        // handled on its own, so one request can produce many packets. The order of the if blocks
        // sets the order of the packets.
        JSONObject keyJsonObject = jobject.getJSONObject("SL-LEDM");

        // Queried keys are rewritten in place inside keyJsonObject, so the request object becomes
        // the response template. Each placeholder is built from pktList.size() after the add,
        // which makes it the 1-based position of the query packet. For example, if two packets are
        // already queued, the query becomes packet 3 and the value becomes "Qktno0003". Reordering
        // the adds or the put would point the placeholder at the wrong packet.
        if (keyJsonObject.has("level")) {
            String level = keyJsonObject.getString("level");
            if ("?".equals(level)) {
                // The two address forms differ only in the low bit. For nodeAddress 3,
                // (nodeAddress << 1) + 1 is 7, which is used for commands and queries.
                // nodeAddress << 1 is 6, which is used only for the direct level sends below.
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA0, 128, 120));
                // getString throws if the value is not a string, so numeric JSON values are
                // rejected with an exception rather than marked invalid.
                keyJsonObject.put("level", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(percentTo254(level))) {
                keyJsonObject.put("level", "Invalid Value");
                // Failures never stop processing. Later keys still add packets, and each failure
                // overwrites "msg", so only the last failing key is reported. Packets queued
                // before a failure stay in the list.
                response.put("status", "fail");
                response.put("msg", "level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        nodeAddress << 1, Integer.parseInt(percentTo254(level)), 0, 120));
            }

        }

        // This mirrors "level" but converts with percentToDimmingValue and uses a different
        // placeholder prefix. The same query packet is sent, so the prefix is the only thing
        // telling the result handler which conversion to apply.
        if (keyJsonObject.has("logarithmic_level")) {
            String level = keyJsonObject.getString("logarithmic_level");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA0, 128, 120));
                keyJsonObject.put("logarithmic_level", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(percentToDimmingValue(level))) {
                keyJsonObject.put("logarithmic_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        nodeAddress << 1, Integer.parseInt(percentToDimmingValue(level)), 0, 120));
            }
        }

        // Dim accepts only this fixed set of words, and none of them is a query. Each word maps to
        // one command byte sent once at 120.
        if (keyJsonObject.has("dim")) {
            String level = keyJsonObject.getString("dim");
            if ("up".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 1, 0, 120));
            } else if ("down".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 2, 0, 120));
            } else if ("step_up".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 3, 0, 120));
            } else if ("step_down".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 4, 0, 120));
            } else if ("off".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0, 0, 120));
            } else if ("step_down_off".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 7, 0, 120));
            } else if ("on_step_up".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 8, 0, 120));
            } else {
                keyJsonObject.put("dim", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "dim has invalid value");
            }
        }

        // A "?" for fade_rate sends the same query as fade_time, so the two are told apart only by
        // their placeholder prefixes. For a set, the value is accepted only in 1 to 15, while
        // fade_time also accepts 0.
        if (keyJsonObject.has("fade_rate")) {
            String level = keyJsonObject.getString("fade_rate");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA5, 128, 120));
                keyJsonObject.put("fade_rate", String.format("LNBktno%04d", pktList.size()));
            } else if ("" == validateRange(level, 1, 15)) {
                keyJsonObject.put("fade_rate", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "fade_rate has invalid value");
            } else {
                // Every configuration write follows the same order. First the value packet on
                // address 163 is sent, then the store command twice, first with 40 and then with
                // 120. The value must come first, because the store commands act on it. Dropping
                // either repeat changes the sequence the bus receives.
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(validateRange(level, 1, 15)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 47, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 47, 0, 120));
            }
        }

        if (keyJsonObject.has("fade_time")) {
            String level = keyJsonObject.getString("fade_time");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA5, 128, 120));
                keyJsonObject.put("fade_time", String.format("UNBktno%04d", pktList.size()));
            } else if ("" == validateRange(level, 0, 15)) {
                keyJsonObject.put("fade_time", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "fade_time has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(validateRange(level, 0, 15)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 46, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 46, 0, 120));
            }
        }

        // "on" sends command 5, and "off" sends command 0, the same command as dim "off".
        if (keyJsonObject.has("state")) {
            String level = keyJsonObject.getString("state");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA0, 128, 120));
                keyJsonObject.put("state", String.format("Sktno%04d", pktList.size()));
            } else if ("on".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 5, 0, 120));
            } else if ("off".equals(level)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0, 0, 120));
            } else {
                keyJsonObject.put("state", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "state has invalid value");
            }
        }

        // Only "true" is accepted. Identify sends command 5 three times and then command 6.
        // "false" or any other value is reported as invalid and sends nothing.
        if (keyJsonObject.has("identify")) {
            String strValue = keyJsonObject.getString("identify");
            if ("true".equals(strValue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 5, 0, 120));
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 5, 0, 120));
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 5, 0, 120));
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 6, 0, 120));
            } else {
                keyJsonObject.put("identify", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "identify has invalid value");
            }
        }

        // The dimming_mode query sends two packets: a setup packet on 193, then the query. The
        // placeholder is taken after both, so it numbers the second packet. Setting the mode goes
        // through addBasePackets with 0x01 for linear and 0x00 for logarithmic. That is the only
        // use of the packet argument.
        if (keyJsonObject.has("dimming_mode")) {
            String dimmingMode = keyJsonObject.getString("dimming_mode");
            if ("?".equals(dimmingMode)) {
                pktList.add(DaliphyPkt.create(busId,
                        193, 0x06, 0, 120));
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xEE, 128, 120));
                keyJsonObject.put("dimming_mode", String.format("Lktno%04d", pktList.size()));
            } else if ("linear".equals(dimmingMode)) {
                addBasePackets(pktList, packet, nodeAddress, busId, 0x01);
            } else if ("logarithmic".equals(dimmingMode)) {
                addBasePackets(pktList, packet, nodeAddress, busId, 0x00);
            } else {
                keyJsonObject.put("dimming_mode", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "dimming_mode has invalid value");
            }
        }

        // An empty string is a valid input here. It writes 0xFF as the value instead of a
        // converted percentage. The "" check must stay ahead of the conversion check, or an empty
        // value would be reported as invalid.
        if (keyJsonObject.has("power_on")) {
            String strvalue = keyJsonObject.getString("power_on");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA3, 128, 120));
                keyJsonObject.put("power_on", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("power_on", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "power_on has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
            }
        }

        // sys_fail uses the same query, empty and conversion rules as power_on, with query 0xA4
        // and store command 44.
        if (keyJsonObject.has("sys_fail")) {
            String strvalue = keyJsonObject.getString("sys_fail");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA4, 128, 120));
                keyJsonObject.put("sys_fail", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("sys_fail", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "sys_fail has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
            }
        }

        // The max and min levels use store commands 42 and 43. Their queries, 0xA1 and 0xA2, take
        // no empty-string branch, so "" is reported as invalid.
        if (keyJsonObject.has("max_level")) {
            String strvalue = keyJsonObject.getString("max_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA1, 128, 120));
                keyJsonObject.put("max_level", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("max_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "max_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 42, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 42, 0, 120));
            }
        }

        if (keyJsonObject.has("min_level")) {
            String strvalue = keyJsonObject.getString("min_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA2, 128, 120));
                keyJsonObject.put("min_level", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("min_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "min_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 43, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 43, 0, 120));
            }
        }

        // The log_ keys reuse the commands of their plain counterparts and differ only in the
        // conversion and the placeholder prefix. Setting both power_on and log_power_on in one
        // request queues both writes, and the later one is sent last.
        if (keyJsonObject.has("log_power_on")) {
            String strvalue = keyJsonObject.getString("log_power_on");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA3, 128, 120));
                keyJsonObject.put("log_power_on", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_power_on", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_power_on has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 45, 0, 120));
            }
        }

        if (keyJsonObject.has("log_sys_fail")) {
            String strvalue = keyJsonObject.getString("log_sys_fail");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA4, 128, 120));
                keyJsonObject.put("log_sys_fail", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_sys_fail", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_sys_fail has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 44, 0, 120));
            }
        }

        if (keyJsonObject.has("log_max_level")) {
            String strvalue = keyJsonObject.getString("log_max_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA1, 128, 120));
                keyJsonObject.put("log_max_level", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_max_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_max_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 42, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 42, 0, 120));
            }
        }

        if (keyJsonObject.has("log_min_level")) {
            String strvalue = keyJsonObject.getString("log_min_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0xA2, 128, 120));
                keyJsonObject.put("log_min_level", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_min_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_min_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(busId,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 43, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 43, 0, 120));
            }
        }

        // Scene entries without "address" are skipped with no error. The address must be 0 to 15,
        // so for address 4 the query is 0xB4 and the store command is 0x44. Entries are processed
        // in array order, and each "?" placeholder is written into that scene object.
        if (keyJsonObject.has("scene")) {
            JSONArray scene = keyJsonObject.getJSONArray("scene");
            for (int index = 0; index < scene.length(); index++) {
                JSONObject sceneObject = scene.getJSONObject(index);
                if (sceneObject.has("address")) {
                    int address = sceneObject.getInt("address");
                    // checkRange signals a valid address with a non-negative result. An
                    // out-of-range address replaces the entry's "address" with text, and its level
                    // is not processed.
                    if (checkRange(address, 0, 15) >= 0) {
                        if (sceneObject.has("level")) {
                            String strvalue = sceneObject.getString("level");
                            if ("?".equals(strvalue)) {
                                pktList.add(DaliphyPkt.create(busId,
                                        (nodeAddress << 1) + 1, 0xB0 + address, 128, 120));
                                sceneObject.put("level", String.format("Qktno%04d", pktList.size()));
                            } else if ("".equals(strvalue)) {
                                pktList.add(DaliphyPkt.create(busId,
                                        163, 0xFF, 0, 120));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 120));
                            } else if ("".equals(percentTo254(strvalue))) {
                                sceneObject.put("level", "Invalid Value");
                                response.put("status", "fail");
                                response.put("msg", "level has invalid value");
                            } else {
                                pktList.add(DaliphyPkt.create(busId,
                                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 120));
                            }
                        } else {
                            response.put("status", "fail");
                            response.put("msg", "Wrong Key Format");
                        }
                    } else {
                        sceneObject.put("address", "invalid address");
                        response.put("status", "fail");
                        response.put("msg", "Wrong Format");
                    }
                }
            }
        }

        if (keyJsonObject.has("log_scene")) {
            JSONArray scene = keyJsonObject.getJSONArray("log_scene");
            for (int index = 0; index < scene.length(); index++) {
                JSONObject sceneObject = scene.getJSONObject(index);
                if (sceneObject.has("address")) {
                    int address = sceneObject.getInt("address");
                    if (checkRange(address, 0, 15) >= 0) {
                        if (sceneObject.has("level")) {
                            String strval = sceneObject.getString("level");
                            if ("?".equals(strval)) {
                                pktList.add(DaliphyPkt.create(busId,
                                        (nodeAddress << 1) + 1, 0xB0 + address, 128, 120));
                                sceneObject.put("level", String.format("Xktno%04d", pktList.size()));
                            } else if ("".equals(strval)) {
                                pktList.add(DaliphyPkt.create(busId,
                                        163, 0xFF, 0, 120));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 120));
                                keyJsonObject.put("log_scene", scene);
                            } else if ("".equals(percentToDimmingValue(strval))) {
                                sceneObject.put("level", "Invalid Value");
                                response.put("status", "fail");
                                response.put("msg", "level has invalid value");
                            } else {
                                pktList.add(DaliphyPkt.create(busId,
                                        163, Integer.parseInt(percentToDimmingValue(strval)), 0, 120));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x40 + address, 0, 120));
                            }
                        } else {
                            response.put("status", "fail");
                            response.put("msg", "Wrong Key Format");
                        }
                    } else {
                        sceneObject.put("address", "invalid address");
                        response.put("status", "fail");
                        response.put("msg", "Wrong Format");
                    }
                }
            }
        }

        // These status keys are read-only. Only "?" queues a query, and any other value replaces
        // the key with "ReadOnly" and marks the response failed. The placeholder prefixes differ
        // between keys, so a result handler has to match on the prefix.
        if (keyJsonObject.has("node_stat")) {
            if ("?".equals(keyJsonObject.getString("node_stat"))) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0x90, 128, 120));
                keyJsonObject.put("node_stat", String.format("Pktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("node_stat", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "node_stat is read only parameter");
            }
        }

        if (keyJsonObject.has("lamp_failure")) {
            if ("?".equals(keyJsonObject.getString("lamp_failure"))) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0x92, 128, 120));
                keyJsonObject.put("lamp_failure", String.format("Fktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("lamp_failure", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "lamp_failure is read only parameter");
            }
        }

        if (keyJsonObject.has("lamp_pon")) {
            if ("?".equals(keyJsonObject.getString("lamp_pon"))) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0x93, 128, 120));
                keyJsonObject.put("lamp_pon", String.format("Fktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("lamp_pon", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "lamp_pon is read only parameter");
            }
        }

        if (keyJsonObject.has("phy_min_level")) {
            if ("?".equals(keyJsonObject.getString("phy_min_level"))) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0x9A, 128, 120));
                keyJsonObject.put("phy_min_level", String.format("Qktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("phy_min_level", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "phy_min_level is read only parameter");
            }
        }

        // This sends the same query, 0x9A, as phy_min_level, and only the "X" prefix marks the
        // result for the logarithmic form.
        if (keyJsonObject.has("log_phy_min_level")) {
            if ("?".equals(keyJsonObject.getString("log_phy_min_level"))) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0x9A, 128, 120));
                keyJsonObject.put("log_phy_min_level", String.format("Xktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("log_phy_min_level", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "log_phy_min_level is read only parameter");
            }
        }

        if (keyJsonObject.has("power_failure")) {
            if ("?".equals(keyJsonObject.getString("power_failure"))) {
                pktList.add(DaliphyPkt.create(busId,
                        (nodeAddress << 1) + 1, 0x9B, 128, 120));
                keyJsonObject.put("power_failure", String.format("Fktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("power_failure", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "power_failure is read only parameter");
            }
        }

        // The returned list is the same pktList that was passed in, now with packets appended. The
        // caller owns it, and packet numbers in the placeholders count from its original start.
        return pktList;
    }


    /**
     * processed/validated fan tlv data is converted to Daliphy Packets and appneded to writeLst
     *
     * @param respObj:         response json, receives status and msg on failure
     * @param jsonObj:         processed json from js/device holding the "SL-FAN" tag
     * @param nodeAddress:     short address of the node
     * @param busId:           bus of Daliphy packet
     * @param writeLst:        the Daliphy packets appended to writeLst will be returned
     * @param daliphyResponse: not used here
     * @return List<DaliphyPkt>: list of daliphy packets
     */
    private List<DaliphyPkt> buildFanPackets(JSONObject respObj, JSONObject jsonObj, int nodeAddress, int busId, List<DaliphyPkt> writeLst, DaliphyPkt daliphyResponse) {
        // Each recognised key in "SL-FAN" appends its own packets in the order checked below. One
        // request can produce many packets. Invalid keys add nothing, but they set status "fail"
        // on respObj.
        JSONObject curtainObj;
        curtainObj = jsonObj.getJSONObject("SL-FAN");
        if (curtainObj.has("speed")) {
            String speedValue = curtainObj.getString("speed");
            if ("?".equals(speedValue)) {
                // Query. The field's value is replaced by a tag holding writeLst.size() after the
                // add, which is the 1-based position of this packet. A later step can use it to
                // match the reply to the field. The same pattern is used for every "?" in this
                // class.
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 0xa0, 0x80, 120));
                curtainObj.put("speed", String.format("Qktno%04d", writeLst.size()));
            } else if ("increase".equals(speedValue))
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 1, 0x00, 120));
            else if ("decrease".equals(speedValue))
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 2, 0x00, 120));
            else if ("step_up".equals(speedValue))
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 3, 0x00, 120));
            else if ("step_down".equals(speedValue))
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 4, 0x00, 120));
            else if ("".equals(percentTo254(speedValue))) {
                curtainObj.put("speed", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "speed has invalid value");
            } else {
                // percentTo254 is called twice for the same text, once to validate it and once to
                // parse it. Its empty-string result is the only failure signal the parse relies
                // on.
                int value = Integer.parseInt(percentTo254(speedValue));
                // A plain level write goes to the even address (nodeAddress << 1). Commands and
                // queries use the odd address (nodeAddress << 1) + 1. For example, nodeAddress 3
                // gives address 6 for levels and 7 for commands.
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1)), value, 0x00, 120));
            }
        }
        if (curtainObj.has("state")) {
            String text = curtainObj.getString("state");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 0xa0, 0x80, 120));
                curtainObj.put("state", String.format("Sktno%04d", writeLst.size()));
            } else if ("on".equals(text))
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 5, 0x00, 120));
            else if ("off".equals(text))
                writeLst.add(DaliphyPkt.create(busId, ((nodeAddress << 1) + 1), 6, 0x00, 120));
            else {
                curtainObj.put("state", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "state has invalid value");
            }
        }
        if (curtainObj.has("power_on")) {
            String text = curtainObj.getString("power_on");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 163, 0x80, 120));
                curtainObj.put("power_on", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(text)) {
                // Stored settings use three packets in a fixed order. First the value goes to
                // address 163, then the command is sent twice to the odd address, with last
                // argument 40 and then 120. Reordering them changes what reaches the device.
                writeLst.add(DaliphyPkt.create(busId, 163, 0xff, 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 45, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 45, 0x00, 120));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("power_on", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "power_on has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(busId, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 45, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 45, 0x00, 120));
            }

        }

        if (curtainObj.has("sys_fail")) {
            String text = curtainObj.getString("sys_fail");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 164, 0x80, 120));
                curtainObj.put("sys_fail", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, 163, 0xff, 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 44, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 44, 0x00, 120));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("sys_fail", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "sys_fail has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(busId, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 44, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 44, 0x00, 120));
            }
        }

        if (curtainObj.has("max_level")) {
            String text = curtainObj.getString("max_level");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 161, 0x80, 120));
                curtainObj.put("max_level", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("max_level", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "max_level has invalid value");
            } else {
                // Unlike power_on and sys_fail, an empty string here goes through percentTo254.
                // Whatever that returns for "" decides whether it is rejected.
                writeLst.add(DaliphyPkt.create(busId, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 42, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 42, 0x00, 120));
            }
        }
        if (curtainObj.has("min_level")) {
            String text = curtainObj.getString("min_level");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 162, 0x80, 120));
                curtainObj.put("min_level", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("min_level", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "min_level has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(busId, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 43, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), 43, 0x00, 120));
            }
        }

        // The scene handling here is identical to the curtain version in buildCurtainPackets. A
        // change to one should be mirrored in the other.
        if (curtainObj.has("scene")) {
            JSONArray arr = curtainObj.getJSONArray("scene");
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                int address = 0;
                if (obj.has("address")) {
                    address = obj.getInt("address");
                    // Scene addresses are accepted only when checkRange returns a non-negative
                    // result for the range 0 to 15. Entries without an "address" key are skipped,
                    // and respObj is left untouched.
                    if (checkRange(address, 0, 15) >= 0) {
                        if (obj.has("level")) {
                            String text = obj.getString("level");
                            if ("?".equals(text)) {
                                // Scene queries use command address + 176 and scene stores use
                                // address + 64. For example, scene 2 is queried with 178 and
                                // stored with 66.
                                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), address + 176, 0x80, 120));
                                obj.put("level", String.format("Qktno%04d", writeLst.size()));
                            } else if ("".equals(text)) {
                                writeLst.add(DaliphyPkt.create(busId, 163, 0xff, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), address + 64, 0x00, 120));
                            } else if ("".equals(percentTo254(text))) {
                                // Failures are written into respObj but the loop carries on. Later
                                // entries may still add packets, and a later failure overwrites an
                                // earlier "msg".
                                obj.put("level", "Invalid Value");
                                respObj.put("status", "fail");
                                respObj.put("msg", "level has invalid value");
                            } else {
                                writeLst.add(DaliphyPkt.create(busId, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(busId, (((nodeAddress << 1)) + 1), address + 64, 0x00, 120));
                            }
                        } else {
                            respObj.put("status", "fail");
                            respObj.put("msg", "Wrong Key Format");
                        }
                    } else {
                        obj.put("address", "invalid address");
                        respObj.put("status", "fail");
                        respObj.put("msg", "Wrong Format");
                    }
                }
            }
        }

        return writeLst;
    }


    /**
     * processed/validated curtain tlv data is converted to Daliphy Packets and appended to
     * writeLst
     *
     * @param respObj:         response json, receives status and msg on failure
     * @param jsonObj:         processed json from js/device holding the "SL-CMC" tag
     * @param nodeAddress:     short address of the node
     * @param busId:           bus of Daliphy packet
     * @param writeLst:        the Daliphy packets appended to writeLst will be returned
     * @param daliphyResponse: not used here
     * @return List<DaliphyPkt>: list of daliphy packets
     */
    private List<DaliphyPkt> buildCurtainPackets(JSONObject respObj, JSONObject jsonObj, int nodeAddress, int busId, List<DaliphyPkt> writeLst, DaliphyPkt daliphyResponse) {
        // Same layout as buildFanPackets, for "SL-CMC". The only key that is both a query and a
        // set is position. Motor timing needs swing_time and start_time together.
        JSONObject curtainObj;
        curtainObj = jsonObj.getJSONObject("SL-CMC");
        if (curtainObj.has("state")) {
            // Only "?" is accepted for state. Any other value, including "on" or "off", is
            // reported as invalid.
            if ("?".equals(curtainObj.getString("state"))) {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xa0, 0x80, 120));
                curtainObj.put("state", String.format("Cktno%04d", writeLst.size()));
            } else {
                curtainObj.put("state", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "state has invalid value");
            }
        }
        if (curtainObj.has("position")) {
            String text = curtainObj.getString("position");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xa0, 0x80, 120));
                curtainObj.put("position", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("position", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "position has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1), Integer.parseInt(percentTo254(text)), 0x00, 120));
            }
        }
        if (curtainObj.has("move")) {
            String text = curtainObj.getString("move");
            // move accepts only "open" and "close". It has no "?" query branch, so "?" is reported
            // as invalid.
            if ("open".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 10, 0x00, 120));
            } else if ("close".equals(text)) {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 11, 0x00, 120));
            } else {
                curtainObj.put("move", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "move has invalid value");
            }
        }
        if (curtainObj.has("scene")) {
            JSONArray arr = curtainObj.getJSONArray("scene");
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                int address = 0;
                if (obj.has("address")) {
                    address = obj.getInt("address");
                    if (checkRange(address, 0, 15) >= 0) {
                        if (obj.has("level")) {
                            String text = obj.getString("level");
                            if ("?".equals(text)) {
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, address + 176, 0x80, 120));
                                obj.put("level", String.format("Qktno%04d", writeLst.size()));
                            } else if ("".equals(text)) {
                                writeLst.add(DaliphyPkt.create(busId, 163, 0xff, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, address + 64, 0x00, 120));
                            } else if ("".equals(percentTo254(text))) {
                                obj.put("level", "Invalid Value");
                                respObj.put("status", "fail");
                                respObj.put("msg", "level has invalid value");
                            } else {
                                writeLst.add(DaliphyPkt.create(busId, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, address + 64, 0x00, 120));
                            }
                        } else {
                            respObj.put("status", "fail");
                            respObj.put("msg", "Wrong Key Format");
                        }
                    } else {
                        obj.put("address", "invalid address");
                        respObj.put("status", "fail");
                        respObj.put("msg", "Wrong Format");
                    }
                }
            }
        }
        if (curtainObj.has("motor")) {
            JSONObject motorObj = curtainObj.getJSONObject("motor");
            int swingIndex = 0;
            int startIndex = 0;
            // 1: both values queried, 2: both values set, -1: invalid
            int mode;
            if (motorObj.has("swing_time")) {
                String swingTime = motorObj.getString("swing_time");
                if (!"?".equals(swingTime)) {
                    mode = 2;
                    // A linear search over the 64 entries of swingTimes. If nothing matches,
                    // swingIndex ends at 64, and the check below treats that as invalid.
                    for (swingIndex = 0; swingIndex < ConstantsCurtain.swingTimes.length; swingIndex++) {
                        if (swingTime.equals(ConstantsCurtain.swingTimes[swingIndex])) {
                            break;
                        }
                    }
                    if (swingIndex >= ConstantsCurtain.swingTimes.length) {
                        motorObj.put("swing_time", "invalid value");
                        respObj.put("status", "fail");
                        respObj.put("msg", "swing_time has invalid value");
                        mode = -1;
                    }
                } else {
                    mode = 1;
                }
            } else {
                mode = -1;
                respObj.put("status", "fail");
                respObj.put("msg", "Wrong Key Format");
            }
            // Both keys must agree. Both "?" keeps mode 1 (query), both valid values keep mode 2
            // (set), and any mix ends as -1. A mix sends no packet and writes no failure message
            // to respObj.
            if (mode > 0) {
                if (motorObj.has("start_time")) {
                    String startTime = motorObj.getString("start_time");
                    if (!"?".equals(startTime)) {
                        // Same search over the 4 startTimes entries. If nothing matches,
                        // startIndex ends at 4.
                        for (startIndex = 0; startIndex < ConstantsCurtain.startTimes.length; startIndex++) {
                            if (startTime.equals(ConstantsCurtain.startTimes[startIndex])) {
                                break;
                            }
                        }
                        if (startIndex >= ConstantsCurtain.startTimes.length) {
                            motorObj.put("start_time", "invalid value");
                            respObj.put("status", "fail");
                            respObj.put("msg", "start_time has invalid value");
                            mode = -1;
                        } else if (mode != 2) {
                            mode = -1;
                        }
                    } else if (mode != 1) {
                        mode = -1;
                    }
                } else {
                    mode = -1;
                    respObj.put("status", "fail");
                    respObj.put("msg", "Wrong Key Format");
                }
            }
            if (mode == 1) {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 166, 0x80, 120));
                // Both fields get the same tag, built from the list size after the single query
                // packet. The reply to that one packet therefore answers both fields.
                motorObj.put("swing_time", String.format("qrswt%04d", writeLst.size()));
                motorObj.put("start_time", String.format("qrstt%04d", writeLst.size()));
            } else if (mode == 2) {
                // swing time index in the low 6 bits, start time index in the top 2 bits
                writeLst.add(DaliphyPkt.create(busId, 163, swingIndex & 0x3f | startIndex << 6 & 0xc0, 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 48, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 48, 0x00, 120));
            }
        }
        return writeLst;
    }


    /**
     * processed/validated door lock tlv data is converted to Daliphy Packets and appended to
     * writeLst
     *
     * @param respObj:         response json, receives status and msg on failure
     * @param jsonObj:         processed json from js/device holding the "SL-DLC" tag
     * @param nodeAddress:     short address of the node
     * @param busId:           bus of Daliphy packet
     * @param writeLst:        the Daliphy packets appended to writeLst will be returned
     * @param daliphyResponse: not used here
     * @return List<DaliphyPkt>: list of daliphy packets
     */
    private List<DaliphyPkt> buildLockPackets(JSONObject respObj, JSONObject jsonObj, int nodeAddress, int busId, List<DaliphyPkt> writeLst, DaliphyPkt daliphyResponse) {
        // Door lock request under "SL-DLC". Passcodes are converted with toBcd and sent as two
        // bytes before each command.
        JSONObject dlcObj;
        dlcObj = jsonObj.getJSONObject("SL-DLC");
        if (dlcObj.has("state")) {
            // The state key here accepts only "?". Any other value is marked invalid.
            String curtainState = dlcObj.getString("state");
            if ("?".equals(curtainState)) {
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xa0, 0x80, 120));
                dlcObj.put("state", String.format("Cktno%04d", writeLst.size()));
            } else {
                dlcObj.put("state", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "state has invalid value");
            }
        }
        if (dlcObj.has("open")) {
            String text = dlcObj.getString("open");
            // The passcode must pass validateRange for 0 to 9999 before conversion. An empty
            // result means it failed, and no packets are added.
            if ("".equals(validateRange(text, 0, 9999))) {
                dlcObj.put("open", "Invalid Passcode");
                respObj.put("status", "fail");
                respObj.put("msg", "open has invalid passcode");
            } else {
                int value = toBcd(text);
                // The converted value is split into a low byte and a high byte. If toBcd returned
                // 0x1234, lbDe would be 0x34 and hbDe 0x12. The low byte goes to 0xA3 and the high
                // byte to 0xC3, before the 0xC1 packet and the 0xe0 command pair.
                int lbDe = value % 256;
                int hbDe = value / 256;
                writeLst.add(DaliphyPkt.create(busId, (0xA3), lbDe, 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (0xC3), hbDe, 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (0xC1), 0x68, 0x00, 120));
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe0, 0x00, 40));
                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe0, 0x80, 120));
                // The tag uses the list size after all five packets, so it points at the last
                // packet, the 0xe0 one sent with 0x80.
                dlcObj.put("open", String.format("Dktno%04d", writeLst.size()));

            }
        }
        if (dlcObj.has("passcode")) {
            Object passCodeObj = dlcObj.get("passcode");
            // "passcode" may be a string or an object. As a string it must be "reset". Any other
            // value is routed to the object branch, where getJSONObject throws if the value is not
            // an object.
            if (passCodeObj instanceof String) {
                String passCode = dlcObj.getString("passcode");
                if ("reset".equals(passCode)) {
                    writeLst.add(DaliphyPkt.create(busId, (0xc1), 0x68, 0x00, 120));
                    writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe5, 0x00, 40));
                    writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe5, 0x80, 120));
                    // The reset tag is stored under "result", not "passcode", so the "reset" value
                    // itself is left in place.
                    dlcObj.put("result", String.format("pcrkt%04d", writeLst.size()));
                } else {
                    respObj.put("status", "fail");
                    respObj.put("msg", "Wrong Key Format");
                }
            } else {
                JSONObject passObj = dlcObj.getJSONObject("passcode");
                int oldpasscode = 0;
                if (passObj.has("old")) {
                    String passCode = passObj.getString("old");
                    // The old passcode is checked first. If it fails, the new one is never read
                    // and no packets are added.
                    if ("".equals(validateFourDigits(passCode, 0, 9999))) {
                        // append is used rather than put, so "result" becomes an array that
                        // collects each failure entry.
                        passObj.append("result", "Invalid");
                        respObj.put("status", "fail");
                        respObj.put("msg", "old passcode should have 4 digit numeric value only");
                    } else {
                        oldpasscode = toBcd(passCode);
                        int lbOld = oldpasscode % 256;
                        int hbOld = oldpasscode / 256;
                        if (passObj.has("new")) {
                            String passCodeN = passObj.getString("new");
                            if ("".equals(validateFourDigits(passCodeN, 0, 9999))) {
                                passObj.append("result", "invlaid");
                                respObj.put("status", "fail");
                                respObj.put("msg", "new passcode should have 4 digit numeric value only");
                            } else {
                                int value = toBcd(passCodeN);
                                int lbDe = value % 256;
                                int hbDe = value / 256;
                                // Change sequence: a 0xc5 packet, then the old passcode with the
                                // 0xe3 command, then the new one with 0xe4. Each half ends with a
                                // 0x9d query. The old code must precede the new one.
                                writeLst.add(DaliphyPkt.create(busId, (0xc5), 0x33, 0x00, 120));

                                writeLst.add(DaliphyPkt.create(busId, (0xA3), lbOld, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (0xC3), hbOld, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (0xC1), 0x68, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe3, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe3, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x9d, 0x80, 120));

                                writeLst.add(DaliphyPkt.create(busId, (0xA3), lbDe, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (0xC3), hbDe, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (0xC1), 0x68, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe4, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xe4, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0x9d, 0x80, 120));
                                // The tag uses the list size after all thirteen packets, pointing
                                // at the final 0x9d query.
                                passObj.put("result", String.format("pcnkt%04d", writeLst.size()));
                            }
                        } else {
                            respObj.put("status", "fail");
                            respObj.put("msg", "Wrong Key Format");
                        }
                    }
                } else {
                    respObj.put("status", "fail");
                    respObj.put("msg", "Wrong Key Format");
                }
            }

        }
        return writeLst;
    }

	
	// mode: 1 = query ("?"), 2 = explicit values, 3 = "any" (255), -1 = error
	private NodeRGB parseRgb(JSONObject response,JSONObject rgb,NodeRGB rgbObj,int jsonType){
		if(rgb.has("red")){
			String value=rgb.getString("red");
			if("?".equals(value)){
				rgbObj.setMode(1);
			} else if ("".equals(value)) {
				rgbObj.setRed(255);
				rgbObj.setMode(3);
			} else {
				// An empty result from percentTo254 marks an unparseable value. Only a non-empty
				// result is handed to parseInt.
				if(!"".equals(percentTo254(value))){
					rgbObj.setRed(Integer.parseInt(percentTo254(value)));
					rgbObj.setMode(2);
				} else {
					rgb.put("red","Invalid Value");
					response.put("status","fail");
					response.put("msg","red has invalid value");
					rgbObj.setMode(-1);
					return rgbObj;
				}
			}
			if(rgb.has("green")){
				value=rgb.getString("green");
				if("?".equals(value)){
					// Every later channel must use the same mode that red set, so a mix such as
					// red "50" with green "?" is rejected.
					if(rgbObj.getMode()!=1){
						rgbObj.setMode(-1);
						response.put("status","fail");
						response.put("msg","red has invalid value");
						return rgbObj;
					}
				} else if ("".equals(value)) {
					rgbObj.setGreen(255);
					if(rgbObj.getMode()!=3){
						rgbObj.setMode(-1);
						response.put("status","fail");
						response.put("msg","Wrong Key Format");
						return rgbObj;
					}
				} else {
					if(!"".equals(percentTo254(value))){
						rgbObj.setGreen(Integer.parseInt(percentTo254(value)));
						if(rgbObj.getMode()!=2){
							rgbObj.setMode(-1);
							response.put("status","fail");
							response.put("msg","Wrong Key Format");
							return rgbObj;
						}
					} else {
						rgb.put("green","Invalid Value");
						response.put("status","fail");
						response.put("msg","green has invalid value");
						rgbObj.setMode(-1);
						return rgbObj;
					}
				}
				if(rgb.has("blue")){
					value=rgb.getString("blue");
					if("?".equals(value)){
						if(rgbObj.getMode()!=1){
							rgbObj.setMode(-1);
							response.put("status","fail");
							response.put("msg","Wrong Key Format");
							return rgbObj;
						}
					} else if ("".equals(value)) {
						rgbObj.setBlue(255);
						if(rgbObj.getMode()!=3){
							rgbObj.setMode(-1);
							response.put("status","fail");
							response.put("msg","Wrong Key Format");
							return rgbObj;
						}
					} else {
						if(!"".equals(percentTo254(value))){
							rgbObj.setBlue(Integer.parseInt(percentTo254(value)));
							if(rgbObj.getMode()!=2){
								rgbObj.setMode(-1);
								response.put("status","fail");
								response.put("msg","Wrong Key Format");
								return rgbObj;
							}
						} else {
							rgb.put("blue","Invalid Value");
							response.put("status","fail");
							response.put("msg","blue has invalid value");
							rgbObj.setMode(-1);
							return rgbObj;
						}
					}
				} else {
					response.put("status","fail");
					response.put("msg","Wrong Key Format");
					rgbObj.setMode(-1);
				}
				// Only power_on, sys_fail and scene entries (jsonType 1) carry a level; the colour
				// block passes 0 and skips this check.
				if(jsonType==1){
					if(rgb.has("level")){
						value=rgb.getString("level");
						if("?".equals(value)){
							if(rgbObj.getMode()!=1){
								rgbObj.setMode(-1);
								response.put("status","fail");
								response.put("msg","Wrong Key Format");
								return rgbObj;
							}
						} else if ("".equals(value)) {
							rgbObj.setLevel(255);
							if(rgbObj.getMode()!=3){
								rgbObj.setMode(-1);
								response.put("status","fail");
								response.put("msg","Wrong Key Format");
								return rgbObj;
							}
						} else {
							if(!"".equals(percentTo254(value))){
								rgbObj.setLevel(Integer.parseInt(percentTo254(value)));
								if(rgbObj.getMode()!=2){
									rgbObj.setMode(-1);
									response.put("status","fail");
									response.put("msg","Wrong Key Format");
									return rgbObj;
								}
							} else {
								rgb.put("level","Invalid Value");
								response.put("status","fail");
								response.put("msg","level has invalid value");
								rgbObj.setMode(-1);
								return rgbObj;
							}
						}
					} else {
						response.put("status","fail");
						response.put("msg","Wrong Key Format");
						rgbObj.setMode(-1);
					}
				}
				return rgbObj;
			} else {
				response.put("status","fail");
				response.put("msg","Wrong Key Format");
				rgbObj.setMode(-1);
				return rgbObj;
			}
		} else {
			response.put("status","fail");
			response.put("msg","Wrong Key Format");
			rgbObj.setMode(-1);
			return rgbObj;
		}
	}

	
	// Adds query packets and stores, per key, the index of the packet whose reply carries the value
	private static List<DaliphyPkt> addChannelPackets(JSONObject rgb,List<DaliphyPkt> daliPkts,DaliphyPkt pkt,int nodeAddress,int busId,int cmd){
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, cmd, 0x80, 0x78));
		// The tag holds the list size right after the query packet is added, which is the 1-based
		// position of that packet. With 4 packets already queued it reads "Qktno0005". The reply
		// to that packet is matched back to this key.
		rgb.put("level", String.format("Qktno%04d",daliPkts.size()));
		
		daliPkts.add(DaliphyPkt.create(busId,0xa3, 0xe9, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xfa, 0x80, 0x78));
		rgb.put("red", String.format("Qktno%04d",daliPkts.size()));
		
		daliPkts.add(DaliphyPkt.create(busId,0xa3, 0xea, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xfa, 0x80, 0x78));
		rgb.put("green", String.format("Qktno%04d",daliPkts.size()));
		
		daliPkts.add(DaliphyPkt.create(busId,0xa3, 0xeb, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xfa, 0x80, 0x78));
		rgb.put("blue", String.format("Qktno%04d",daliPkts.size()));
		return daliPkts;
	}

	
	/**
	 * The packets are queued in a fixed order: set up, red, green, blue, then level, then the
	 * storing command cmd. Reordering them changes which value goes where.
	 */
	private static List<DaliphyPkt> addRgbPackets(NodeRGB rgbObj,List<DaliphyPkt> daliPkts,DaliphyPkt pkt,int nodeAddress,int busId,int cmd){
		daliPkts.add(DaliphyPkt.create(busId,0xa3, 0x47, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
		// (nodeAddress<<1)|0x01 sets the low bit, while nodeAddress<<1 leaves it clear. For
		// nodeAddress 3 that gives 0x07 and 0x06.
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xed, 0, 0x78));
		
		daliPkts.add(DaliphyPkt.create(busId,0xa3,rgbObj.getRed() , 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xc3,rgbObj.getGreen() , 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xc5,rgbObj.getBlue() , 0, 0x78));
		
		daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xeb, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(busId,0xa3, rgbObj.getLevel(), 0, 0x78));
		
		// This command is queued twice, first with 0x28 and then with 0x78. Every other packet
		// here uses 0x78 alone.
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, cmd, 0, 0x28));
		daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, cmd, 0, 0x78));
		return daliPkts;
	}

	
	/**
	 * A rate of 0 returns 0 so there is no division by zero. Otherwise 1000000/rate is truncated,
	 * so 50 gives 20000 and 3 gives 333333.
	 */
	private static int rateToPeriod(int rate){
		if(rate==0)
			return rate;
		return 1000000/rate;
	}

	
	private static int rateToDelay(int rate){
		if(rate==0)
			return rate;
		return 1000000/rate;
	}

	
	private List<DaliphyPkt> buildSlRgbcPackets(JSONObject response,JSONObject nodeInfo,int nodeAddress,int busId,List<DaliphyPkt> daliPkts,DaliphyPkt pkt) {
		JSONObject slrgbcData=nodeInfo.getJSONObject("SL-RGBC");
		NodeRGB rgbObj=new NodeRGB(0,0,0,0);
		if(slrgbcData.has("color")){
			JSONObject rgb=slrgbcData.getJSONObject("color");
			rgbObj=parseRgb(response, rgb,rgbObj,0);
			// Mode 1 queries only red, green and blue here, because jsonType 0 never reads a level
			// for the colour block.
			if(rgbObj.getMode()==1){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xa0, 0x80, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xa3, 0xe9, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xfa, 0x80, 0x78));
				rgb.put("red", String.format("Qktno%04d",daliPkts.size()));
				daliPkts.add(DaliphyPkt.create(busId,0xa3, 0xea, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xfa, 0x80, 0x78));
				rgb.put("green", String.format("Qktno%04d",daliPkts.size()));
				daliPkts.add(DaliphyPkt.create(busId,0xa3, 0xeb, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xfa, 0x80, 0x78));
				rgb.put("blue", String.format("Qktno%04d",daliPkts.size()));
			} else if(rgbObj.getMode()==2 || rgbObj.getMode()==3){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x05, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xa3, 0x41, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xed, 0, 0x78));
				
				daliPkts.add(DaliphyPkt.create(busId,nodeAddress<<1,rgbObj.getRed() , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xa3,0x42 , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xed, 0, 0x78));
				
				daliPkts.add(DaliphyPkt.create(busId,nodeAddress<<1,rgbObj.getGreen() , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xa3,0x44 , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xed, 0, 0x78));
				
				daliPkts.add(DaliphyPkt.create(busId,nodeAddress<<1, rgbObj.getBlue(), 0, 0x78));
			} else {
				response.put("status", "fail");
				response.put("msg","Wrong Format");
			}
		}
		if(slrgbcData.has("level")){
			String value=slrgbcData.getString("level");
			if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xA0, 0x80, 0x78));
				// The level query gets the tag "Qktno" followed by its 1-based packet position.
				// The state query below uses "Sktno" so its reply can be told apart.
				slrgbcData.put("level",String.format("Qktno%04d",daliPkts.size()));
			} else {
				// A failure here is reported under "reason", while the other checks use "msg".
				if(!"".equals(percentTo254(value))){
					daliPkts.add(DaliphyPkt.create(busId,nodeAddress<<1, Integer.parseInt(percentTo254(value)), 0, 0x78));
				} else {
					slrgbcData.put("level","Invalid Value");
					response.put("status","fail");
					response.put("reason","level has invalid value");
				}
			}
		}
		if(slrgbcData.has("state")){
			String value=slrgbcData.getString("state");
			if("on".equals(value)){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x05, 0, 0x78));
			} else if("off".equals(value)){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x00, 0, 0x78));
			} else if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xA0, 0x80, 0x78));
				slrgbcData.put("state",String.format("Sktno%04d",daliPkts.size()));
			} else {
				slrgbcData.put("state", "Invalid Value");
				response.put("status", "fail");
				response.put("msg","state has invalid value");
			}

		}
		if(slrgbcData.has("power_on")){
			JSONObject powerOn=slrgbcData.getJSONObject("power_on");
			// rgbObj carries over from the colour block. Any channel this parse does not set keeps
			// its earlier value.
			rgbObj=parseRgb(response, powerOn,rgbObj,1);
			if(rgbObj.getMode()==1){
				daliPkts=addChannelPackets(powerOn,daliPkts,pkt,nodeAddress,busId,0xa3);
			} else if(rgbObj.getMode()==2 || rgbObj.getMode()==3){
				daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, nodeAddress,busId, 0x2d);
			} else {
				response.put("status", "fail");
				response.put("msg","Wrong Format");
			}
			
		}
		if(slrgbcData.has("sys_fail")){
			JSONObject sysFail=slrgbcData.getJSONObject("sys_fail");
			rgbObj=parseRgb(response, sysFail,rgbObj,1);
			if(rgbObj.getMode()==1){
				daliPkts=addChannelPackets(sysFail,daliPkts,pkt,nodeAddress,busId,0xa4);
			} else if(rgbObj.getMode()==2 || rgbObj.getMode()==3){
				daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, nodeAddress,busId, 0x2c);
			} else {
				response.put("status", "fail");
				response.put("msg","Wrong Format");
			}	
		}
		if(slrgbcData.has("max_level")){
			String value=slrgbcData.getString("max_level");
			if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xA1, 0x80, 0x78));
				slrgbcData.put("max_level",String.format("Qktno%04d",daliPkts.size()));
			} else {
				if(!"".equals(percentTo254(value))){
					// The limit value is queued first with 0xa3, and the store command follows it
					// twice.
					daliPkts.add(DaliphyPkt.create(busId,0xa3, Integer.parseInt(percentTo254(value)), 0, 0x78));
				    daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x2a, 0, 0x28));
				    daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x2a, 0, 0x78));
				} else {
					slrgbcData.put("max_level", "Invalid Value");
					response.put("status", "fail");
					response.put("msg","max_level has invalid value");
				}
			}
		}
		if(slrgbcData.has("min_level")){
			String value=slrgbcData.getString("min_level");
			if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0xA2, 0x80, 0x78));
				slrgbcData.put("min_level",String.format("Qktno%04d",daliPkts.size()));
			} else {
				if(!"".equals(percentTo254(value))){
					daliPkts.add(DaliphyPkt.create(busId,0xa3, Integer.parseInt(percentTo254(value)), 0, 0x78));
				    daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x2b, 0, 0x28));
				    daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, 0x2b, 0, 0x78));
				} else {
					slrgbcData.put("min_level", "Invalid Value");
					response.put("status", "fail");
					response.put("msg","min_level has invalid value");
				}
			}
		}
		if(slrgbcData.has("scene")){
			JSONArray scene=slrgbcData.getJSONArray("scene");
			for(int idx=0;idx<scene.length();idx++){
				JSONObject sceneObj=scene.getJSONObject(idx);
				// A scene entry with no "address" key is skipped without marking any failure.
				if(sceneObj.has("address")){
					int sceneAddress=sceneObj.getInt("address");
					// Scene addresses must be in the range 0..15. The query command is
					// 0xb0+address and the store is 0x40+address, so address 5 gives 0xb5 and
					// 0x45.
					if(checkRange(sceneAddress,0,15)>=0){
						rgbObj=parseRgb(response, sceneObj,rgbObj,1);
						if(rgbObj.getMode()==1){
							daliPkts=addChannelPackets(sceneObj,daliPkts,pkt,nodeAddress,busId,sceneAddress+0xb0);
						} else if(rgbObj.getMode()==2){
							daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, nodeAddress,busId, sceneAddress+0x40);
						} else if(rgbObj.getMode()==3) {
							daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, nodeAddress,busId, sceneAddress+0x40);
							daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, sceneAddress+0x50, 0, 0x28));
							daliPkts.add(DaliphyPkt.create(busId,(nodeAddress<<1)|0x01, sceneAddress+0x50, 0, 0x78));
						} else {
							response.put("status", "fail");
							response.put("msg","Wrong Format");
						}
					} else {
						// The bad address is overwritten in the request, so the reply shows which
						// entry was rejected.
						sceneObj.put("address", "invalid address");
						response.put("status", "fail");
						response.put("msg","Wrong Format");
					}
				}
			}
		}
		// Failures are recorded in response, but the packets already queued for the valid keys are
		// still returned.
		return daliPkts;
	}


	// Query answers are filled in later: each "?" value is replaced by a
	// placeholder holding the index of the packet whose response carries it.
	private List<DaliphyPkt> buildWctPackets(JSONObject returndata,
			JSONObject data, int nodeAddress, int busId,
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
						.add(DaliphyPkt.create(busId, 163, 2, 0, 120));

				packetslist.add(DaliphyPkt.create(busId, 193, 8, 0,
						120));

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 250, 128, 120));
				// Taken before the next packet is added, so this is that packet's 0-based index.
				// Starting from an empty list, three packets give "Pktno0003", and the packet
				// added next sits at index 3.
				String lastaddrto_slwct = String
						.format("Pktno%04d", packetslist.size());

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 152, 128, 120));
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
						.add(DaliphyPkt.create(busId, 163, 2, 0, 120));

				packetslist.add(DaliphyPkt.create(busId, 193, 8, 0,
						120));

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 250, 128, 120));

				String lastaddrto_slwc = String
						.format("cltmsb%04d", packetslist.size());
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 152, 128, 120));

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
						.add(DaliphyPkt.create(busId, 193, 8, 0, 120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 249, 0, 120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 232, 0, 120));

			} else if ("step_warmer".equals(temperature_color_slwct)) {
				packetslist
						.add(DaliphyPkt.create(busId, 193, 8, 0, 120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 249, 0, 120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 233, 0, 120));

			} else {

				// Any value other than "?", "", "step_cooler" or "step_warmer" must be an integer.
				// Otherwise getInt throws and the whole build fails.
				int colorTemperature = slwct.getInt("color_temperature");

				// This splits the period into a low byte and the remaining high bits. For 0x1234,
				// low is 0x34 and hi is 0x12. The two bytes are sent in separate packets, low
				// first.
				int low = rateToPeriod(colorTemperature) & 0xff;
				int hi = rateToPeriod(colorTemperature) >> 8;

				packetslist.add(DaliphyPkt.create(busId, 163, low, 0,
						120));
				packetslist
						.add(DaliphyPkt.create(busId, 195, hi, 0, 120));
				packetslist.add(DaliphyPkt.create(busId, 193, 8, 0,
						120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 231, 0, 120));

				packetslist.add(DaliphyPkt.create(busId, 193, 8, 0,
						120));
				packetslist.add(DaliphyPkt.create(busId,  (nodeAddress * 2) + 1, 226, 0, 120));
			}
		}

		if (slwct.has("level")) {
			String level_slwct = slwct.getString("level");
			if ("?".equals(level_slwct)) {

				packetslist
						.add(DaliphyPkt.create(busId,  (nodeAddress * 2) + 1, 160, 128, 120));
				String lastaddrto_slwct = String
						.format("Qktno%04d", packetslist.size());
				slwct.put("level", lastaddrto_slwct);

			} else if ("".equals(percentTo254(level_slwct))) {
				slwct.put("level", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "level has invalid value");
			} else {
				// Direct level set uses nodeAddress * 2. All the other commands here use
				// nodeAddress * 2 + 1.
				packetslist.add(DaliphyPkt.create(busId,  nodeAddress * 2, Integer
						.parseInt(percentTo254(level_slwct)), 0, 120));
			}
		}

		if (slwct.has("state")) {
			String state_slwct = slwct.getString("state");
			if ("?".equals(state_slwct)) {
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 160, 128, 120));
				String lastaddrto_slwct = String
						.format("Sktno%04d", packetslist.size());

				slwct.put("state", lastaddrto_slwct);
			} else if ("on".equals(state_slwct)) {
				packetslist.add(DaliphyPkt.create(busId,  (nodeAddress * 2) + 1, 5, 0, 120));

			} else if ("off".equals(state_slwct)) {
				packetslist.add(DaliphyPkt.create(busId,  (nodeAddress * 2) + 1, 0, 0, 120));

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
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 161, 128, 120));

				String lastaddrto_slwct = String
						.format("Qktno%04d", packetslist.size());

				slwct.put("warmest_level", lastaddrto_slwct);

			} else if ("".equals(percentTo254(warmest_level_slwct))) {
				slwct.put("warmest_level", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "max_level has invalid value");
			} else {
				packetslist.add(DaliphyPkt.create(busId, 163, Integer
						.parseInt(percentTo254(warmest_level_slwct)), 0, 120));

				// The same command is queued twice, first with 40 and then with 120 as the last
				// argument. The warmest and coolest levels and scene stores below follow the same
				// pattern.
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 42, 0, 40));

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 42, 0, 120));
			}
		}

		if (slwct.has("coolest_level")) {
			String coolest_level_slwct = slwct.getString("coolest_level");
			if ("?".equals(coolest_level_slwct)) {
				packetslist
						.add(DaliphyPkt.create( busId, (nodeAddress * 2) + 1, 162, 128, 120));

				String lastaddrto_slwct = String
						.format("Qktno%04d", packetslist.size());

				slwct.put("coolest_level", lastaddrto_slwct);

			} else if ("".equals(percentTo254(coolest_level_slwct))) {
				slwct.put("coolest_level", "Invalid Value");
				returndata.put("status", "fail");
				returndata.put("reason", "min_level has invalid value");
			} else {
				packetslist.add(DaliphyPkt.create(busId, 163, Integer
						.parseInt(percentTo254(coolest_level_slwct)), 0, 120));

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 43, 0, 40));

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 43, 0, 120));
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
						.add(DaliphyPkt.create(busId, 163, 128, 0, 120));
				packetslist.add(DaliphyPkt.create( busId, 193, 8, 0,
						120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 250, 128, 40));
				String lastaddrto_slwc = String
						.format("cltminmsb%04d", packetslist.size());

				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 152, 128, 120));
				// Built like the color_temperature placeholder: a min and a max pair, each holding
				// two packet indices.
				lastaddrto_slwc = String.format("minclrt%04d"
						+ lastaddrto_slwc, packetslist.size());
				slwct.put("minimum_temperature", lastaddrto_slwc);

				packetslist
						.add(DaliphyPkt.create(busId, 163, 130, 0, 120));
				packetslist.add(DaliphyPkt.create(busId, 193, 8, 0,
						120));
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 250, 128, 40));

				lastaddrto_slwc = String
						.format("cltmaxmsb%04d", packetslist.size());
				packetslist
						.add(DaliphyPkt.create(busId, (nodeAddress * 2) + 1, 152, 128, 120));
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
								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, address1 + 176, 128, 120));
								String lastaddrto_slwct = String
										.format("Qktno%04d", packetslist.size());
								// The level placeholder points one past the level query packet.
								// The colour pair that follows uses the same double-index form as
								// color_temperature.
								scene.put("level", lastaddrto_slwct);

								packetslist.add(DaliphyPkt.create( busId, 163,
										226, 0, 120));

								packetslist.add(DaliphyPkt.create(busId, 193,
										8, 0, 120));
								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, 250, 128, 120));
								String lastaddrto_slwc = String.format(
										"cltscenemsb%04d", packetslist.size());

								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, 152, 128, 120));
								lastaddrto_slwc = String.format("sceneclrt%04d"
										+ lastaddrto_slwc, packetslist.size());
								scene.put("color_temperature", lastaddrto_slwc);

							} else if (scene_c_tw == 1) {

								packetslist.add(DaliphyPkt.create( busId, 163,
										255, 0, 120));

								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, address1 + 80, 0, 40));
								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, address1 + 80, 0, 120));
							} else {
								// In mode 2 color_temperature must be an integer, or getInt
								// throws.
								int colorTemperature = scene
										.getInt("color_temperature");

								int low = rateToPeriod(colorTemperature) & 0xff;
								int hi = rateToPeriod(colorTemperature) >> 8;
								packetslist.add(DaliphyPkt.create(busId, 163,
										low, 0, 120));
								packetslist.add(DaliphyPkt.create(busId, 195,
										hi, 0, 120));

								packetslist.add(DaliphyPkt.create(busId, 193,
										8, 0, 120));
								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, 231, 0, 120));

								// This was already checked through percentTo254 when the mode was
								// chosen, so parseInt sees a number here.
								String lvl = scene.getString("level");

								packetslist.add(DaliphyPkt.create(busId, 163,
										Integer.parseInt(percentTo254(lvl)), 0,
										120));

								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
										+ 1, address1 + 64, 0, 40));
								packetslist.add(DaliphyPkt.create(busId, (nodeAddress * 2)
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


	// standard IR board json formats
	private List<DaliphyPkt> buildIrCommands(JSONObject rspJson,
			JSONObject uplinkJSON, int nodeAddress, int busId,
			List<DaliphyPkt> packets, DaliphyPkt dliPkt) {
		JSONObject irbJson = uplinkJSON.getJSONObject("SL-IRB");
		// The dliPkt argument is overwritten and never used, so callers get their result only
		// through the returned packets list.
		dliPkt = new DaliphyPkt();
		if (irbJson.has("buttons")) {
			Object irbObj = irbJson.get("buttons");
			if (irbObj instanceof String) {
				String val = irbJson.getString("buttons");
				if ("?".equals(val)) {
					// IR_board
					packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
					packets.add(DaliphyPkt.create(busId, 163, 3, 0, 120));
					String json_string = "";
					for (int ind = 0; ind < 4; ind++) {
						packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
								197, 128, 120)); // packet next
						// Each "btcnt<i>c<nnnn>" marker records the 1-based list position of the
						// i-th read packet. This lets the reply be matched back to the packet, so
						// the packet order here must stay in step with these markers.
						json_string += String.format("btcnt%dc%04d", ind, packets.size());
					}
					// The leading "qrirbut%04d" is filled with the list size after all reads, which
					// is the position of the last packet. The marker parts are joined into the
					// format string itself, so a '%' in them would break String.format.
					irbJson.put("buttons", String.format("qrirbut%04d" + json_string, packets.size()));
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
					packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
					packets.add(DaliphyPkt.create(busId, 163, offSetAddr, 0, 120));
					String json_string = "";
					for (int ind = 0; ind < 6; ind++) {
						packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
								197, 128, 120)); // packet
													// next
						json_string += String.format("btcnt%dc%04d", ind, packets.size());
					}
					JSONObject bJson = new JSONObject();
					bJson.put("address", buttonInd);
					bJson.put("name", String.format("qrirbnam%04d" + json_string, packets.size()));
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
			int buttonPointer = 0;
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
					buttonPointer = buttonInd / 8;
					if (bJson.has("memory_pointer")) {
						buttonPointer = buttonInd / 8;
						packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
						packets.add(DaliphyPkt.create(busId, 163, 3 + buttonPointer, 0, 120));
						packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); // packet
																										// next
						bJson.put("memory_pointer", String.format("Pktno%04d", packets.size()));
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
								String alignment = bJson2.getString("alignment");
								if (alignment.equals("left")) {
									fg_align = 0;
								} else if (alignment.equals("right")) {
									fg_align = 1;
								} else if (alignment.equals("center")) {
									fg_align = 2;
								} else if (alignment.equals("top")) {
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
								String alignment = bJson2.getString("alignment");
								if (alignment.equals("left")) {
									btn_align = 0;
								} else if (alignment.equals("right")) {
									btn_align = 1;
								} else if (alignment.equals("center")) {
									btn_align = 2;
								} else if (alignment.equals("below")) {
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
							packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
							packets.add(DaliphyPkt.create(busId, 163, 2, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 40));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 120));
							packets.add(DaliphyPkt.create(busId, 199, 0x55, 128, 120));
							buttonPointer = buttonInd / 8;
							bitmask = buttonInd % 8;
							// The "memory_pointer" value is read from the "create" object, not
							// from rem_button, so getInt throws if "create" lacks it. Clearing bit
							// (buttonInd % 8) marks this button in byte 3 + buttonInd / 8. For
							// example, with button 10 and a value of 0xFF, bit 2 is cleared and
							// the result is 0xFB.
							int new_val = (bJson1.getInt("memory_pointer")) & (0xFF - (1 << bitmask));
							packets.add(DaliphyPkt.create(busId, 163, 3 + buttonPointer, 0, 120));
							packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 40));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 120));
							packets.add(DaliphyPkt.create(busId, 199, new_val, 128, 120));
							// The low 6 bits hold an image index from 0 to 63 and the top 2 bits
							// hold an alignment from 0 to 3. For example, bg_image 5 with fg_align
							// 2 gives 5 | 0x80 = 0x85.
							int img = (bg_image & 63) | (fg_align << 6);
							packets.add(DaliphyPkt.create(busId, 163, offSetAddr + 0, 0, 120));
							packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 40));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 120));
							packets.add(DaliphyPkt.create(busId, 199, img, 128, 120)); // set bg_image align fg_image
							img = (image & 63) | (btn_align << 6);
							packets.add(DaliphyPkt.create(busId, 163, offSetAddr + 1, 0, 120));
							packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 40));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 120));
							packets.add(DaliphyPkt.create(busId, 199, img, 128, 120)); // set fg_image and button_name alignment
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
								packets.add(DaliphyPkt.create(busId, 163, offSetAddr + 2, 0, 120));
								packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 40));
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 129, 0, 120));
								packets.add(DaliphyPkt.create(busId, 199, value0, 128, 120));
								packets.add(DaliphyPkt.create(busId, 199, value1, 128, 120));
								packets.add(DaliphyPkt.create(busId, 199, value2, 128, 120));
								packets.add(DaliphyPkt.create(busId, 199, value3, 128, 120));
								packets.add(DaliphyPkt.create(busId, 199, value4, 128, 120));
								packets.add(DaliphyPkt.create(busId, 199, value5, 128, 120));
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
									if (checkRange(total_assigned_code, 0, 7) < 0) {
										bJson1.put("total_assigned_code", "Invalid Value");
										rspJson.put("status", "fail");
										rspJson.put("msg", "total_assigned_code has invalid Value");
									} else {
										// The count is sent doubled. A non-zero count writes first
										// at odd offset count*2 - 1, and then the code index and a
										// 0 are written starting from offset 0.
										total_assigned_code = total_assigned_code << 1;
										packets.add(DaliphyPkt.create(busId, 195, button, 0, 120));
										if (total_assigned_code >= 2) {
											packets.add(DaliphyPkt.create(busId, 197, total_assigned_code - 1, 0, 120));
											packets.add(DaliphyPkt.create(busId, 163, 1, 0, 120));
											packets.add(DaliphyPkt.create(busId, 193, 105, 0, 120));
											packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
													230, 0, 40));
											packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
													230, 128, 120));
										} else {
											packets.add(DaliphyPkt.create(busId, 197, total_assigned_code, 0, 120));
										}
										packets.add(DaliphyPkt.create(busId, 163, code_index, 0, 120));
										packets.add(DaliphyPkt.create(busId, 193, 105, 0, 120));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 230, 0, 40));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 230, 128, 120));
										packets.add(DaliphyPkt.create(busId, 163, 0, 0, 120));
										packets.add(DaliphyPkt.create(busId, 193, 105, 0, 120));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 230, 0, 40));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 230, 128, 120));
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
											for (int i2 = 0; i2 < codes.length; i2++) {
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
												packets.add(DaliphyPkt.create(busId, 195, button, 0, 120));
												packets.add(DaliphyPkt.create(busId, 197, code_index, 0, 120));
												packets.add(DaliphyPkt.create(busId, 163, lower, 0, 120));
												packets.add(DaliphyPkt.create(busId, 193, 105, 0, 120));
												packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
														230, 0, 40));
												packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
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
							packets.add(DaliphyPkt
									.create(busId, 195, button, 0, 120));
							packets.add(DaliphyPkt.create(busId, 197,
									0, 0, 120));
							packets.add(DaliphyPkt.create(busId, 193,
									0x69, 0, 120));
							String json_string = "";
							for (int ind = 0; ind < 16; ind++) {
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1)
										+ 1, 242, 128, 40)); // need to read one by one
								json_string += String.format("btcnt%dc%04d", ind,
										packets.size());
							}
							bJson.put("assigned_code", String.format("qrirasgn%04d"
									+ json_string, packets.size())); // place query mark

						} else {
							bJson.put("assigned_code", "Invalid Value");
							rspJson.put("status", "fail");
							rspJson.put("msg", "assigned_code has invalid Value");
						}
					}
					if (bJson.has("code_sequence")) {
						packets.add(DaliphyPkt.create(busId, 195, button,
								0, 120));
						packets.add(DaliphyPkt.create(busId, 197, 0,
								0, 120));
						packets.add(DaliphyPkt.create(busId, 193, 0x69,
								0, 120));
						String json_string = "";
						for (int ind = 0; ind < 16; ind++) {
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1,
									242, 128, 40));
							json_string += String.format("btcnt%dc%04d", ind,
									packets.size());
						}
						bJson.put("code_sequence",
								String.format("qrirseq%04d" + json_string, packets.size()));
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
								for (int i2 = 0; i2 < codes.length; i2 = i2 + 2) {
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
									packets.add(DaliphyPkt.create(busId, 195,
											button, 0, 120));
									packets.add(DaliphyPkt.create(busId,
											197, 0, 0, 120));

									// All elementNo*2 + 1 bytes are rewritten starting from offset
									// 0, including the 0xFF filler at the end.
									for (int i2 = 0; i2 <= (elementNo << 1); i2++) {
										packets.add(DaliphyPkt.create(busId,
												163, codes[i2], 0, 120));
										packets.add(DaliphyPkt.create(busId,
												193, 0x69, 0, 120));
										packets.add(DaliphyPkt.create(busId,
												(nodeAddress << 1) + 1,
												230, 0, 40));
										packets.add(DaliphyPkt.create(busId,
												(nodeAddress << 1) + 1,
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
							packets.add(DaliphyPkt.create(busId, 195, 2, 0, 120));
							packets.add(DaliphyPkt.create(busId, 163, offSetAddr, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 0,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 1,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 2,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 3,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 4,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 5,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 6,
									packets.size());
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 197, 128, 120)); //
																											// packet
																											// next
							json_string += String.format("btcnt%dc%04d", 7,
									packets.size());
							bJson.put("button_details", String.format("qrirbtn%04d" + json_string, packets.size()));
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
				packets.add(DaliphyPkt.create(busId, 163, irbJson.getInt("blast"), 0, 120));
				packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
				packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 228, 0, 120));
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
				int codeHighBits = (blastValue >> 6) & 0b1100;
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
					packets.add(DaliphyPkt.create(busId, 195, (codeHighBits | (type & 0b0011)), 0, 120));
					packets.add(DaliphyPkt.create(busId, 163, (blastValue & 0xff), 0, 120));
					packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
					packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 232, 0, 120));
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
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 176 + buttonInd, 128, 120));
								bJson.put("key_no", String.format("Iktno%04d", packets.size()));
							} else if ("".equals(bNo)) {
								// An empty key_no writes 0xFF, which clears the scene's key.
								packets.add(DaliphyPkt.create(busId, 163, 0xFF, 0, 120));
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + buttonInd, 0, 40));
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + buttonInd, 0, 120));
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
									packets.add(DaliphyPkt.create(busId, 163, keyNo, 0, 120));
									packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + buttonInd, 0, 40));
									packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 64 + buttonInd, 0, 120));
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
							packets.add(DaliphyPkt.create(busId, 163, keyIndex, 0, 120));
							packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 224, 0, 120));
						} else if ("?".equals(lValue)) {
							packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 240, 128, 120));
							bJson2.put("learn", String.format("Fktno%04d", packets.size()));
						} else if ("stop".equals(lValue)) {
							packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 225, 0, 120));

						} else if ("test".equals(lValue)) {
							packets.add(DaliphyPkt.create(busId, 163, keyIndex, 0, 120));
							packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 226, 0, 120));
						} else if ("memory_pointer".equals(lValue)) {
							int buttonPointer = keyIndex / 8;
							packets.add(DaliphyPkt.create(busId, 197, buttonPointer, 0, 120));
							packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
							packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 241, 128, 120));
							bJson2.put("value", String.format("Pktno%04d", packets.size()));
						} else if ("save".equals(lValue)) {
							if (bJson2.has("code_name")) {
								String nameStr = bJson2.getString("code_name");
								// Names from 1 to 16 characters are written one character per
								// write. At character 8 the offset is moved to 8, so the two
								// halves go to offsets 0-7 and 8-15. The remainder is padded with
								// zeros up to 16.
								if (nameStr.length() > 0 && nameStr.length() <= 16) {
									packets.add(DaliphyPkt.create(busId, 195, keyIndex, 0, 120));
									packets.add(DaliphyPkt.create(busId, 197, 0, 0, 120));
									packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
									for (int a = 0; a < nameStr.length(); a++) {
										if (a == 8) {
											packets.add(DaliphyPkt.create(busId, 197, 8, 0, 120));
											packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
										}
										packets.add(DaliphyPkt.create(busId, 163, nameStr.charAt(a), 0, 120));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 231, 0, 40));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 231, 128, 120));
									}
									for (int a = nameStr.length(); a < 16; a++) {
										// pad the name with zeros up to 16 characters
										if (a == 8) {
											packets.add(DaliphyPkt.create(busId, 197, 8, 0, 120));
											packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
										}
										packets.add(DaliphyPkt.create(busId, 163, 0, 0, 120));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 231, 0, 40));
										packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 231, 128, 120));
									}
								}
								// An empty name sends the index with its complement (0xFF - index)
								// alongside it, as with the pointer write below.
								if (nameStr.length() == 0) {
									packets.add(DaliphyPkt.create(busId, 163, keyIndex, 0, 120));
									packets.add(DaliphyPkt.create(busId, 195, -keyIndex + 0xff, 0, 120));
									packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
									packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 227, 0, 40));
									packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 227, 128, 120));
								}
								// Every save, named or not, also clears bit (keyIndex % 8) in
								// pointer byte keyIndex / 8, and the value is sent with its 0xFF
								// complement. For example, key 9 with a value of 0xFF gives 0xFD
								// and 0x02.
								int value = bJson2.getInt("memory_pointer");
								value = value & (0xFF - (1 << (keyIndex % 8)));
								int buttonPointer = keyIndex / 8;
								packets.add(DaliphyPkt.create(busId, 197, buttonPointer, 0, 120));
								packets.add(DaliphyPkt.create(busId, 163, value, 0, 120));
								packets.add(DaliphyPkt.create(busId, 195, 0XFF - value, 0, 120));
								packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 229, 0, 40));
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 229, 128, 120));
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
							packets.add(DaliphyPkt.create(busId, 195, keyIndex, 0, 120));
							packets.add(DaliphyPkt.create(busId, 197, 0, 0, 120));
							packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
							String json_string = "";
							for (int ind = 0; ind < 16; ind++) {
								packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 243, 128, 120)); // need to read character by character
								json_string += String.format("btcnt%dc%04d", ind, packets.size());
							}
							bJson2.put("name", String.format("qrnam%04d" + json_string, packets.size()));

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
					packets.add(DaliphyPkt.create(busId, 197, 0, 0, 120));
					packets.add(DaliphyPkt.create(busId, 193, 0x69, 0, 120));
					// The scan reads 32 bytes, one per pointer byte, which covers 256 code slots.
					// The "scan" key is replaced by "ir_keys" in the reply.
					for (int ind = 0; ind < 32; ind++) {
						packets.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 241, 128, 120));
						json_string += String.format("btcnt%dc%04d", ind, packets.size());
					}
					bJson2.remove("scan");
					bJson2.put("ir_keys", String.format("qrirscan%04d" + json_string, packets.size()));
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
		return packets;
	}


    /* Builds the packets for an SL-AIRC request and marks invalid parameters in the response */
    private List<DaliphyPkt> encodeAirconCommands(JSONObject response, JSONObject inputJson, int nodeAddress, int busId, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        JSONObject airconJobj = inputJson.getJSONObject("SL-AIRC");
        if (airconJobj.has("state")) {
            String state = airconJobj.getString("state");
            if ("?".equals(state)) {
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 160, 128, 120));
                // The placeholder carries the packet count after the query was added, e.g. the
                // first packet queued gives "Sktno0001", so the reply can be matched back to this
                // field by position.
                airconJobj.put("state", String.format("Sktno%04d", dOutput.size()));
            } else if ("on".equals(state)) {
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 5, 0, 120));
            } else if ("off".equals(state)) {
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 6, 0, 120));
            } else {
                airconJobj.put("state", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "state has invalid value");
            }
        }

        if (airconJobj.has("mode")) {
            String mode = airconJobj.getString("mode");
            if (!"?".equals(mode)) {
                int i = 0;
                for (i = 0; i < ConstantsAc.modeNames.length; i++) {
                    if (mode.equals(ConstantsAc.modeNames[i])) // find index of passed mode in mode_string array to identify the mode in hex value
                    {
                        break;
                    }
                }
                if (i < ConstantsAc.modeNames.length) { /* valid condition */

                    dOutput.add(DaliphyPkt.create(busId, 193, 106, 0, 40));
                    dOutput.add(DaliphyPkt.create(busId, 163, i, 0, 120));
                    dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 224, 0, 40));
                    dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 224, 0, 120));
                } else {
                    airconJobj.put("mode", "invalid value");
                    response.put("status", "fail");
                    response.put("msg", "mode has invalid value");
                }

            } else {

                dOutput.add(DaliphyPkt.create(busId, 193, 106, 0, 40));
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 240, 128, 120));
                airconJobj.put("mode", String.format("acmode%04d", dOutput.size()));
            }
        }

        if (airconJobj.has("temperature")) {
            String temperature = airconJobj.getString("temperature");
            if ("?".equals(temperature)) {
                dOutput.add(DaliphyPkt.create(busId, 193, 106, 0, 40));
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 241, 128, 120));
                airconJobj.put("temperature", String.format("Pktno%04d", dOutput.size()));

            } else {
                // The check compares references, not contents, so every result of validateRange
                // passes here, including an empty one; Integer.parseInt below then throws on
                // non-numeric text instead of reaching the invalid branch.
                if ("" != validateRange(temperature, 0, 100)) {

                    int temperatureT = Integer.parseInt(temperature);
                    dOutput.add(DaliphyPkt.create(busId, 193, 106, 0, 40));
                    dOutput.add(DaliphyPkt.create(busId, 163, temperatureT, 0, 120));
                    dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 227, 0, 40));
                    dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 227, 0, 120));

                } else {
                    airconJobj.put("temperature", "Invalid Value");
                    response.put("status", "fail");
                    response.put("msg", "temperature has invalid value");
                }
            }
        }

        if (airconJobj.has("fan_state")) {
            String fan_state = airconJobj.getString("fan_state");

            if (!"?".equals(fan_state)) {
                int j = 0;
                for (j = 0; j < ConstantsAc.fanStateNames.length; j++) {
                    if (fan_state.equals(ConstantsAc.fanStateNames[j])) // find index of passed fan state to identify the fan state value
                    {
                        break;
                    }
                }
                if (j < ConstantsAc.fanStateNames.length) {
                    dOutput.add(DaliphyPkt.create(busId, 193, 106, 0, 40));
                    dOutput.add(DaliphyPkt.create(busId, 163, j, 0, 120));
                    dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 225, 0, 40));
                    dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 225, 0, 120));
                } else {
                    airconJobj.put("fan_state", "invalid value");
                    response.put("status", "fail");
                    response.put("msg", "fan_state has invalid value");
                    // Only an invalid fan_state returns early; invalid state, mode or temperature
                    // still let the later fields queue packets, so dOutput can hold commands for a
                    // request already marked as failed.
                    return dOutput;
                }

            } else {

                dOutput.add(DaliphyPkt.create(busId, 193, 106, 0, 40));
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 242, 128, 120));
                airconJobj.put("fan_state", String.format("acfan%04d", dOutput.size()));
            }

        }

        return dOutput;
    }


    /* Builds the query packets for a sensor request and marks read only parameters in the response */
    private List<DaliphyPkt> encodeSensorCommands(JSONObject response, JSONObject inputJson, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        // sensorType stays 0 on any validation failure, so no packets are queued for that case.
        int sensorType = 0; // 1 occupancy, 2 door, 3 temperature, 4 humidity, 5 light
        int address, instance_id;
        String Key = "";
        JSONObject SensorDescobj = new JSONObject();

        JSONObject Sensorsobj = inputJson.getJSONObject("sensors");
        address = -1;
        instance_id = -1;
        if (Sensorsobj.has("address")) {
            // checkRange is expected to return -1 when the value is out of range, which is why -1
            // is the sentinel tested below.
            address = checkRange(Sensorsobj.getInt("address"), 0, 63);
        }
        if (Sensorsobj.has("instance_id")) {
            instance_id = checkRange(Sensorsobj.getInt("instance_id"), 0, 7);
        }

        if (address != -1 && instance_id != -1) {

            if (Sensorsobj.has("SEN-OCC")) {
                SensorDescobj = Sensorsobj.getJSONObject("SEN-OCC");

                if ("?".equals(SensorDescobj.getString("state"))) {
                    sensorType = 1;
                    Key = "state";
                } else {
                    SensorDescobj.put("state", "ReadOnly");
                    response.put("status", "fail");
                    response.put("msg", "state is read only parameter");
                }
            } else if (Sensorsobj.has("SEN-DOOR")) {
                SensorDescobj = Sensorsobj.getJSONObject("SEN-DOOR");

                if ("?".equals(SensorDescobj.getString("state"))) {
                    sensorType = 2;
                    Key = "state";
                } else {
                    SensorDescobj.put("state", "ReadOnly");
                    response.put("status", "fail");
                    response.put("msg", "state is read only parameter");
                }
            } else if (Sensorsobj.has("SEN-TS")) {
                SensorDescobj = Sensorsobj.getJSONObject("SEN-TS");

                if ("?".equals(SensorDescobj.getString("temperature"))) {
                    sensorType = 3;
                    Key = "temperature";
                } else {
                    SensorDescobj.put("temperature", "ReadOnly");
                    response.put("status", "fail");
                    response.put("msg", "temperature is read only parameter");
                }
            } else if (Sensorsobj.has("SEN-HS")) {
                SensorDescobj = Sensorsobj.getJSONObject("SEN-HS");

                if ("?".equals(SensorDescobj.getString("humidity"))) {
                    sensorType = 4;
                    Key = "humidity";
                } else {
                    SensorDescobj.put("humidity", "ReadOnly");
                    response.put("status", "fail");
                    response.put("msg", "humidity is read only parameter");
                }
            } else if (Sensorsobj.has("SEN-LS")) {
                SensorDescobj = Sensorsobj.getJSONObject("SEN-LS");

                if (SensorDescobj.has("lux")) {
                    if ("?".equals(SensorDescobj.getString("lux"))) {
                        sensorType = 5;
                        Key = "lux";
                    } else {
                        SensorDescobj.put("lux", "ReadOnly");
                        response.put("status", "fail");
                        response.put("msg", "lux is read only parameter");
                    }
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Wrong Key Format");
                }
            } else {
                response.put("status", "fail");
                response.put("msg", "Wrong Key Format");

            }

            if (sensorType > 0) {
                // Node addresses 0..63 become odd command addresses 2n+1, e.g. node 5 becomes 11;
                // the other methods use the same 2 * nodeAddress + 1 form.
                address = address * 2 + 1; // command address of the device
                if (sensorType == 5) {
                    dOutput.add(DaliphyPkt.create(0, 193, 0, 255, 0, 40));
                    dOutput.add(DaliphyPkt.create(0, 193, 0, 255, 0, 120));
                    dOutput.add(DaliphyPkt.create(0, address, instance_id, 0x8C, 128, 120));
                    // Key is reused here to hold the position of the low byte query, so the "lux"
                    // placeholder records both positions, e.g. "luxval0004luxlsb0003" when the
                    // list started empty.
                    Key = String.format("luxlsb%04d", dOutput.size());
                    dOutput.add(DaliphyPkt.create(0, address, instance_id, 0x8D, 128, 120));
                    // The Key text is joined into the format string itself, so it must never
                    // contain a '%' sign; the "luxlsb%04d" output only has digits, which keeps
                    // this safe to format.
                    SensorDescobj.put("lux", String.format("luxval%04d" + Key, dOutput.size()));
                } else {
                    dOutput.add(DaliphyPkt.create(0, 193, 0, 255, 0, 40));
                    dOutput.add(DaliphyPkt.create(0, 193, 0, 255, 0, 120));
                    dOutput.add(DaliphyPkt.create(0, address, instance_id, 0x8C, 128, 120));
                    if (sensorType == 1) {
                        SensorDescobj.put(Key, String.format("SOktno%04d", dOutput.size()));
                    } else if (sensorType == 2) {
                        SensorDescobj.put(Key, String.format("Cktno%04d", dOutput.size()));
                    } else if (sensorType == 3) {
                        SensorDescobj.put(Key, String.format("Pktno%04d", dOutput.size()));
                    } else if (sensorType == 4) {
                        SensorDescobj.put(Key, String.format("SHktno%04d", dOutput.size()));
                    }

                }
            }

        } else {
            response.put("status", "fail");
            response.put("msg", "Invalid address/instance id");
        }
        return dOutput;
    }


    private List<DaliphyPkt> encodeGroupMembership(JSONObject response, JSONObject inputJson, int busId, int nodeAddress, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        boolean validJson = true;
        JSONArray group_arr = inputJson.getJSONArray("groupmembership");
        // Exactly 16 entries are required, but the addresses are not checked for duplicates, so a
        // repeated address replaces one group while another is left unchanged.
        if (group_arr.length() == 16) {
            for (int i = 0; i < group_arr.length(); i++) {
                JSONObject group_obj = group_arr.getJSONObject(i);
                int gAddress = group_obj.getInt("address");
                String gMember = group_obj.getString("member");

                if (checkRange(gAddress, 0, 15) < 0) {
                    validJson = false;
                    group_obj.put("address", "Invalid value");
                    response.put("status", "fail");
                    response.put("msg", "address has invalid value");
                } else {
                    if (!"yes".equals(gMember) && !"no".equals(gMember)) {
                        validJson = false;
                        group_obj.put("member", "Invalid value");
                        response.put("status", "fail");
                        response.put("msg", "member has invalid value");
                    }
                }
            }
            // The packets are built only after every entry has passed, so one bad entry sends
            // nothing for the whole array.
            if (validJson) {
                for (int i = 0; i < group_arr.length(); i++) {
                    JSONObject group_obj = group_arr.getJSONObject(i);
                    int gAddress = group_obj.getInt("address");
                    String gMember = group_obj.getString("member");
                    if ("yes".equals(gMember)) {
                        // Add to group uses opcode 96 + group and remove uses 112 + group, e.g.
                        // group 3 gives 99 or 115; each is queued twice, first with a 40 delay and
                        // then with a 120 delay.
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 96 + gAddress, 0, 40));
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 96 + gAddress, 0, 120));
                    } else {
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 112 + gAddress, 0, 40));
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 112 + gAddress, 0, 120));

                    }

                }
            }
        } else {
            response.put("status", "fail");
            response.put("msg", "All 16 groups should have value");

        }

        return dOutput;
    }


    private static List<DaliphyPkt> encodeGroupScan(JSONObject response, JSONObject inputJson, int busId, int nodeAddress, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {
        String scan = inputJson.getString("scan");
        if ("groupmembership".equals(scan)) {

            dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 0xC0, 128, 120));
            // The low byte position is taken before the second packet is added, so the stored
            // string lists the high byte position first and the low byte position second, e.g.
            // "grpmem0002grplsb0001" for an empty list.
            scan = String.format("grplsb%04d", dOutput.size());
            dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 0xC1, 128, 120));
            inputJson.remove("scan");
            inputJson.put("groupmembership", String.format("grpmem%04d" + scan, dOutput.size()));

        } else {
            inputJson.put("scan", "Invalid value");
            response.put("status", "fail");
            response.put("msg", "scan has invalid value");
        }
        return dOutput;

    }


    private static List<DaliphyPkt> buildNodeIslands(JSONObject response, int busId, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        String nodeIslands = "[{\"bus_id\":" + busId + ",\"nodes\":[";
        // One query is queued for each of the 64 node addresses, and each entry in the islands
        // JSON holds the position of its reply packet.
        for (int nodeAddress = 0; nodeAddress <= 63; nodeAddress++) {
            if (nodeAddress != 0) {
                nodeIslands = nodeIslands + ",";
            }
            dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 160, 128, 80));
            nodeIslands = nodeIslands + "{\"address\":" + nodeAddress + ",\"state\":\"" + String.format("Nktno%04d", dOutput.size()) + "\"}";

        }
        nodeIslands = nodeIslands + "]}]";
        response.put("islands", new JSONArray(nodeIslands));

        return dOutput;

    }


    private static List<DaliphyPkt> buildControllerIslands(JSONObject response, int busId, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        String controllerIslands = "[{\"bus_id\":" + busId + ",\"controllers\":[";
        // These broadcast packets go before and after the 64 controller queries; each is queued
        // twice, first with a 40 delay and then with a 120 delay.
        dOutput.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 40));
        dOutput.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 120));
        for (int nodeAddress = 0; nodeAddress <= 63; nodeAddress++) {
            if (nodeAddress != 0) {
                controllerIslands = controllerIslands + ",";
            }
            dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 255, 48, 128, 80));
            controllerIslands = controllerIslands + "{\"address\":" + nodeAddress + ",\"status\":\"" + String.format("CTktno%04d", dOutput.size()) + "\"}";

        }
        controllerIslands = controllerIslands + "]}]";
        dOutput.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 40));
        dOutput.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 120));
        response.put("islands", new JSONArray(controllerIslands));

        return dOutput;

    }


    private static List<DaliphyPkt> encodeInstances(JSONObject response, JSONObject inputJson, int busId, int nodeAddress, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        int i = 0, idx = 0;

        String str = "";
        Object tempValJobj;

        tempValJobj = inputJson.get("instances");

        if ((tempValJobj instanceof String)) {
            if ("?".equals(inputJson.getString("instances"))) {// Query on instance
                str = "";
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 0xFF, 0x36, 128, 120));

                str = str + String.format("btcnt0c%04d", dOutput.size());

                // str is joined into the format string, so it must hold no '%' sign; the
                // "btcnt0c%04d" result only adds digits.
                inputJson.put("instances", String.format("qrinst%04d" + str, dOutput.size()));

                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, 0xFF, 0xA0, 128, 120));
                inputJson.put("total_keys", String.format("Pktno%04d", dOutput.size()));

            } else {
                inputJson.put("instances", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "instance has invalid parameter");
            }

        } else if ((tempValJobj instanceof JSONArray)) {
            JSONArray instancearr = inputJson.getJSONArray("instances");
            str = "";
            idx = 0;
            for (i = 0; i < instancearr.length(); i++) {
                int instance_id = instancearr.getInt(i);

                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instance_id, 128, 128, 120));
                // Each instance queues two queries and each gets its own btcnt index, so idx ends
                // at twice the array length, which is the value written into "pktct!%d!".
                str = str + String.format("btcnt%dc%04d", idx, dOutput.size());
                idx++;
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instance_id, 131, 128, 120));
                str = str + String.format("btcnt%dc%04d", idx, dOutput.size());
                idx++;
            }
            // An empty array queues no packets and gives "pktct!0!", with the position taken from
            // whatever dOutput already held.
            str = str + String.format("pktct!%d!", idx);

            inputJson.put("instances", String.format("qrdinst%04d" + str, dOutput.size()));

        } else {
            inputJson.put("instances", "Invalid Value");
            response.put("status", "fail");
            response.put("msg", "instance has invalid parameter");

        }

        return dOutput;
    }


    private List<DaliphyPkt> encodeInstanceEnable(JSONObject response, JSONObject inputJson, int busId, int nodeAddress, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        int instanceId = -1;
        String input_str = "";

        JSONObject instanceJobj = inputJson.getJSONObject("instance");
        if (instanceJobj.has("instance_id")) {

            instanceId = checkRange(instanceJobj.getInt("instance_id"), 0, 7);
            if (instanceId >= 0) {
                if (instanceJobj.has("instance")) {
                    input_str = instanceJobj.getString("instance");

                    if ("enable".equals(input_str)) {
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instanceId, 0x62, 0, 40));
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instanceId, 0x62, 0, 120));

                    } else if ("disable".equals(input_str)) {
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instanceId, 0x63, 0, 40));
                        dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instanceId, 0x63, 0, 120));
                    } else {

                        response.put("status", "fail");
                        response.put("msg", "Key instance has invalid value");
                    }
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Key instance is missing");
                }
            } else {
                response.put("status", "fail");
                response.put("msg", "Invalid value of instance_id");
            }
        } else {
            response.put("status", "fail");
            response.put("msg", "Key instance_id is missing");
        }
        return dOutput;

    }


    private List<DaliphyPkt> encodeSenOccScan(JSONObject response, JSONObject inputJson, int busId, int nodeAddress, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        int typebyte = 0;
        String qrSenOcc = "";
        int j = 0;
        JSONObject senJobj = inputJson.getJSONObject("SEN-OCC");

        // A negative instance_id from checkRange is rejected below, as the caller does.
        int instance_id = checkRange(senJobj.getInt("instance_id"), 0, 7);
        String scan = senJobj.getString("scan");
        if ("allinfo".equals(scan)) {
            typebyte = 1;
        } else if ("allinfo_log".equals(scan)) {
            typebyte = 0;
        } else {
            typebyte = -1;
        }
        if (typebyte >= 0 && instance_id >= 0) {
            dOutput.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 40));
            dOutput.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 120));

            qrSenOcc = "";
            senJobj.remove("scan");
            // Eight queries, opcodes 192 through 199, run one after another, and their positions
            // are listed in order as btcnt0 to btcnt7.
            for (j = 0; j < 8; j++) {
                dOutput.add(DaliphyPkt.create(busId, 2 * nodeAddress + 1, instance_id, 192 + j, 128, 120));
                qrSenOcc = qrSenOcc + String.format("btcnt%dc%04d", j, dOutput.size());
            }
            if (typebyte == 1) {
                senJobj.put("instance", String.format("qrsenocc%d%04d" + qrSenOcc, typebyte, dOutput.size()));
            } else {
                senJobj.put("instance_log", String.format("qrsenocc%d%04d" + qrSenOcc, typebyte, dOutput.size()));
            }
            // The closing broadcast packets come after the placeholder is stored, so the stored
            // position points to the last query packet, not to these packets.
            dOutput.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 40));
            dOutput.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 120));

        } else {
            response.put("status", "fail");
            response.put("msg", instance_id < 0 ? "Invalid value of instance_id" : "Invalid value of scan");
        }
        return dOutput;
    }


    private int parseOccParam(JSONObject response, JSONObject Json, String param, SenOCC occSen, int adcRaw) {

        int retVal = 0;
        int Addr = -1;
        int commandType = 0;
        int commandValue = -1;

        if (Json.has("address")) {
            String address = Json.getString("address");
            if (address.equals("Broadcast")) {
                // Broadcast uses 254, which is also even, so the OR with commandType below still
                // works the same way.
                Addr = 254;
            } else if (address.contains("Group")) {
                String[] tempGroup;
                tempGroup = address.split("Group");
                // The text after "Group" must be a number; anything else, such as "GroupX", is an
                // invalid address.
                int groupAddress = tempGroup.length == 2 && tempGroup[1].matches("\\d{1,9}") ? Integer.parseInt(tempGroup[1]) : -1;
                groupAddress = checkRange(groupAddress, 0, 15);

                if (groupAddress < 0) {
                    Addr = groupAddress;
                    retVal = -1;
                    response.put("status", "fail");
                    response.put("msg", "Invalid value of " + param + "::address");
                } else {
                    // Group g maps to 128 + 2g and node n maps to 2n, both even, so the low bit is
                    // left free for commandType, e.g. Group3 with cmd gives 134|1 = 135.
                    Addr = 128 + (groupAddress * 2);
                }

            } else if (address.contains("Node")) {
                String[] tempAddress;
                tempAddress = address.split("Node");
                int nodeAddress = tempAddress.length == 2 && tempAddress[1].matches("\\d{1,9}") ? Integer.parseInt(tempAddress[1]) : -1;
                nodeAddress = checkRange(nodeAddress, 0, 63);

                if (nodeAddress < 0) {
                    Addr = nodeAddress;
                    retVal = -1;
                    response.put("status", "fail");
                    response.put("msg", "Invalid value of " + param + "::address");
                } else {
                    Addr = (nodeAddress * 2);
                }

            } else {
                retVal = -1;
                response.put("status", "fail");
                response.put("msg", "Invalid value of " + param + "::address");
            }
        }
        if (Json.has("type")) {
            String type = Json.getString("type");
            if ("cmd".equals(type)) {
                commandType = 1;
            } else if ("Arc".equals(type)) {
                commandType = 0;
            } else {
                retVal = -1;
                response.put("status", "fail");
                response.put("msg", "Invalid value of " + param + "::type");
            }
        }
        if (Json.has("value")) {
            String value = Json.getString("value");
            if (commandType == 1) {
                int i;
                for (i = 0; i < ConstantsInstance.commandNames.length; i++) {
                    if (value.equals(ConstantsInstance.commandNames[i])) {
                        break;
                    }
                }
                commandValue = i;

                // An index of 32 means the name was not found, and index 9 is rejected even when
                // the name matches.
                if (i >= ConstantsInstance.commandNames.length || commandValue == 9) {
                    retVal = -1;
                    response.put("status", "fail");
                    response.put("msg", "Invalid value of " + param + "::value");
                }
            } else if (commandType == 0) {
                // percentTo254 is called again below; both calls need to return the same result
                // for the same value.
                if ("".equals(percentTo254(value))) {
                    retVal = -1;
                    response.put("status", "fail");
                    response.put("msg", "Invalid value of " + param + "::value");
                } else {
                    if (adcRaw == 1) {
                        commandValue = Integer.parseInt(percentTo254(value));
                    } else {
                        commandValue = Integer.parseInt(percentToDimmingValue(value));
                    }

                }
            }
        }
        // The values are stored even when retVal is -1, so the caller must check the return value
        // before using occSen. Addr stays -1 when there is no address, and -1 | type is still -1.
        if ("presence".equals(param)) {
            occSen.setPresenceCommand(Addr | commandType);
            occSen.setPresenceValue(commandValue);
        } else {
            occSen.setAbsenceCommand(Addr | commandType);
            occSen.setAbsenceValue(commandValue);
        }
        return retVal;
    }


    /**
     * Reads "instance" when initg is 1, otherwise "instance_log". Failures are reported through
     * rstJs and the list is returned without new packets.
     */
    private List<DaliphyPkt> buildOccupancyPackets(JSONObject rstJs, JSONObject jsObject, int busId, int nodeAddress, List<DaliphyPkt> pktList, DaliphyPkt dlpPkt, int initg) {
		 
    	/* given occupancy module configuration request from UI, generate the packets that
		   write the on time and the presence/absence settings of the occupancy instance
		   into registers 177 to 181, one value each.
		*/
    	
        SenOCC senOccObj;

        int inst, occIndx, opt = 0;
        
        // Unset values start at -1. A value below -1 is rejected later as "Invalid Format".
        senOccObj = new SenOCC();
		senOccObj.setRegister180(-1);
		senOccObj.setRegister181(-1);
		senOccObj.setOnTime(-1);
		senOccObj.setOnTime(-1);
		senOccObj.setRegister179(-1);

		JSONObject senOccJsObj = jsObject.getJSONObject("SEN-OCC"); 
		JSONArray instArr;
		
        if (initg == 1) {
		    instArr = senOccJsObj.getJSONArray("instance"); 
        }
        else {
		    instArr = senOccJsObj.getJSONArray("instance_log"); 
        }
		
        // The instance id is limited to 0 through 7.
        inst = checkRange(senOccJsObj.getInt("instance_id"), 0, 7); 

		for (occIndx = 0; occIndx < instArr.length(); occIndx++) {
			
			JSONObject senOccJsObjLoca = instArr.getJSONObject(occIndx);
			
			if (senOccJsObjLoca.has("on_time")) {
				
				// on_time is limited to 1 through 255. A negative result from checkRange is
				// reported as invalid.
				senOccObj.setOnTime(checkRange(senOccJsObjLoca.getInt("on_time"), 1, 255));
				
				if (senOccObj.getOnTime() < 0) {
					opt = -1;
				    rstJs.put("status", "fail");
				    rstJs.put("msg", "Invalid value of on_time");
				}
			}	
			
			if (senOccJsObjLoca.has("presence")) {
				opt = Math.min(opt, parseOccParam(rstJs, senOccJsObjLoca.getJSONObject("presence"), "presence", senOccObj, initg));
			}

			if (senOccJsObjLoca.has("absence")) {
				opt = Math.min(opt, parseOccParam(rstJs, senOccJsObjLoca.getJSONObject("absence"), "absence", senOccObj, initg));
			}
		}

        // opt is -1 once any step of any instance entry failed.
        if (opt < 0) {
            return pktList;
        }

        if ((senOccObj.getOnTime() < -1) || (senOccObj.getRegister178() < -1) || (senOccObj.getRegister179() < -1) || (senOccObj.getRegister180() < -1) || (senOccObj.getRegister181() < -1)) {
             rstJs.put("status", "fail");
		     rstJs.put("msg", "Invalid Format");
		     return pktList; 
        }
       
		// Packets are only added once every instance parsed without error. An earlier failure
		// returns the list unchanged.
		pktList.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 40));
		pktList.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 120));
        pktList.add(DaliphyPkt.create(busId, 193, 48, senOccObj.getOnTime(), 0, 120));
        // The value register is written in the packet just before each of these packets, so the
        // order of each pair must be kept. The address byte is the short id shifted left with bit
        // 0 set; short id 5 gives 11.
        pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 177, 0, 120));
        pktList.add(DaliphyPkt.create(busId, 193, 48, senOccObj.getRegister178(), 0, 120));
        pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 178, 0, 120));
        pktList.add(DaliphyPkt.create(busId, 193, 48, senOccObj.getRegister179(), 0, 120));
        pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 179, 0, 120));
        pktList.add(DaliphyPkt.create(busId, 193, 48, senOccObj.getRegister180(), 0, 120));
        pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 180, 0, 120));
        pktList.add(DaliphyPkt.create(busId, 193, 48, senOccObj.getRegister181(), 0, 120));
        pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 181, 0, 120));
        pktList.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 40));
        pktList.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 120));
        return pktList;
    }

    
    /**
     * Builds the packets for a scan of registers 162 to 168 for each key. The request's "scan"
     * field is replaced by an "instance" tag string that records where each read sits in the list.
     */
    private List<DaliphyPkt> buildSenSwitchScanPackets(JSONObject rstJs, JSONObject commJsObject, int busId, int nodeAddress, List<DaliphyPkt> pktList, DaliphyPkt dlpPkt) {

            int x, y, btCount=0, inst, noKeys; 
	       
	        JSONObject acsOps = commJsObject.getJSONObject("SEN-SWITCH");
            String srcModes = "";

            
	        inst = checkRange(acsOps.getInt("instance_id"), 0, 7); 
	        noKeys = checkRange(acsOps.getInt("total_keys"), 1, 4); 
	        // checkRange is treated as returning a non-positive value when total_keys is outside 1
	        // to 4.
	        if (noKeys <= 0) {
				rstJs.put("status", "fail");
				rstJs.put("msg", "Invalid value of total_keys");
				return pktList;
            }

	        // Only "allinfo" is accepted. Any other value adds no packets and reports failure.
	        if ("allinfo".equals(acsOps.getString("scan"))) {
	        	pktList.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 40));
				pktList.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 120));
				
				for (x = 1; x <= noKeys; x++) {
					for (y = 162; y <= 168; y++) {
						pktList.add(DaliphyPkt.create(busId, 193, 48, x, 0, 120));
				        pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, y, 128, 120));
                        // Each tag records the list size just after the key's register packet is
                        // added. With the two header packets, key 1 and register 162 give
                        // "btcnt0c0004".
                        srcModes += String.format("btcnt%dc%04d", btCount, pktList.size());
                        btCount += 1;
					}
				}
                
                /* put packet count tag */
                srcModes += String.format("pktcnt!%d!", btCount);
	            acsOps.remove("scan");
                // The count here is taken before the two closing packets are added. With two keys
                // it is 2 + 2 * 7 * 2 = 30, so the tag starts "qrsenswt0030".
                acsOps.put("instance", String.format("qrsenswt%04d"+srcModes, pktList.size()));


			    pktList.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 40));
			    pktList.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 120));
			}				   
                 
	        else {
				rstJs.put("status", "fail");
				rstJs.put("msg", "Invalid value of scan");
		    }
		   
		    return pktList;
    }


    /**
     * Parses one press event of one key ("short_press" or "long_press") into swEtObj. Returns 0 on
     * success. On any missing or bad field it returns -1 and sets status "fail" and a message in
     * rstJs. Some errors also overwrite the offending field in the request JSON.
     */
    private int parseKeyEvent(JSONObject rstJs, JSONObject jsArr, SwitchEvent swEtObj, int noKeys, String etName) {
    int cmd1, cmd2, keyGop;        
	    
	        if (jsArr.has("key_id")) {
				// Key ids must fall between 1 and the total_keys count. The check treats a
				// non-positive result of checkRange as out of range.
				keyGop = checkRange(jsArr.getInt("key_id"), 1, noKeys); 
		        if (keyGop <= 0) {
				   rstJs.put("status", "fail");
				   jsArr.put("key_id", "Invalid key_id");
				   rstJs.put("msg", "key_id is invalid");
				   return -1;
		        }
		        
		        swEtObj.setKeyId(keyGop);

			    if (jsArr.has(etName)) {
				    JSONObject shortPressJs = jsArr.getJSONObject(etName);

                    if (shortPressJs.has("address")) {
		                String pressType;
                        int addrs;


                        pressType = shortPressJs.getString("address");
                        if (pressType.equals("Broadcast")) {
						    // Broadcast is 254, stored as 255 once bit 0 is set below.
						    addrs = 254;
                        }           
		                else if (pressType.contains("Group")) {

		                    String[] parts = pressType.split("Group");
		                    
		                    int val = checkRange(Integer.parseInt(parts[1]), 0, 15);
		                    
		                    if (val < 0) {
		                        rstJs.put("status", "fail");
		                        rstJs.put("msg", "Invalid value of address");
		                        shortPressJs.put("address", "Invalid address");
		                        return -1;
		                    }	

		                    // Group numbers map to even codes from 128 and then get bit 0 set
		                    // below, so Group3 becomes 128 + 6 = 134, stored as 135.
		                    addrs = 128 + (val << 1);
		                }
		                else if (pressType.contains("Node")) {
		                    String[] parts = pressType.split("Node");
		                    
		                    int val = checkRange(Integer.parseInt(parts[1]), 0, 63);
		                    
		                    if (val < 0) {
		                        rstJs.put("status", "fail");
		                        rstJs.put("msg", "Invalid value of address");
		                        shortPressJs.put("address", "Invalid address");
		                        return -1;
		                    }	

		                    // Node numbers map to even codes below 128 and then get bit 0 set
		                    // below, so Node5 becomes 10, stored as 11.
		                    addrs = val << 1;
		                }
		                else {
		                    rstJs.put("status", "fail");
		                    rstJs.put("msg", "Invalid value of address");
		                    shortPressJs.put("address", "Invalid address");
		                    return -1;
		                }

		                // Every address is stored with bit 0 set, whatever its kind.
		                if (etName.equals("long_press")) {
						     swEtObj.setLongPressAddress(addrs | 0x01);
		                }
		                else {
						     swEtObj.setShortPressAddress(addrs | 0x01);
		                }

				        
				        if (shortPressJs.has("cmd1")) {
					        pressType = shortPressJs.getString("cmd1");
					        for (cmd1 = 0; cmd1 < ConstantsInstance.commandNames.length; cmd1++) {
							    if (pressType.equals(ConstantsInstance.commandNames[cmd1])) {
			                       break;
					        	}
					        }

					        // The loop leaves cmd1 at 32 when no name matches, so 32 means the
					        // name was not found. Index 9 is refused as well.
					        if (cmd1 >= ConstantsInstance.commandNames.length || cmd1 == 9) {
					            rstJs.put("status", "fail");
						        rstJs.put("msg", "Invalid value of cmd1");
						        shortPressJs.put("cmd1", "Invalid command");
						        return -1;
					        }

		                    if (etName.equals("long_press")) {
						        swEtObj.setLongPressCmd1(cmd1);
		                    }
		                    else {
						        swEtObj.setShortPressCmd1(cmd1);
		                    }
					    
					        if (shortPressJs.has("cmd2")) {
						        pressType = shortPressJs.getString("cmd2");
						        for (cmd2 = 0; cmd2 < ConstantsInstance.commandNames.length; cmd2++) {
							        if (pressType.equals(ConstantsInstance.commandNames[cmd2])) {
			                           break;
							    	}
						        }
				
						        // Same lookup as for cmd1; 32 means no match, and index 9 is
						        // refused.
						        if (cmd2 >= ConstantsInstance.commandNames.length || cmd2 == 9) {
			        				rstJs.put("status", "fail");
							        rstJs.put("msg", "Invalid value of cmd2");
							        shortPressJs.put("cmd2", "invalid command");
							        return -1;
						        }

		                        if (etName.equals("long_press")) {
						             swEtObj.setLongPressCmd2(cmd2);
		                        }
		                        else {
						             swEtObj.setShortPressCmd2(cmd2);
		                        }
		                       
					            if (shortPressJs.has("instance")) {
						            pressType = shortPressJs.getString("instance");
                                    // Bit 1 of the instance flags belongs to short press and bit 2
                                    // to long press, so the two calls for one key each change only
                                    // their own bit.
                                    int flag = 1;

		                            if (etName.equals("long_press")) {
						                 flag = 2;

		                            }
		                                
		                            if ("enable".equals(pressType)) {
						                 swEtObj.setInstanceFlags(swEtObj.getInstanceFlags() | flag);
		                            }
		                            else {
		                                if ("disable".equals(pressType)) {
						                     swEtObj.setInstanceFlags(swEtObj.getInstanceFlags() & (~flag));
		                                }
		                                else {
				        				    rstJs.put("status", "fail");
							                rstJs.put("msg", "Invalid value of instance");
							                shortPressJs.put("instance", "invalid value");
							                return -1;

		                                }
		                            }
                                }
							    else {
				        				rstJs.put("status", "fail");
							            rstJs.put("msg", "instance key is missing for a instance");
								        return -1;
						        }
						   }
						   else {
				        		rstJs.put("status", "fail");
							    rstJs.put("msg", "cmd2 key is missing for a instance");
								return -1;
						   }
					   }
					   else {
				       		rstJs.put("status", "fail");
							rstJs.put("msg", "cmd1 key is missing for a instance");
							return -1;
					   }
				   }
				   else {
				       rstJs.put("status", "fail");
					   rstJs.put("msg", "address key is missing for a instance");
					   return -1;
				   }
	            }
                else {
				    rstJs.put("status", "fail");
				    rstJs.put("msg", etName+" key is missing for a instance");
	                return -1;
                }
	        }
            else {
			    rstJs.put("status", "fail");
			    rstJs.put("msg", "key_id key is missing for a instance");
	            return -1;
            }
	    
	    return 0;
    }


    /**
     * Checks the switch configuration for every key first and only then builds the packets. So a
     * bad key leaves pktList as it was, with rstJs set to "fail".
     */
    private List<DaliphyPkt> buildSenSwitchPackets(JSONObject rstJs, JSONObject commJsObject, int busId, int nodeAddress, List<DaliphyPkt> pktList, DaliphyPkt dlpPkt) {

        int noKeys, andx;
	    int inst;
	        
	        JSONObject acsOps = commJsObject.getJSONObject("SEN-SWITCH");

            inst = checkRange(acsOps.getInt("instance_id"), 0, 7);
	        
            noKeys = checkRange(acsOps.getInt("total_keys"), 1, 4); 
            if (noKeys <= 0) {
				rstJs.put("status", "fail");
				rstJs.put("msg", "Invalid value of total_keys");
				return pktList;
            }

            JSONArray swEvArr = acsOps.getJSONArray("instances"); 
            // Exactly one entry is required per key, and entry n is written out as the n-th key's
            // registers.
            if (swEvArr.length() != noKeys) {
				rstJs.put("status", "fail");
				rstJs.put("msg", "total_keys and total instances mismatch");
				return pktList;
            }
            
		    List<SwitchEvent> callbacks = new ArrayList<>();
            SwitchEvent swEtObj = new SwitchEvent();

	        for (andx = 0; andx < swEvArr.length(); andx++) {
		    	JSONObject jsArr = swEvArr.getJSONObject(andx);

			    // The flags are cleared before each key because both parseKeyEvent calls only OR
			    // in or mask out their own bit.
			    swEtObj.setInstanceFlags(0);
			    
			    if (parseKeyEvent(rstJs, jsArr, swEtObj, noKeys, "short_press") < 0) {
	                return pktList;
                }
	
	        	if (parseKeyEvent(rstJs, jsArr, swEtObj, noKeys, "long_press") < 0) {
	                return pktList;
                }
						                
		        callbacks.add(swEtObj);
                swEtObj = new SwitchEvent();
	        }
	    
	    	
		    // The packet list opens with these two packets and closes with the two 193/0 packets.
		    // Every early return leaves the list without either pair.
		    pktList.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 40));
			pktList.add(DaliphyPkt.create(busId, 193, 1, 255, 0, 120));
		    for (andx=0; andx < noKeys; andx++) {
		    	
		    	swEtObj = callbacks.get(andx);

                /** short press reports */
                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getShortPressAddress(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 144, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 144, 0, 120));

                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getShortPressCmd1(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 145, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 145, 0, 120));

                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getShortPressCmd2(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 146, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 146, 0, 120));

                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getLongPressAddress(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 147, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 147, 0, 120));

                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getLongPressCmd1(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 148, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 148, 0, 120));

                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getLongPressCmd2(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 149, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 149, 0, 120));

                pktList.add(DaliphyPkt.create(busId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, 193, 49, swEtObj.getInstanceFlags(), 0, 120));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 156, 0, 40));
                pktList.add(DaliphyPkt.create(busId, (nodeAddress << 1)+1, inst, 156, 0, 120));

			}

			pktList.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 40));
			pktList.add(DaliphyPkt.create(busId, 193, 0, 0, 0, 120));

			return pktList;
    		}


    private List<DaliphyPkt> buildControllerAdvancePackets(JSONObject response, JSONArray advance, int busId, int nodeAddress, List<DaliphyPkt> dlpkt, DaliphyPkt pkt) {
        String attribute = "";
        String prefix = "";
        int cmd0 = 0, cmd1 =0;
        int byteCount = 0;
        for (int i=0; i< advance.length(); i++) {
            JSONObject entry = advance.getJSONObject(i);
            boolean setAttr = false;
            if (entry.has("build")) {
                if ("?".equals(entry.getString("build"))) {
                    attribute = "build";
                    cmd0 = 41;
                    cmd1 = 0;
                    byteCount = 26;
                    prefix = "qrbul";
                    setAttr = true;
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Invalid Key Value");
                }
            }
            if (entry.has("version")) {
                if ("?".equals(entry.getString("version"))) {
                    attribute = "version";
                    cmd0 = 67;
                    cmd1 = 0;
                    byteCount = 6;
                    prefix = "qrver";
                    setAttr = true;
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Invalid Key Value");
                }
            }
            if (entry.has("type")) {
                if ("?".equals(entry.getString("type"))) {
                    attribute = "type";
                    cmd0 = 25;
                    cmd1 = 0;
                    byteCount = 16;
                    setAttr = true;
                    prefix = "qrtyp";
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Invalid Key Value");
                }
            }
            if (entry.has("name")) {
                String name = entry.getString("name");
                if ("?".equals(name)) {
                    attribute = "name";
                    cmd0 = 216;
                    cmd1 = 2;
                    byteCount = 32;
                    setAttr = true;
                    prefix = "qrnam";
                } else if ((name.length() < 2) || (name.length() >= 32)) {
                    response.put("status", "fail");
                    response.put("msg", "Invalid name length");
                } else {
                    // Each command toward the short address (nodeAddress << 1) + 1 is queued twice,
                    // first with 40 and then with 120 as the last argument; the same pairing
                    // recurs in every write sequence below.
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 1, 255, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 1, 255, 0, 120));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 2, 0, 120));   // DTR 0
                    // With nodeAddress 5 the target byte is (5 << 1) + 1 = 11; shifting left and
                    // setting the low bit is how every per-device frame in this class is
                    // addressed.
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 120));
                    // The name write loads the DTR1 = 2 and DTR0 = 2 pair, sends 0x15, sends 0x55,
                    // then reloads DTR0 with 216, the same value the "?" branch uses as cmd0. The
                    // ordering is carried by the frame sequence itself.
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, 0x55, 0, 120));  // 0x55
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 216, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 120));
                    // One 0x20 frame per character, followed by a 0 frame that ends the string. No
                    // frame is queued in between, so the order of characters on the bus matches
                    // the order in the string.
                    for (int k=0; k<name.length(); k++) {
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, name.charAt(k), 0, 120));
                    }
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, 0, 0, 120));   // 0x0
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0, 0, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0, 0, 0, 120));
                }
            }
            if (entry.has("location")) {
                String location = entry.getString("location");
                if ("?".equals(location)) {
                    attribute = "location";
                    cmd0 = 184;
                    cmd1 = 2;
                    byteCount = 32;
                    setAttr = true;
                    prefix = "qrloc";
                } else if ((location.length() < 2) || (location.length() >= 32)) {
                    response.put("status", "fail");
                    response.put("msg", "Invalid name length");
                } else {
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 1, 255, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 1, 255, 0, 120));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 2, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 120));
                    // Apart from DTR0 = 184, the location sequence differs from the name sequence
                    // only in the 0x80 fifth argument on its 0x20 frames.
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, 0x55, 0x80, 120));  // 0x55
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 184, 0, 120));   // DTR 0xB8
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 120));
                    for (int k=0; k<location.length(); k++) {
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, location.charAt(k), 0x80, 120));
                    }
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, 0, 0x80, 120));   // 0x0
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0, 0, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0, 0, 0, 120));
                }
            }
            if (entry.has("led_intensity")) {
                JSONObject ls = entry.getJSONObject("led_intensity");
                // 1 = query, 0 = set, -1 = invalid request
                int inval = 0;
                int lonvalue = 100, loffvalue = 0;
                if (ls.has("off")) {
                    String loff = ls.getString("off");
                    if ("?".equals(loff)) {
                        inval = 1;
                    } else if ("".equals(percentTo254(loff))) {
                        response.put("status", "fail");
                        ls.put("off", "Invalid Value");
                        response.put("msg", "Invalid Value of off");
                        inval = -1;
                    } else {
                        // The result of percentTo254 is read as a 0..254 level and turned back
                        // into a rounded percent. For example, a level of 127 gives round(100 *
                        // 127 / 254) = 50. An empty result counts as invalid input.
                        loffvalue = (int)Math.round(100.0 * Integer.parseInt(percentTo254(loff)) / 254.0);
                    }
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Invalid Key");
                    inval = -1;
                }
                if (ls.has("on")) {
                    String lon = ls.getString("on");
                    if ("?".equals(lon)) {
                        // "on" may be "?" only when "off" was also "?". Pairing "?" with a value,
                        // or leaving "off" out, fails the request.
                        if (inval != 1) {
                            inval = -1;
                            response.put("status", "fail");
                            response.put("msg", "Invalid Format");
                        }
                    } else if ("".equals(percentTo254(lon))) {
                        response.put("status", "fail");
                        ls.put("on", "Invalid Value");
                        response.put("msg", "Invalid Value of on");
                        inval = -1;
                    } else {
                        lonvalue = (int)Math.round(100.0 * Integer.parseInt(percentTo254(lon)) / 254.0);
                        if (inval != 0) {
                            inval = -1;
                            response.put("status", "fail");
                            response.put("msg", "Invalid Format");
                        }
                    }
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Invalid Key");
                    inval = -1;
                }
                if (inval == 1) {
                    // Clearing attribute keeps the later setAttr step from writing under a stale
                    // key. That step still runs if an earlier key in the same element set setAttr.
                    attribute = "";
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 1, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 0x11, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x3c, 0x80, 120));
                    // The placeholder holds the packet count right after each read frame is added.
                    // The first read is therefore the frame at index size - 1, and the reply to it
                    // can be matched by that count. The same scheme is used for devmode, udp, bps
                    // and the btcnt markers below.
                    ls.put("off", String.format("SHktno%04d", dlpkt.size()));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x3c, 0x80, 120));
                    ls.put("on", String.format("SHktno%04d", dlpkt.size()));
                } else if (inval == 0) {
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 1, 255, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 1, 255, 0, 120));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 1, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 2, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 120));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, 0x55, 0, 120));  // 0x55
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 1, 0, 120));   // DTR1 0x1
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 0x11, 0, 120));   // DTR 0 0x11
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x15, 0, 120));
                    // Off and on are sent as two consecutive 0x20 frames in that order. When only
                    // one side was given, the other keeps its default of 0 for off and 100 for on.
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, loffvalue, 0, 120));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0x20, lonvalue, 0, 120));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0, 0, 0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 0, 0, 0, 120));
                }
            }
            if (entry.has("device_mode")) {
                String d_dtr0 = entry.getString("device_mode");
                if ("?".equals(d_dtr0)) {
                    // The device_mode, udp and bps queries each send the same 0x45 read; only the
                    // placeholder prefix tells the replies apart.
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x45, 0x80, 120));
                    entry.put("device_mode", String.format("devmode%04d", dlpkt.size()));
                } else {
                    int mode = -1;
                    if ("Wired".equals(d_dtr0)) {
                        mode = 2;
                    } else if ("WiFi".equals(d_dtr0)) {
                        mode = 1;
                    } else if ("Auto".equals(d_dtr0)) {
                        mode = 3;
                    } else {
                            response.put("status", "fail");
                            response.put("msg", "Invalid Value");
                        }
                    // mode stays -1 for an unknown value, so only the fail status is set and no
                    // frame is queued.
                    if (mode > 0 ) {
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, mode, 0x0, 120));   // DTR 0
                        // DTR1 always carries the complement of DTR0 (255 - value). For example,
                        // mode 2 sends DTR0 = 2 and DTR1 = 253. The udp, bps and reboot writes
                        // follow the same pattern.
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 255-mode, 0x0, 120));   // DTR 1
                        dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 40));
                        dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 120));
                    }
                }
            }
            if (entry.has("udp")) {
                String udp = entry.getString("udp");
                int change = -1;
                if ("?".equals(udp)) {
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x45, 0x80, 120));
                    entry.put("udp", String.format("udp%04d", dlpkt.size()));
                } else {
                    if ("enable".equals(udp)) {
                        change = 4;
                    } else if ("disable".equals(udp)) {
                        change = 5;
                    } else {
                            response.put("status", "fail");
                            response.put("msg", "Invalid Value");
                        }
                    if (change > 0 ) {
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, change, 0x0, 120));   // DTR 0
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 255-change, 0x0, 120));   // DTR 1
                        dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 40));
                        dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 120));
                    }
                }
            }
            if (entry.has("reboot")) {
                String reboot = entry.getString("reboot");
                if ("yes".equals(reboot)) {
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, 8, 0x0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 255-8, 0x0, 120));   // DTR 1
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 40));
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 120));
                } else {
                    response.put("status", "fail");
                    response.put("msg", "Invalid Value");
                }
            }
            if (entry.has("bps")) {
                String bps = entry.getString("bps");
                int change = -1;
                if ("?".equals(bps)) {
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x45, 0x80, 120));
                    entry.put("bps", String.format("bps%04d", dlpkt.size()));
                } else {
                    if ("enable".equals(bps)) {
                        change = 6;
                    } else if ("disable".equals(bps)) {
                        change = 7;
                    } else {
                            response.put("status", "fail");
                            response.put("msg", "Invalid Value");
                        }
                    if (change > 0 ) {
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, change, 0x0, 120));   // DTR 0
                        dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, 255-change, 0x0, 120));   // DTR 1
                        dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 40));
                        dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x22, 0x0, 120));
                    }
                }
            }
            // This runs once per array element, using the last query key set in that element. If
            // one element holds several "?" keys, only the last of them gets its read frames and
            // placeholder.
            if (setAttr) {
                dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, cmd0, 0x0, 120));   // DTR 0
                dlpkt.add(DaliphyPkt.create(busId, 0xc1, 49, cmd1, 0x0, 120));   // DTR1
                String counts = "";
                // Each of the byteCount reads is a separate 0x3c frame, and each one gets a btcnt
                // marker that holds its index and the packet count. For example, "version" gives
                // six markers, btcnt0 through btcnt5.
                for (int k=0; k<byteCount; k++) {
                    dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x3c, 0x80, 120));
                    counts = counts + String.format("btcnt%dc%04d", k, dlpkt.size());
                }
                // The placeholder is built from the query prefix, then the final packet count as 4
                // digits, then all the btcnt markers.
                entry.put(attribute, String.format(prefix + "%04d" + counts, dlpkt.size()));
            }
        }
        return dlpkt;
    }

    private List<DaliphyPkt> addShortAddressPackets(JSONObject response, JSONObject controller, int nodeAddress, int busId, List<DaliphyPkt> dlpkt, DaliphyPkt pkt) {
        int newAddress = controller.getInt("shortaddress");
        // Short addresses range from 0 to 63. The old address is sent 0x14 twice, and then a 0x30
        // read goes to the new address so the reply can show whether the change took effect.
        if (checkRange(newAddress, 0, 63) >= 0) {
            dlpkt.add(DaliphyPkt.create(busId, 0xc1, 48, newAddress, 0x0, 120));   // DTR 0
            dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x14, 0x0, 40));
            dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x14, 0x0, 120));
            dlpkt.add(DaliphyPkt.create(busId, (newAddress << 1) + 1, 0xff, 0x30, 0x80, 120));
            // After this, controller holds the new numeric address, and the "shortaddress" entry
            // becomes a placeholder built from the packet count.
            controller.put("address", newAddress);
            controller.put("shortaddress", String.format("Aktno%04d", dlpkt.size()));
        } else {
            controller.put("shortaddress", "invalid address");
            response.put("status", "fail");
            response.put("msg", "Invalid short address");
        }
        return dlpkt;
    }

    private static List<DaliphyPkt> addIdentifyPacket(JSONObject response, JSONObject controller, int nodeAddress, int busId, List<DaliphyPkt> dlpkt, DaliphyPkt pkt) {
        String flash = controller.getString("identify");
        if ("true".equals(flash)) {
            // Exactly one frame is sent, with no repeat, and only the exact string "true" is
            // accepted.
            dlpkt.add(DaliphyPkt.create(busId, (nodeAddress << 1) + 1, 0xff, 0x0, 0x0, 120));
        } else {
            controller.put("identify", "invalid value");
            response.put("status", "fail");
            response.put("msg", "Invalid identify value");
        }
        return dlpkt;
    }

    private static String sensorTypeName(int ct) {
        String name = null;
        switch (ct) {
            case 0:
                name = "SEN-GEN";
                break;
            case 1:
                name = "SEN-SWITCH";
                break;
            case 2:
                name = "SEN-ROTARY";
                break;
            case 3:
                name = "SEN-OCC";
                break;
            case 4:
                name = "SEN-LS";
                break;
            case 6:
                name = "SEN-TS";
                break;
            case 7:
                name = "SEN-HS";
                break;
            case 8:
                name = "SEN-FS";
                break;
            case 9:
                name = "SEN-PS";
                break;
            case 10:
                name = "SEN-DOOR";
                break;
            case 11:
                name = "SEN-WS";
                break;
            case 12:
                name = "SEN-GAS";
                break;
            // Both -1 and 0xff map to "ANR". buildAllInfoJson passes 254 when there is no "cit",
            // and 254 falls through to "SEN-UN".
            case -1:
            case 0xff:
                name = "ANR";
                break;
            default:
                name = "SEN-UN";
                break;
        }
        return name;
    }

    private String buildAllInfoJson(JSONObject groupinfo, String template) {
        String sensorEntries = "";
        String nodeEntries = "";
        String sceneEntries = "";
        if (groupinfo.has("gn")) {
            JSONObject group = new JSONObject();
            // Nothing happens unless groupinfo has "gn". When it does, "dlpkt" is removed from
            // groupinfo.
            groupinfo.remove("dlpkt");
            // get sensor info
            if (groupinfo.has("is")) {
                JSONArray ia = groupinfo.getJSONArray("is");
                for (int i=0; i<ia.length(); i++) {
                    if (i>0)
                        sensorEntries = sensorEntries + ",";
                    JSONObject key = ia.getJSONObject(i);
                    // This takes the first key in the object, or the next one if that key is "cit".
                    Iterator<String> keynames = key.keys ();
                    String keyname = keynames.next();
                    if (keyname.equals("cit")) {
                        keyname = keynames.next();
                    }
                    // the second and fourth characters of the key encode address and instance id
                    int index = "abcdefghijklmnopqrstuvwxyz0123456789=-ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(keyname.charAt(1));
                    int k_id = "abcdefghijklmnopqrstuvwxyz0123456789=-ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(keyname.charAt(3));
                    int ty = 254;
                    if (key.has("cit")) {
                        ty = key.getInt("cit");
                    }
                    String at = sensorTypeName(ty);
                    // The name is quoted through JSONObject.quote so that quotes in it cannot
                    // break the hand-built JSON. The type string comes from a fixed table and is
                    // left unquoted.
                    sensorEntries = sensorEntries + "{\"name\":" + JSONObject.quote(key.getString(keyname)) + ",\"address\":" + index + ",\"type\":\"" + at + "\",\"instance_id\":" + k_id +"}";
                }
            }
            if (groupinfo.has("ns")) {
                JSONArray ia = groupinfo.getJSONArray("ns");
                for (int i=0; i<ia.length(); i++) {
                    if (i>0)
                        nodeEntries = nodeEntries + ",";
                    JSONObject key = ia.getJSONObject(i);
                    int ty = key.getInt("nt");
                    String at = "";
                    switch (ty) {
                    case 255:
                        at = "SL-MULTI";
                        break;
                    case 6:
                        at = "SL-LEDM";
                        break;
                    case 100:
                        at = "SL-SW";
                        break;
                    case 101:
                        at = "SL-DSW";
                        break;
                    case 102:
                        at = "SL-FAN";
                        break;
                    case 103:
                        at = "SL-CMC";
                        break;
                    case 104:
                        at = "SL-DLC";
                        break;
                    case 105:
                        at = "SL-IRB";
                        break;
                    case 106:
                        at = "SL-AIRC";
                        break;
                    case 107:
                        at = "SL-PLUG";
                        break;
                    case 108:
                        at = "SL-WLC";
                        break;
                    // Type 8 becomes "SL-WCT" only when "nst" is exactly "tc"; every other case
                    // falls through to "SL-RGBC".
                    case 8:
                        if (key.has("nst")) {
                            if ("tc".equals(key.getString("nst"))) {
                                at = "SL-WCT";
                                break;
                            }
                        }
                        at = "SL-RGBC";
                        break;
                    default:
                        at = "SL-UN";
                        break;
                    }
                    nodeEntries = nodeEntries + "{\"name\":" + JSONObject.quote(key.getString("nn")) + ",\"address\":" + key.getInt("nk") + ",\"type\":\"" + at + "\"}";
                }
            }
            if (groupinfo.has("ss")) {
                JSONArray ia = groupinfo.getJSONArray("ss");
                for (int i=0; i<ia.length(); i++) {
                    if (i>0)
                        sceneEntries = sceneEntries + ",";
                    JSONObject key = ia.getJSONObject(i);
                    sceneEntries = sceneEntries + "{\"name\":" + JSONObject.quote(key.getString("sn")) + ",\"address\":" + key.getInt("sk") + "}";
                }
            }
            try {
                if (groupinfo.has("gn")) {
                    String value = groupinfo.getString("gn");
                    group.remove("gn");
                    group.put("name", value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (groupinfo.has("pw")) {
                    String value = groupinfo.getString("pw");
                    group.remove("pw");
                    group.put("password", value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (groupinfo.has("ss")) {
                    group.remove("ss");
                    // Each array is filled with a marker string that is swapped out below for the
                    // hand-built entries. For example, group becomes {"sensors":["SLSensorData"]}
                    // and then turns into {"sensors":[{...},{...}]}.
                    group.append("scenes", "SLSceneData");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (groupinfo.has("ns")) {
                    group.remove("ns");
                    group.append("nodes", "SLNodeData");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (groupinfo.has("is")) {
                    group.remove("is");
                    group.append("sensors", "SLSensorData");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String finstr = group.toString();
            finstr = finstr.replace("\"SLSensorData\"", sensorEntries);
            finstr = finstr.replace("\"SLNodeData\"", nodeEntries);
            finstr = finstr.replace("\"SLSceneData\"", sceneEntries);
            // The outer braces of group are dropped, and its fields take the place of the
            // "scan":"allinfo" pair inside template. If that pair is not present, the text is
            // returned as is.
            template = template.replace("\"scan\":\"allinfo\"", finstr.substring(1, finstr.length()-1));
        }
        return template;
    }

    private static String applyGroupNames(JSONObject groupinfo, String template) {
        String allgrps = "[";
        int ix =0;
        boolean user_names = false;
        // Only group0 through group15 are looked at. The output lists them in ascending order,
        // with the group index as the address.
        for (int i=0; i<16; i++) {
            try {
                String key = "group" + i;
                if (groupinfo.has(key)) {
                    if (ix>0)
                        allgrps = allgrps + ",";
                    allgrps = allgrps + "{\"address\":" + i + ",\"name\":" + JSONObject.quote(groupinfo.getString(key)) + "}";
                    ++ix;
                    user_names = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The "scan":"groups" pair is replaced only when at least one group name is present.
        // Otherwise it is left in template.
        if (user_names) {
            allgrps = allgrps + "]";
            template = template.replace("\"scan\":\"groups\"", "\"groups\":" + allgrps);
        }
        return template;
    }

}

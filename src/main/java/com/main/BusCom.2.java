package com.main;

import com.common.Constants;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {

    private NetworkCommunication networkCommunication;

    private String accessKey = "";

    private String host = "cloud-service.example";

    private String gatewayAddress = "192.168.10.1";

    private String extraInfo = "";

    private String authToken = "";

    private String deviceModel = "";

    private String uuid = "";

    private String accessToken = "";

    private boolean active = false;

    private String commandPath = "/slbus/dlmcmd/";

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
            return relayApiCommand(reqObj.toString());
        }
        if (reqObj.has("checkUuid")) {
            return relayApiRequest(reqObj.toString());
        }
        if (reqObj.has("authSI")) {
            return relayApiDispatch(reqObj.toString());
        }
        if (reqObj.has("manageUuid")) {
            return relayApiQuery(reqObj.toString());
        }
        if (reqObj.has("requestOtp")) {
            return relayApiAction(reqObj.toString());
        }
        if (reqObj.has("registerWithOtp")) {
            return relayApiUpdate(reqObj.toString());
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
            // An enabled instance goes through the cloud host with a fixed "cmd" key. Otherwise
            // the local gateway is used, and the payload is keyed by the access key itself.
            if (isEnabled()) {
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
                JSONObject jobj1 = reqObj.getJSONObject("device");
                if (jobj1.has("uuid")) {
                    // dInfo is one shared object, so putting it again under "dinfo" for each field
                    // only re-links the same map. All dinfo fields end up in one entry.
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("uuid"))) {
                        dInfo.put("uuid", "?");
                        // The reply carries a marker in place of the query. Each such marker names
                        // which answer belongs in that slot.
                        jobj1.put("uuid", "GETdeviceuuid");
                    } else {
                        jobj1.put("uuid", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "uuid is read only parameter");
                    }
                }
                if (jobj1.has("name")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("name"))) {
                        dInfo.put("dname", "?");
                        jobj1.put("name", "GETdevicename");
                    } else {
                        // An empty name is rejected; only a non-empty string is forwarded as
                        // dname.
                        if (jobj1.getString("name").length() > 0) {
                            dInfo.put("dname", jobj1.getString("name"));
                        } else {
                            jobj1.put("dname", "NULL value");
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "dname has NULL value");
                        }
                    }
                }
                if (jobj1.has("type")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("type"))) {
                        dInfo.put("dtype", "?");
                        jobj1.put("type", "GETdevicetype");
                    } else {
                        jobj1.put("type", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "type is read only parameter");
                    }
                }
                if (jobj1.has("max_islands")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("max_islands"))) {
                        // max_islands is answered locally with 1 and is never sent to the device.
                        jobj1.put("max_islands", 1);
                    } else {
                        jobj1.put("max_islands", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "max_islands is read only parameter");
                    }
                }

                if (jobj1.has("fw_version")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("fw_version"))) {
                        dInfo.put("fwver", "?");
                        jobj1.put("fw_version", "GETfwver");
                    } else {
                        jobj1.put("fw_version", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "fw_version is read only parameter");
                    }
                }
                if (jobj1.has("site")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("site"))) {
                        dInfo.put("sname", "?");
                        jobj1.put("site", "GETsitename");
                    } else {
                        if (jobj1.getString("site").length() > 0) {
                            dInfo.put("sname", jobj1.getString("site"));
                        } else {
                            jobj1.put("site", "NULL value");
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "site has NULL value");
                        }
                    }
                }
                if (jobj1.has("geotag")) {
                    String longi = "", latti = "";
                    int gps;
                    payload.put("dinfo", dInfo);
                    // Longitude and latitude must both be queries or both be values. Mixing them,
                    // or leaving one out, gives gps = -1 and nothing is put in geotag.
                    JSONObject gname = jobj1.getJSONObject("geotag");

                    // gps: 1 = query, 2 = set value, -1 = error
                    if (gname.has("longitude")) {
                        if ("?".equals(gname.getString("longitude"))) {
                            gps = 1;
                            gname.put("longitude", "GETlongitude");
                        } else {
                            if (gname.getString("longitude").length() > 0) {
                                gps = 2;
                                longi = gname.getString("longitude");

                            } else {
                                gps = -1;
                                gname.put("longitude", "NULL value");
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
                    if (gname.has("lattitude")) {
                        if ("?".equals(gname.getString("lattitude"))) {
                            if (gps == 1) {
                                gname.put("lattitude", "GETlattitude");
                            } else {
                                gps = -1;
                                reqObj.put("status", "fail");
                                reqObj.put("msg", "Mix Key Value");
                            }
                        } else {
                            if (gname.getString("lattitude").length() > 0) {
                                if (gps == 2) {
                                    latti = gname.getString("lattitude");
                                } else {
                                    gps = -1;
                                    reqObj.put("status", "fail");
                                    reqObj.put("msg", "Mix Key Value");
                                }
                            } else {
                                gps = -1;
                                gname.put("lattitude", "NULL value");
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
                        String loca = longi + ":" + latti;
                        dInfo.put("geotag", loca);
                    }

                }
                if (jobj1.has("ipv4_address")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("ipv4_address"))) {
                        // The IP address is read straight from the gateway's /sys endpoint, so
                        // this works only in local mode. Through the cloud it fails.
                        if (!isEnabled()) {
                            // This is a blocking call made during parsing. If any of the nested
                            // keys is missing, the getJSONObject chain throws and the outer catch
                            // stops all further parsing.
                            String ipr = networkCommunication.sendRequestToServer(gatewayAddress + "/sys");
                            JSONObject jobj = new JSONObject(ipr);
                            JSONObject scon = jobj.getJSONObject("connection");
                            JSONObject stastion = scon.getJSONObject("station");
                            JSONObject ipinfo = stastion.getJSONObject("ip");
                            JSONObject ipv4 = ipinfo.getJSONObject("ipv4");
                            jobj1.put("ipv4_address", ipv4.getString("ipaddr"));
                        } else {
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "This command is not supported through cloud");
                        }
                    } else {
                        jobj1.put("ipv4_address", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "ipv4_address is read only parameter");
                    }
                }
                if (jobj1.has("mac_id")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("mac_id"))) {
                        if (!isEnabled()) {
                            // The MAC address comes from the same /sys document as the IP address,
                            // under connection.station.mac_addr.
                            String ipr = networkCommunication.sendRequestToServer(gatewayAddress + "/sys");
                            JSONObject jobj = new JSONObject(ipr);
                            JSONObject scon = jobj.getJSONObject("connection");
                            JSONObject stastion = scon.getJSONObject("station");
                            jobj1.put("mac_id", stastion.getString("mac_addr"));
                        } else {
                            reqObj.put("status", "fail");
                            reqObj.put("msg", "This command is not supported through cloud");
                        }
                    } else {
                        jobj1.put("mac_id", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "mac_id is read only parameter");
                    }
                }

                if (jobj1.has("fw_build_date")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("fw_build_date"))) {
                        dInfo.put("bdt", "?");
                        jobj1.put("fw_build_date", "GETfwbuilddate");
                    } else {
                        jobj1.put("fw_build_date", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "fw_build_date is read only parameter");
                    }
                }
                if (jobj1.has("ean_no")) {
                    payload.put("dinfo", dInfo);
                    if ("?".equals(jobj1.getString("ean_no"))) {
                        dInfo.put("ean", "?");
                        jobj1.put("ean_no", "GETeanno");
                    } else {
                        jobj1.put("ean_no", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "ean_no is read only parameter");
                    }
                }
                if (jobj1.has("identify")) {
                    // Identify puts the same dInfo object under "pverify". If other dinfo fields
                    // are also present, both keys point at one map holding all of them.
                    payload.put("pverify", dInfo);
                    // The literal "xxx" is the only accepted trigger; any other value is reported
                    // as wrong.
                    if ("xxx".equals(jobj1.getString("identify"))) {
                        dInfo.put("device", "check");
                        jobj1.put("identify", "GETidentify");
                    } else {
                        jobj1.put("identify", "Wrong Value");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "identify has Wrong value");
                    }
                }
                if (jobj1.has("license")) {
                    // Licence, manufacturing date and serial number share one mfgInfo object under
                    // "mfginfo".
                    payload.put("mfginfo", mfgInfo);
                    if ("?".equals(jobj1.getString("license"))) {
                        mfgInfo.put("licno", "?");
                        jobj1.put("license", "GETlicense");
                    } else {
                        jobj1.put("license", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "license is read only parameter");
                    }
                }
                if (jobj1.has("mfg_date")) {
                    payload.put("mfginfo", mfgInfo);
                    if ("?".equals(jobj1.getString("mfg_date"))) {
                        mfgInfo.put("mfgdt", "?");
                        jobj1.put("mfg_date", "GETmfgdate");
                    } else {
                        jobj1.put("mfg_date", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "mfg_date is read only parameter");
                    }
                }
                if (jobj1.has("serial_no")) {
                    payload.put("mfginfo", mfgInfo);
                    if ("?".equals(jobj1.getString("serial_no"))) {
                        mfgInfo.put("psrno", "?");
                        jobj1.put("serial_no", "GETserialno");
                    } else {
                        jobj1.put("serial_no", "ReadOnly");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "serial_no is read only parameter");
                    }
                }
                if (jobj1.has("reboot")) {
                    payload.put("dinfo", dInfo);
                    if ("yes".equals(jobj1.getString("reboot"))) {
                        dInfo.put("power", "reboot");
                        jobj1.put("reboot", "GETreboot");

                    } else {
                        jobj1.put("reboot", "Wrong Value");
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "reboot has Wrong value");
                    }

                }
                if (jobj1.has("auto_addr")) {
                    payload.put("dinfo", dInfo);
                    // Each accepted auto_addr value maps to a device word: Nodes to Nstart,
                    // Controllers to Cstart, Stop to stop, and ? to ?. All of them leave the same
                    // GETautoaddr marker.
                    if ("Nodes".equals(jobj1.getString("auto_addr"))) {
                        dInfo.put("autoadr", "Nstart");
                        jobj1.put("auto_addr", "GETautoaddr");

                    } else if ("Controllers".equals(jobj1.getString("auto_addr"))) {
                        dInfo.put("autoadr", "Cstart");
                        jobj1.put("auto_addr", "GETautoaddr");
                    } else if ("Stop".equals(jobj1.getString("auto_addr"))) {
                        dInfo.put("autoadr", "stop");
                        jobj1.put("auto_addr", "GETautoaddr");
                    } else if ("?".equals(jobj1.getString("auto_addr"))) {
                        dInfo.put("autoadr", "?");
                        jobj1.put("auto_addr", "GETautoaddr");

                    } else {
                        reqObj.put("status", "fail");
                        reqObj.put("msg", "auto_addr has Wrong value");
                    }

                }
                if (jobj1.has("external")) {
                    // external needs a sibling "interface" string. getString throws if it is
                    // missing, which ends parsing through the outer catch. The interface value is
                    // moved out of the device object into the external payload.
                    String sopt = jobj1.getString("interface");
                    jobj1.remove("interface");
                    JSONObject fwd = jobj1.getJSONObject("external");
                    external.put("fwd", fwd);
                    external.put("interface", sopt);
                    payload.put("external", external);
                    jobj1.put("external", "GETexternal");
                }
                if (jobj1.has("scheduler")) {
                    payload.put("tinfo", tInfo);

                    if ("?".equals(jobj1.getString("scheduler"))) {
                        tInfo.put("tevents", "?");
                        jobj1.put("scheduler", "GETAllscheduler");
                    } else {
                        jobj1.put("scheduler", "ReadOnly");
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
                                        int add = node.getInt("address");
                                        // A negative result from checkRange means the value lies
                                        // outside 0..63. Short addresses are limited to that
                                        // range.
                                        int n = checkRange(add, 0, 63);
                                        if (n >= 0) {
                                            if (!(node.isNull("type"))) {
                                                if ("?".equals(node.getString("type"))) {
                                                    // The address byte is (address << 1) + 1. For
                                                    // example, node 5 gives 11. The marker number is the
                                                    // 1-based position of the packet just added, so it
                                                    // must be formed right after the add and before any
                                                    // other packet is queued. For example, a third
                                                    // packet gives "Pktno0003".
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 153, 128, 120));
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
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 153, 128, 120));
                                                    String str = "qrdt" + String.format("%04d", packets.size());
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 165, 128, 120));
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
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 255, 128, 120));
                                                    String str = "qrmdt8" + String.format("%04d", packets.size());
                                                    packets.add(DaliphyPkt.create(busId, 193, 6, 0, 120));
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 255, 128, 120));
                                                    String pktStr = "qrmdt6" + String.format("%04d", packets.size());

                                                    packets.add(DaliphyPkt.create(busId, 193, 0, 0, 120));
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 255, 128, 120));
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
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 165, 128, 120));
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
                                                    packets.add(DaliphyPkt.create(busId, ((add << 1) + 1), 249, 128, 120));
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
                                                    packets.add(DaliphyPkt.create(busId, add << 1, Integer.parseInt(validateRange(stringVal, 0, 254)), 0, 120));
                                                }
                                            }
                                            if (node.has("SL-SW")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-SW");
                                                if (senSwitch.has("scheduler")) {
                                                    // The scheduler helper returns the payload to use
                                                    // from here on. Later writes must go to the returned
                                                    // object.
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-SW");
                                                }
                                                // Each device helper receives the current packet
                                                // list and returns the list to use next. Packet
                                                // order, and so every marker number, depends on the
                                                // order of these blocks.
                                                packets = buildSwitchPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-PLUG")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-PLUG");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-PLUG");
                                                }
                                                packets = buildPlugPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-DSW")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-DSW");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-DSW");
                                                }
                                                packets = buildDimmerPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-LEDM")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-LEDM");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-LEDM");
                                                }
                                                packets = buildDaliphyPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-FAN")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-FAN");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-FAN");
                                                }
                                                packets = buildFanPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-CMC")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-CMC");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-CMC");
                                                }
                                                packets = buildCurtainPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-DLC")) {
                                                packets = buildLockPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-RGBC")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-RGBC");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-RGBC");
                                                }
                                                packets = buildSlRgbcPackets(reqObj, node, add, busId, packets, pkt);
                                            }

                                            if (node.has("SL-IRB")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-IRB");
                                                // If rinfo is present it goes into the payload
                                                // unchanged, and no IR packets are built for this
                                                // node.
                                                if (senSwitch.has("rinfo")) {
                                                    payload.put("rinfo", senSwitch.getJSONObject("rinfo"));
                                                    senSwitch.put("rinfo", "GETrinfo");
                                                } else {
                                                    packets = buildIrCommands(reqObj, node, add, busId, packets, pkt);
                                                }
                                            }

                                            if (node.has("SL-AIRC")) {
                                                packets = encodeAirconCommands(reqObj, node, add, busId, packets, pkt);
                                            }
                                            if (node.has("SL-WCT")) {
                                                JSONObject senSwitch = node.getJSONObject("SL-WCT");
                                                if (senSwitch.has("scheduler")) {
                                                    payload = handleNodeScheduler(payload, senSwitch, add, "SL-WCT");
                                                }
                                                packets = buildPackets(reqObj, node, add, busId, packets, pkt);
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
                                                int add = checkRange(scene.getInt("address"), 0, 15);
                                                if (add < 0) {
                                                    scene.put("address", "Invalid Value");
                                                    reqObj.put("status", "fail");
                                                    reqObj.put("msg", "address has invalid scene address");
                                                } else {
                                                    scene.put("invoke", "Done");
                                                    // scene commands start at 16
                                                    add += 16;
                                                    // The group address byte is (n << 1) + 129. For
                                                    // example, group 3 gives 135. With the offset above,
                                                    // scene 4 is sent as 20.
                                                    packets.add(DaliphyPkt.create(busId, ((n << 1) + 129), add, 0, 120));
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
                                int add = node.getInt("address");
                                if (checkRange(add, 0, 63) >= 0) {

                                    if (node.has("scan")) {
                                        // The return value of this helper is not kept. It relies
                                        // on adding to the packets list in place.
                                        encodeGroupScan(reqObj, node, busId, add, packets, pkt);
                                    }

                                    if (node.has("groupmembership")) {

                                        encodeGroupMembership(reqObj, node, busId, add, packets, pkt);
                                    }

                                    if (node.has("shortaddress")) {
                                        packets = buildAddressPackets(reqObj, node, add, busId, packets, pkt);

                                    }

                                    if (node.has("advance")) {
                                        buildAdvancePackets(reqObj, add, busId, packets, pkt, node.getJSONArray("advance"));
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
                                JSONObject jobj2 = controllers.getJSONObject(z);
                                int c = jobj2.getInt("address");
                                // Controller addresses share the 0..63 range with nodes. Instance
                                // ids below are limited to 0..7.
                                if (checkRange(c, 0, 63) >= 0) {
                                    if (jobj2.has("instances")) {
                                        encodeInstances(reqObj, jobj2, busId, c, packets, pkt);
                                    }
                                    if (jobj2.has("instance")) {
                                        encodeInstanceEnable(reqObj, jobj2, busId, c, packets, pkt);
                                    }
                                    if (jobj2.has("SEN-OCC")) {
                                        JSONObject senOcc = jobj2.getJSONObject("SEN-OCC");
                                        if (senOcc.has("instance_id")) {
                                            int ins = senOcc.getInt("instance_id");
                                            if (checkRange(ins, 0, 7) >= 0) {
                                                if (senOcc.has("scan")) {
                                                    packets = encodeSenOccScan(reqObj, jobj2, busId, c, packets, pkt);
                                                } else if (senOcc.has("instance")) {
                                                    // The last argument picks the variant: 1 for
                                                    // "instance" and 0 for "instance_log". Only one of
                                                    // scan, instance or instance_log is acted on, in
                                                    // that order.
                                                    buildOccupancyPackets(reqObj, jobj2, busId, c, packets, pkt, 1);
                                                } else if (senOcc.has("instance_log")) {
                                                    buildOccupancyPackets(reqObj, jobj2, busId, c, packets, pkt, 0);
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

                                    if (jobj2.has("SEN-SWITCH")) {
                                        JSONObject senSwitch = jobj2.getJSONObject("SEN-SWITCH");
                                        if (senSwitch.has("instance_id")) {
                                            int ins = senSwitch.getInt("instance_id");
                                            if (checkRange(ins, 0, 7) >= 0) {
                                                if (senSwitch.has("scan")) {
                                                    packets = buildScanPackets(reqObj, jobj2, busId, c, packets, pkt);
                                                } else if (senSwitch.has("instances")) {
                                                    packets = buildSwitchPackets2(reqObj, jobj2, busId, c, packets, pkt);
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

                                    if (jobj2.has("advance")) {
                                        buildUpdatePackets(reqObj, jobj2.getJSONArray("advance"), busId, c, packets, pkt);
                                    }

                                    if (jobj2.has("shortaddress")) {
                                        packets = addShortAddressPackets(reqObj, jobj2, c, busId, packets, pkt);
                                    }
                                    if (jobj2.has("identify")) {
                                        packets = addIdentifyPacket(reqObj, jobj2, c, busId, packets, pkt);
                                    }
                                } else {
                                    jobj2.put("address", "invalid address");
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
            // Any parsing exception stops further parsing, but the command is still sent below
            // with the packets already built. Status stays as it was, which may be pass.
            e.printStackTrace();
        }
        // Sends the built command and packets to the chosen URL together with the edited request,
        // which serves as the reply template.
        return sendPacket(url, cmd, packets, reqObj);
    }
}

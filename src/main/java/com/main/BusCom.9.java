package com.main;

import com.common.Constants;
import com.common.ConstantsCurtain;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {

    private NetworkCommunication networkCommunication;
    private String accessKey = "";
    private String host = "gateway.example";
    private String authToken = "";
    private String deviceModel = "";
    private String uuid = "";

    /**
     * processed/validated fan tlv data is converted to Daliphy Packets and appneded to writeLst
     *
     * @param respObj:         response json, receives status and msg on failure
     * @param jsonObj:         processed json from js/device holding the "SL-FAN" tag
     * @param subnet_id:       Subnet id of Daliphy packet
     * @param node_id:         node id of Daliphy packet
     * @param writeLst:        the Daliphy packets appended to writeLst will be returned
     * @param daliphyResponse: not used here
     * @return List<DaliphyPkt>: list of daliphy packets
     */
    private List<DaliphyPkt> buildFanPackets(JSONObject respObj, JSONObject jsonObj, int subnet_id, int node_id, List<DaliphyPkt> writeLst, DaliphyPkt daliphyResponse) {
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
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 0xa0, 0x80, 120));
                curtainObj.put("speed", String.format("Qktno%04d", writeLst.size()));
            } else if ("increase".equals(speedValue))
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 1, 0x00, 120));
            else if ("decrease".equals(speedValue))
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 2, 0x00, 120));
            else if ("step_up".equals(speedValue))
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 3, 0x00, 120));
            else if ("step_down".equals(speedValue))
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 4, 0x00, 120));
            else if ("".equals(percentTo254(speedValue))) {
                curtainObj.put("speed", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "speed has invalid value");
            } else {
                // percentTo254 is called twice for the same text, once to validate it and once to
                // parse it. Its empty-string result is the only failure signal the parse relies
                // on.
                int value = Integer.parseInt(percentTo254(speedValue));
                // A plain level write goes to the even address (subnet_id << 1). Commands and
                // queries use the odd address (subnet_id << 1) + 1. For example, subnet_id 3 gives
                // address 6 for levels and 7 for commands.
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1)), value, 0x00, 120));
            }
        }
        if (curtainObj.has("state")) {
            String text = curtainObj.getString("state");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 0xa0, 0x80, 120));
                curtainObj.put("state", String.format("Sktno%04d", writeLst.size()));
            } else if ("on".equals(text))
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 5, 0x00, 120));
            else if ("off".equals(text))
                writeLst.add(DaliphyPkt.create(node_id, ((subnet_id << 1) + 1), 6, 0x00, 120));
            else {
                curtainObj.put("state", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "state has invalid value");
            }
        }
        if (curtainObj.has("power_on")) {
            String text = curtainObj.getString("power_on");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 163, 0x80, 120));
                curtainObj.put("power_on", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(text)) {
                // Stored settings use three packets in a fixed order. First the value goes to
                // address 163, then the command is sent twice to the odd address, with last
                // argument 40 and then 120. Reordering them changes what reaches the device.
                writeLst.add(DaliphyPkt.create(node_id, 163, 0xff, 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 45, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 45, 0x00, 120));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("power_on", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "power_on has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(node_id, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 45, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 45, 0x00, 120));
            }

        }

        if (curtainObj.has("sys_fail")) {
            String text = curtainObj.getString("sys_fail");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 164, 0x80, 120));
                curtainObj.put("sys_fail", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, 163, 0xff, 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 44, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 44, 0x00, 120));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("sys_fail", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "sys_fail has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(node_id, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 44, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 44, 0x00, 120));
            }
        }

        if (curtainObj.has("max_level")) {
            String text = curtainObj.getString("max_level");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 161, 0x80, 120));
                curtainObj.put("max_level", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("max_level", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "max_level has invalid value");
            } else {
                // Unlike power_on and sys_fail, an empty string here goes through percentTo254.
                // Whatever that returns for "" decides whether it is rejected.
                writeLst.add(DaliphyPkt.create(node_id, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 42, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 42, 0x00, 120));
            }
        }
        if (curtainObj.has("min_level")) {
            String text = curtainObj.getString("min_level");
            if ("?".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 162, 0x80, 120));
                curtainObj.put("min_level", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("min_level", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "min_level has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(node_id, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 43, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), 43, 0x00, 120));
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
                                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), address + 176, 0x80, 120));
                                obj.put("level", String.format("Qktno%04d", writeLst.size()));
                            } else if ("".equals(text)) {
                                writeLst.add(DaliphyPkt.create(node_id, 163, 0xff, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), address + 64, 0x00, 120));
                            } else if ("".equals(percentTo254(text))) {
                                // Failures are written into respObj but the loop carries on. Later
                                // entries may still add packets, and a later failure overwrites an
                                // earlier "msg".
                                obj.put("level", "Invalid Value");
                                respObj.put("status", "fail");
                                respObj.put("msg", "level has invalid value");
                            } else {
                                writeLst.add(DaliphyPkt.create(node_id, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(node_id, (((subnet_id << 1)) + 1), address + 64, 0x00, 120));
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
     * @param subnet_id:       Subnet id of Daliphy packet
     * @param node_id:         node id of Daliphy packet
     * @param writeLst:        the Daliphy packets appended to writeLst will be returned
     * @param daliphyResponse: not used here
     * @return List<DaliphyPkt>: list of daliphy packets
     */
    private List<DaliphyPkt> buildCurtainPackets(JSONObject respObj, JSONObject jsonObj, int subnet_id, int node_id, List<DaliphyPkt> writeLst, DaliphyPkt daliphyResponse) {
        // Same layout as buildFanPackets, for "SL-CMC". The only key that is both a query and a
        // set is position. Motor timing needs swing_time and start_time together.
        JSONObject curtainObj;
        curtainObj = jsonObj.getJSONObject("SL-CMC");
        if (curtainObj.has("state")) {
            // Only "?" is accepted for state. Any other value, including "on" or "off", is
            // reported as invalid.
            if ("?".equals(curtainObj.getString("state"))) {
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xa0, 0x80, 120));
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
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xa0, 0x80, 120));
                curtainObj.put("position", String.format("Qktno%04d", writeLst.size()));
            } else if ("".equals(percentTo254(text))) {
                curtainObj.put("position", "Invalid Value");
                respObj.put("status", "fail");
                respObj.put("msg", "position has invalid value");
            } else {
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1), Integer.parseInt(percentTo254(text)), 0x00, 120));
            }
        }
        if (curtainObj.has("move")) {
            String text = curtainObj.getString("move");
            // move accepts only "open" and "close". It has no "?" query branch, so "?" is reported
            // as invalid.
            if ("open".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 10, 0x00, 120));
            } else if ("close".equals(text)) {
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 11, 0x00, 120));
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
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, address + 176, 0x80, 120));
                                obj.put("level", String.format("Qktno%04d", writeLst.size()));
                            } else if ("".equals(text)) {
                                writeLst.add(DaliphyPkt.create(node_id, 163, 0xff, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, address + 64, 0x00, 120));
                            } else if ("".equals(percentTo254(text))) {
                                obj.put("level", "Invalid Value");
                                respObj.put("status", "fail");
                                respObj.put("msg", "level has invalid value");
                            } else {
                                writeLst.add(DaliphyPkt.create(node_id, 163, Integer.parseInt(percentTo254(text)), 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, address + 64, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, address + 64, 0x00, 120));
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
                    for (swingIndex = 0; swingIndex < 64; swingIndex++) {
                        if (swingTime.equals(ConstantsCurtain.swingTimes[swingIndex])) {
                            break;
                        }
                    }
                    if (swingIndex >= 64) {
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
                        for (startIndex = 0; startIndex < 4; startIndex++) {
                            if (startTime.equals(ConstantsCurtain.startTimes[startIndex])) {
                                break;
                            }
                        }
                        if (startIndex >= 4) {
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
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 166, 0x80, 120));
                // Both fields get the same tag, built from the list size after the single query
                // packet. The reply to that one packet therefore answers both fields.
                motorObj.put("swing_time", String.format("qrswt%04d", writeLst.size()));
                motorObj.put("start_time", String.format("qrstt%04d", writeLst.size()));
            } else if (mode == 2) {
                // swing time index in the low 6 bits, start time index in the top 2 bits
                writeLst.add(DaliphyPkt.create(node_id, 163, swingIndex & 0x3f | startIndex << 6 & 0xc0, 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 48, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 48, 0x80, 120));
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
     * @param subnet_id:       Subnet id of Daliphy packet
     * @param node_id:         node id of Daliphy packet
     * @param writeLst:        the Daliphy packets appended to writeLst will be returned
     * @param daliphyResponse: not used here
     * @return List<DaliphyPkt>: list of daliphy packets
     */
    private List<DaliphyPkt> buildLockPackets(JSONObject respObj, JSONObject jsonObj, int subnet_id, int node_id, List<DaliphyPkt> writeLst, DaliphyPkt daliphyResponse) {
        // Door lock request under "SL-DLC". Passcodes are converted with toBcd and sent as two
        // bytes before each command.
        JSONObject dlcObj;
        dlcObj = jsonObj.getJSONObject("SL-DLC");
        if (dlcObj.has("state")) {
            // The state key here accepts only "?". Any other value is marked invalid.
            String curtainState = dlcObj.getString("state");
            if ("?".equals(curtainState)) {
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xa0, 0x80, 120));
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
                writeLst.add(DaliphyPkt.create(node_id, (0xA3), lbDe, 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (0xC3), hbDe, 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (0xC1), 0x68, 0x00, 120));
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe0, 0x00, 40));
                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe0, 0x80, 120));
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
                    writeLst.add(DaliphyPkt.create(node_id, (0xc1), 0x68, 0x00, 120));
                    writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe5, 0x00, 40));
                    writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe5, 0x80, 120));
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
                                writeLst.add(DaliphyPkt.create(node_id, (0xc5), 0x33, 0x00, 120));

                                writeLst.add(DaliphyPkt.create(node_id, (0xA3), lbOld, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (0xC3), hbOld, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (0xC1), 0x68, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe3, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe3, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0x9d, 0x80, 120));

                                writeLst.add(DaliphyPkt.create(node_id, (0xA3), lbDe, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (0xC3), hbDe, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (0xC1), 0x68, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe4, 0x00, 40));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0xe4, 0x00, 120));
                                writeLst.add(DaliphyPkt.create(node_id, (subnet_id << 1) + 1, 0x9d, 0x80, 120));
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
}

package com.main;

import com.common.Constants;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {

    private NetworkCommunication networkCommunication;
    private String accessKey = "";
    private String extraInfo = "";

    /*
     * Turns the "SL-LEDM" parameters of a request into DALI packets for one device.
     * Queried values ("?") are replaced by a packet-number placeholder; invalid or
     * read-only values are marked and reported as a failure in the response.
     */
    private List<DaliphyPkt> buildDaliphyPackets(JSONObject response,
            JSONObject jobject,
            int busNo, int devAddress, List<DaliphyPkt> pktList, DaliphyPkt packet) {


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
                // The two address forms differ only in the low bit. For busNo 3, (busNo << 1) + 1
                // is 7, which is used for commands and queries. busNo << 1 is 6, which is used
                // only for the direct level sends below.
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA0, 128, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        busNo << 1, Integer.parseInt(percentTo254(level)), 0, 120));
            }

        }

        // This mirrors "level" but converts with percentToDimmingValue and uses a different
        // placeholder prefix. The same query packet is sent, so the prefix is the only thing
        // telling the result handler which conversion to apply.
        if (keyJsonObject.has("logarithmic_level")) {
            String level = keyJsonObject.getString("logarithmic_level");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA0, 128, 120));
                keyJsonObject.put("logarithmic_level", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(percentToDimmingValue(level))) {
                keyJsonObject.put("logarithmic_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        busNo << 1, Integer.parseInt(percentToDimmingValue(level)), 0, 120));
            }
        }

        // Dim accepts only this fixed set of words, and none of them is a query. Each word maps to
        // one command byte sent once at 120.
        if (keyJsonObject.has("dim")) {
            String level = keyJsonObject.getString("dim");
            if ("up".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 1, 0, 120));
            } else if ("down".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 2, 0, 120));
            } else if ("step_up".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 3, 0, 120));
            } else if ("step_down".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 4, 0, 120));
            } else if ("off".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0, 0, 120));
            } else if ("step_down_off".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 7, 0, 120));
            } else if ("on_step_up".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 8, 0, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA5, 128, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(validateRange(level, 1, 15)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 47, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 47, 0, 120));
            }
        }

        if (keyJsonObject.has("fade_time")) {
            String level = keyJsonObject.getString("fade_time");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA5, 128, 120));
                keyJsonObject.put("fade_time", String.format("UNBktno%04d", pktList.size()));
            } else if ("" == validateRange(level, 0, 15)) {
                keyJsonObject.put("fade_time", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "fade_time has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(validateRange(level, 0, 15)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 46, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 46, 0, 120));
            }
        }

        // "on" sends command 5, and "off" sends command 0, the same command as dim "off".
        if (keyJsonObject.has("state")) {
            String level = keyJsonObject.getString("state");
            if ("?".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA0, 128, 120));
                keyJsonObject.put("state", String.format("Sktno%04d", pktList.size()));
            } else if ("on".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 5, 0, 120));
            } else if ("off".equals(level)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0, 0, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 5, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 5, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 5, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 6, 0, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        193, 0x06, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xEE, 128, 120));
                keyJsonObject.put("dimming_mode", String.format("Lktno%04d", pktList.size()));
            } else if ("linear".equals(dimmingMode)) {
                addBasePackets(pktList, packet, busNo, devAddress, 0x01);
            } else if ("logarithmic".equals(dimmingMode)) {
                addBasePackets(pktList, packet, busNo, devAddress, 0x00);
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
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA3, 128, 120));
                keyJsonObject.put("power_on", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 120));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("power_on", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "power_on has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 120));
            }
        }

        // sys_fail uses the same query, empty and conversion rules as power_on, with query 0xA4
        // and store command 44.
        if (keyJsonObject.has("sys_fail")) {
            String strvalue = keyJsonObject.getString("sys_fail");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA4, 128, 120));
                keyJsonObject.put("sys_fail", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 120));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("sys_fail", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "sys_fail has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 120));
            }
        }

        // The max and min levels use store commands 42 and 43. Their queries, 0xA1 and 0xA2, take
        // no empty-string branch, so "" is reported as invalid.
        if (keyJsonObject.has("max_level")) {
            String strvalue = keyJsonObject.getString("max_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA1, 128, 120));
                keyJsonObject.put("max_level", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("max_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "max_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 42, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 42, 0, 120));
            }
        }

        if (keyJsonObject.has("min_level")) {
            String strvalue = keyJsonObject.getString("min_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA2, 128, 120));
                keyJsonObject.put("min_level", String.format("Qktno%04d", pktList.size()));
            } else if ("".equals(percentTo254(strvalue))) {
                keyJsonObject.put("min_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "min_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 43, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 43, 0, 120));
            }
        }

        // The log_ keys reuse the commands of their plain counterparts and differ only in the
        // conversion and the placeholder prefix. Setting both power_on and log_power_on in one
        // request queues both writes, and the later one is sent last.
        if (keyJsonObject.has("log_power_on")) {
            String strvalue = keyJsonObject.getString("log_power_on");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA3, 128, 120));
                keyJsonObject.put("log_power_on", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 120));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_power_on", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_power_on has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 45, 0, 120));
            }
        }

        if (keyJsonObject.has("log_sys_fail")) {
            String strvalue = keyJsonObject.getString("log_sys_fail");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA4, 128, 120));
                keyJsonObject.put("log_sys_fail", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, 0xFF, 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 120));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_sys_fail", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_sys_fail has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 44, 0, 120));
            }
        }

        if (keyJsonObject.has("log_max_level")) {
            String strvalue = keyJsonObject.getString("log_max_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA1, 128, 120));
                keyJsonObject.put("log_max_level", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_max_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_max_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 42, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 42, 0, 120));
            }
        }

        if (keyJsonObject.has("log_min_level")) {
            String strvalue = keyJsonObject.getString("log_min_level");
            if ("?".equals(strvalue)) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0xA2, 128, 120));
                keyJsonObject.put("log_min_level", String.format("Xktno%04d", pktList.size()));
            } else if ("".equals(percentToDimmingValue(strvalue))) {
                keyJsonObject.put("log_min_level", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "log_min_level has invalid value");
            } else {
                pktList.add(DaliphyPkt.create(devAddress,
                        163, Integer.parseInt(percentToDimmingValue(strvalue)), 0, 120));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 43, 0, 40));
                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 43, 0, 120));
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
                                pktList.add(DaliphyPkt.create(devAddress,
                                        (busNo << 1) + 1, 0xB0 + address, 128, 120));
                                sceneObject.put("level", String.format("Qktno%04d", pktList.size()));
                            } else if ("".equals(strvalue)) {
                                pktList.add(DaliphyPkt.create(devAddress,
                                        163, 0xFF, 0, 120));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 120));
                            } else if ("".equals(percentTo254(strvalue))) {
                                sceneObject.put("level", "Invalid Value");
                                response.put("status", "fail");
                                response.put("msg", "level has invalid value");
                            } else {
                                pktList.add(DaliphyPkt.create(devAddress,
                                        163, Integer.parseInt(percentTo254(strvalue)), 0, 120));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 120));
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
                                pktList.add(DaliphyPkt.create(devAddress,
                                        (busNo << 1) + 1, 0xB0 + address, 128, 120));
                                sceneObject.put("level", String.format("Xktno%04d", pktList.size()));
                            } else if ("".equals(strval)) {
                                pktList.add(DaliphyPkt.create(devAddress,
                                        163, 0xFF, 0, 120));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 120));
                                keyJsonObject.put("log_scene", new JSONArray("[]"));
                            } else if ("".equals(percentToDimmingValue(strval))) {
                                sceneObject.put("level", "Invalid Value");
                                response.put("status", "fail");
                                response.put("msg", "level has invalid value");
                            } else {
                                pktList.add(DaliphyPkt.create(devAddress,
                                        163, Integer.parseInt(percentToDimmingValue(strval)), 0, 120));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 40));
                                pktList.add(DaliphyPkt.create(devAddress, (busNo << 1) + 1, 0x40 + address, 0, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0x90, 128, 120));
                keyJsonObject.put("node_stat", String.format("Pktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("node_stat", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "node_stat is read only parameter");
            }
        }

        if (keyJsonObject.has("lamp_failure")) {
            if ("?".equals(keyJsonObject.getString("lamp_failure"))) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0x92, 128, 120));
                keyJsonObject.put("lamp_failure", String.format("Fktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("lamp_failure", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "lamp_failure is read only parameter");
            }
        }

        if (keyJsonObject.has("lamp_pon")) {
            if ("?".equals(keyJsonObject.getString("lamp_pon"))) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0x93, 128, 120));
                keyJsonObject.put("lamp_pon", String.format("Fktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("lamp_pon", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "lamp_pon is read only parameter");
            }
        }

        if (keyJsonObject.has("phy_min_level")) {
            if ("?".equals(keyJsonObject.getString("phy_min_level"))) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0x9A, 128, 120));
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
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0x9A, 128, 120));
                keyJsonObject.put("log_phy_min_level", String.format("Xktno%04d", pktList.size()));
            } else {
                keyJsonObject.put("log_phy_min_level", "ReadOnly");
                response.put("status", "fail");
                response.put("msg", "log_phy_min_level is read only parameter");
            }
        }

        if (keyJsonObject.has("power_failure")) {
            if ("?".equals(keyJsonObject.getString("power_failure"))) {
                pktList.add(DaliphyPkt.create(devAddress,
                        (busNo << 1) + 1, 0x9B, 128, 120));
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

}

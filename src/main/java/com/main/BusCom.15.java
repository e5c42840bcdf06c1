package com.main;

import com.common.Constants;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {
    private NetworkCommunication networkCommunication;
    private String pendingRequest = "";
    private String pendingResponse = "";
    private String pendingDetail = "";

    private List<DaliphyPkt> buildUpdatePackets(JSONObject json, JSONArray array, int instance_id, int address, List<DaliphyPkt> dlpkt, DaliphyPkt msg) {
        String attribute = "";
        String data = "";
        int cmd0 = 0, cmd1 =0;
        int svalSize = 0;
        for (int i=0; i< array.length(); i++) {
            JSONObject ml = array.getJSONObject(i);
            boolean setAttr = false;
            if (ml.has("build")) {
                if ("?".equals(ml.getString("build"))) {
                    attribute = "build";
                    cmd0 = 41;
                    cmd1 = 0;
                    svalSize = 26;
                    data = "qrbul";
                    setAttr = true;
                } else {
                    json.put("status", "fail");
                    json.put("msg", "Invalid Key Value");
                }
            }
            if (ml.has("version")) {
                if ("?".equals(ml.getString("version"))) {
                    attribute = "version";
                    cmd0 = 67;
                    cmd1 = 0;
                    svalSize = 6;
                    data = "qrver";
                    setAttr = true;
                } else {
                    json.put("status", "fail");
                    json.put("msg", "Invalid Key Value");
                }
            }
            if (ml.has("type")) {
                if ("?".equals(ml.getString("type"))) {
                    attribute = "type";
                    cmd0 = 25;
                    cmd1 = 0;
                    svalSize = 16;
                    setAttr = true;
                    data = "qrtyp";
                } else {
                    json.put("status", "fail");
                    json.put("msg", "Invalid Key Value");
                }
            }
            if (ml.has("name")) {
                String name = ml.getString("name");
                if ("?".equals(name)) {
                    attribute = "name";
                    cmd0 = 216;
                    cmd1 = 2;
                    svalSize = 32;
                    setAttr = true;
                    data = "qrnam";
                } else if ((name.length() < 2) && (name.length() >= 32)) {
                    json.put("status", "fail");
                    json.put("msg", "Invalid name length");
                } else {
                    // Each command toward the short address (address << 1) + 1 is queued twice,
                    // first with 40 and then with 120 as the last argument; the same pairing
                    // recurs in every write sequence below.
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 1, 255, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 1, 255, 0, 120));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 2, 0, 120));   // DTR 0
                    // With address 5 the target byte is (5 << 1) + 1 = 11; shifting left and
                    // setting the low bit is how every per-device frame in this class is
                    // addressed.
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 120));
                    // The name write loads the DTR1 = 2 and DTR0 = 2 pair, sends 0x15, sends 0x55,
                    // then reloads DTR0 with 216, the same value the "?" branch uses as cmd0. The
                    // ordering is carried by the frame sequence itself.
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, 0x55, 0, 120));  // 0x55
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 216, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 120));
                    // One 0x20 frame per character, followed by a 0 frame that ends the string. No
                    // frame is queued in between, so the order of characters on the bus matches
                    // the order in the string.
                    for (int k=0; k<name.length(); k++) {
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, name.charAt(k), 0, 120));
                    }
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, 0, 0, 120));   // 0x0
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0, 0, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0, 0, 0, 120));
                }
            }
            if (ml.has("location")) {
                String location = ml.getString("location");
                if ("?".equals(location)) {
                    attribute = "location";
                    cmd0 = 184;
                    cmd1 = 2;
                    svalSize = 32;
                    setAttr = true;
                    data = "qrloc";
                } else if ((location.length() < 2) && (location.length() >= 32)) {
                    json.put("status", "fail");
                    json.put("msg", "Invalid name length");
                } else {
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 1, 255, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 1, 255, 0, 120));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 2, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 120));
                    // Apart from DTR0 = 184, the location sequence differs from the name sequence
                    // only in the 0x80 fifth argument on its 0x20 frames.
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, 0x55, 0x80, 120));  // 0x55
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 184, 0, 120));   // DTR 0xB8
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 2, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 120));
                    for (int k=0; k<location.length(); k++) {
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, location.charAt(k), 0x80, 120));
                    }
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, 0, 0x80, 120));   // 0x0
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0, 0, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0, 0, 0, 120));
                }
            }
            if (ml.has("led_intensity")) {
                JSONObject ls = ml.getJSONObject("led_intensity");
                // 1 = query, 0 = set, -1 = invalid request
                int inval = 0;
                int lonvalue = 100, loffvalue = 0;
                if (ls.has("off")) {
                    String loff = ls.getString("off");
                    if ("?".equals(loff)) {
                        inval = 1;
                    } else if ("".equals(percentTo254(loff))) {
                        json.put("status", "fail");
                        ls.put("off", "Invalid Value");
                        json.put("msg", "Invalid Value of off");
                        inval = -1;
                    } else {
                        // The result of percentTo254 is read as a 0..254 level and turned back
                        // into a rounded percent. For example, a level of 127 gives round(100 *
                        // 127 / 254) = 50. An empty result counts as invalid input.
                        int voffnow = (int)Math.round(100.0 * Integer.parseInt(percentTo254(loff)) / 254.0);
                        loffvalue = (voffnow);
                    }
                } else {
                    json.put("status", "fail");
                    json.put("msg", "Invalid Key");
                    inval = -1;
                }
                if (ls.has("on")) {
                    String lon = ls.getString("on");
                    if ("?".equals(lon)) {
                        // "on" may be "?" only when "off" was also "?". Pairing "?" with a value,
                        // or leaving "off" out, fails the request.
                        if (inval != 1) {
                            inval = -1;
                            json.put("status", "fail");
                            json.put("msg", "Invalid Format");
                        }
                    } else if ("".equals(percentTo254(lon))) {
                        json.put("status", "fail");
                        ls.put("on", "Invalid Value");
                        json.put("msg", "Invalid Value of on");
                        inval = -1;
                    } else {
                        int vonnow = (int)Math.round(100.0 * Integer.parseInt(percentTo254(lon)) / 254.0);
                        lonvalue = (vonnow);
                        if (inval != 0) {
                            inval = -1;
                            json.put("status", "fail");
                            json.put("msg", "Invalid Format");
                        }
                    }
                } else {
                    json.put("status", "fail");
                    json.put("msg", "Invalid Key");
                    inval = -1;
                }
                if (inval == 1) {
                    // Clearing attribute keeps the later setAttr step from writing under a stale
                    // key. That step still runs if an earlier key in the same element set setAttr.
                    attribute = "";
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 1, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 0x11, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x3c, 0x80, 120));
                    // The placeholder holds the packet count right after each read frame is added.
                    // The first read is therefore the frame at index size - 1, and the reply to it
                    // can be matched by that count. The same scheme is used for devmode, udp, bps
                    // and the btcnt markers below.
                    ls.put("off", String.format("SHktno%04d", dlpkt.size()));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x3c, 0x80, 120));
                    ls.put("on", String.format("SHktno%04d", dlpkt.size()));
                } else if (inval == 0) {
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 1, 255, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 1, 255, 0, 120));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 1, 0, 120));   // DTR1
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 2, 0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 120));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, 0x55, 0, 120));  // 0x55
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 1, 0, 120));   // DTR1 0x1
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 0x11, 0, 120));   // DTR 0 0x11
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x15, 0, 120));
                    // Off and on are sent as two consecutive 0x20 frames in that order. When only
                    // one side was given, the other keeps its default of 0 for off and 100 for on.
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, loffvalue, 0, 120));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0x20, lonvalue, 0, 120));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0, 0, 0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 0, 0, 0, 120));
                }
            }
            if (ml.has("device_mode")) {
                String d_dtr0 = ml.getString("device_mode");
                if ("?".equals(d_dtr0)) {
                    // The device_mode, udp and bps queries each send the same 0x45 read; only the
                    // placeholder prefix tells the replies apart.
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x45, 0x80, 120));
                    ml.put("device_mode", String.format("devmode%04d", dlpkt.size()));
                } else {
                    int mode = -1;
                    if ("Wired".equals(d_dtr0)) {
                        mode = 2;
                    } else if ("WiFi".equals(d_dtr0)) {
                        mode = 1;
                    } else if ("Auto".equals(d_dtr0)) {
                        mode = 3;
                    } else {
                            json.put("status", "fail");
                            json.put("msg", "Invalid Value");
                        }
                    // mode stays -1 for an unknown value, so only the fail status is set and no
                    // frame is queued.
                    if (mode > 0 ) {
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, mode, 0x0, 120));   // DTR 0
                        // DTR1 always carries the complement of DTR0 (255 - value). For example,
                        // mode 2 sends DTR0 = 2 and DTR1 = 253. The udp, bps and reboot writes
                        // follow the same pattern.
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 255-mode, 0x0, 120));   // DTR 1
                        dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 40));
                        dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 120));
                    }
                }
            }
            if (ml.has("udp")) {
                String udp = ml.getString("udp");
                int change = -1;
                if ("?".equals(udp)) {
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x45, 0x80, 120));
                    ml.put("udp", String.format("udp%04d", dlpkt.size()));
                } else {
                    if ("enable".equals(udp)) {
                        change = 4;
                    } else if ("disable".equals(udp)) {
                        change = 5;
                    } else {
                            json.put("status", "fail");
                            json.put("msg", "Invalid Value");
                        }
                    if (change > 0 ) {
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, change, 0x0, 120));   // DTR 0
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 255-change, 0x0, 120));   // DTR 1
                        dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 40));
                        dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 120));
                    }
                }
            }
            if (ml.has("reboot")) {
                String reboot = ml.getString("reboot");
                if ("yes".equals(reboot)) {
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, 8, 0x0, 120));   // DTR 0
                    dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 255-8, 0x0, 120));   // DTR 1
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 40));
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 120));
                } else {
                    json.put("status", "fail");
                    json.put("msg", "Invalid Value");
                }
            }
            if (ml.has("bps")) {
                String bps = ml.getString("bps");
                int change = -1;
                if ("?".equals(bps)) {
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x45, 0x80, 120));
                    ml.put("bps", String.format("bps%04d", dlpkt.size()));
                } else {
                    if ("enable".equals(bps)) {
                        change = 6;
                    } else if ("disable".equals(bps)) {
                        change = 7;
                    } else {
                            json.put("status", "fail");
                            json.put("msg", "Invalid Value");
                        }
                    if (change > 0 ) {
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, change, 0x0, 120));   // DTR 0
                        dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, 255-change, 0x0, 120));   // DTR 1
                        dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 40));
                        dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x22, 0x0, 120));
                    }
                }
            }
            // This runs once per array element, using the last query key set in that element. If
            // one element holds several "?" keys, only the last of them gets its read frames and
            // placeholder.
            if (true == setAttr) {
                dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, cmd0, 0x0, 120));   // DTR 0
                dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 49, cmd1, 0x0, 120));   // DTR1
                String counts = "";
                // Each of the svalSize reads is a separate 0x3c frame, and each one gets a btcnt
                // marker that holds its index and the packet count. For example, "version" gives
                // six markers, btcnt0 through btcnt5.
                for (int k=0; k<svalSize; k++) {
                    dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x3c, 0x80, 120));
                    counts = counts + String.format("btcnt%dc%04d", k, dlpkt.size());
                }
                // The placeholder is built from the query prefix, then the final packet count as 4
                // digits, then all the btcnt markers.
                ml.put(attribute, String.format(data + "%04d" + counts, dlpkt.size()));
            }
        }
        return dlpkt;
    }
    private List<DaliphyPkt> addShortAddressPackets(JSONObject json, JSONObject ml, int address, int instance_id, List<DaliphyPkt> dlpkt, DaliphyPkt msg) {
        int new_address = ml.getInt("shortaddress");
        // Short addresses range from 0 to 63. The old address is sent 0x14 twice, and then a 0x30
        // read goes to the new address so the reply can show whether the change took effect.
        if (checkRange(new_address, 0, 63) >= 0) {
            dlpkt.add(DaliphyPkt.a(instance_id, 0xc1, 48, new_address, 0x0, 120));   // DTR 0
            dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x14, 0x0, 40));
            dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x14, 0x0, 120));
            dlpkt.add(DaliphyPkt.a(instance_id, (new_address << 1) + 1, 0xff, 0x30, 0x80, 120));
            // After this, ml holds the new numeric address, and the "shortaddress" entry becomes a
            // placeholder built from the packet count.
            ml.put("address", new_address);
            ml.put("shortaddress", String.format("Aktno%04d", dlpkt.size()));
        } else {
            ml.put("shortaddress", "invalid address");
            json.put("status", "fail");
            json.put("msg", "Invalid short address");
        }
        return dlpkt;
    }
    private static List<DaliphyPkt> addIdentifyPacket(JSONObject json, JSONObject ml, int address, int instance_id, List<DaliphyPkt> dlpkt, DaliphyPkt msg) {
        String flash = ml.getString("identify");
        if ("true".equals(flash)) {
            // Exactly one frame is sent, with no repeat, and only the exact string "true" is
            // accepted.
            dlpkt.add(DaliphyPkt.a(instance_id, (address << 1) + 1, 0xff, 0x0, 0x0, 120));
        } else {
            ml.put("identify", "invalid value");
            json.put("status", "fail");
            json.put("msg", "Invalid identify value");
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
    private String buildAllInfoJson(JSONObject ml, String g_detail_res) {
        String sennums = "";
        String numnums = "";
        String scnnums = "";
        if (true == ml.has("gn")) {
            JSONObject mu = new JSONObject();
            // Nothing happens unless ml has "gn". When it does, "dlpkt" is removed from ml.
            ml.remove("dlpkt");
            // get sensor info
            if (true == ml.has("is")) {
                JSONArray ia = ml.getJSONArray("is");
                for (int i=0; i<ia.length(); i++) {
                    if (i>0)
                        sennums = sennums + ",";
                    JSONObject key = ia.getJSONObject(i);
                    // This takes the first key in the object. If that key is "cit", asking again
                    // returns the same iterator start, so keyname usually stays "cit" in that
                    // case.
                    String keyname = key.keys ().next();
                    if (keyname.equals("cit")) {
                        keyname = key.keys ().next();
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
                    sennums = sennums + "{\"name\":" + JSONObject.quote(key.getString(keyname)) + ",\"address\":" + index + ",\"type\":\"" + at + "\",\"instance_id\":" + k_id +"}";
                }
            }
            if (true == ml.has("ns")) {
                JSONArray ia = ml.getJSONArray("ns");
                for (int i=0; i<ia.length(); i++) {
                    if (i>0)
                        numnums = numnums + ",";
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
                    numnums = numnums + "{\"name\":" + JSONObject.quote(key.getString("nn")) + ",\"address\":" + key.getInt("nk") + ",\"type\":\"" + at + "\"}";
                }
            }
            if (true == ml.has("ss")) {
                JSONArray ia = ml.getJSONArray("ss");
                for (int i=0; i<ia.length(); i++) {
                    if (i>0)
                        scnnums = scnnums + ",";
                    JSONObject key = ia.getJSONObject(i);
                    scnnums = scnnums + "{\"name\":" + JSONObject.quote(key.getString("sn")) + ",\"address\":" + key.getInt("sk") + "}";
                }
            }
            try {
                if (true == ml.has("gn")) {
                    String nuval = ml.getString("gn");
                    mu.remove("gn");
                    mu.put("name", nuval);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (true == ml.has("pw")) {
                    String nuval = ml.getString("pw");
                    mu.remove("pw");
                    mu.put("password", nuval);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (true == ml.has("ss")) {
                    mu.remove("ss");
                    // Each array is filled with a marker string that is swapped out below for the
                    // hand-built entries. For example, mu becomes {"sensors":["SLSensorData"]} and
                    // then turns into {"sensors":[{...},{...}]}.
                    mu.append("scenes", "SLSceneData");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (true == ml.has("ns")) {
                    mu.remove("ns");
                    mu.append("nodes", "SLNodeData");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (true == ml.has("is")) {
                    mu.remove("is");
                    mu.append("sensors", "SLSensorData");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String finstr = mu.toString();
            // String.format runs on text that includes user names, so a '%' inside a name is read
            // as a format directive and can throw.
            finstr = finstr.replace("\"SLSensorData\"", String.format(sennums));
            finstr = finstr.replace("\"SLNodeData\"", String.format(numnums));
            finstr = finstr.replace("\"SLSceneData\"", String.format(scnnums));
            // The outer braces of mu are dropped, and its fields take the place of the
            // "scan":"allinfo" pair inside g_detail_res. If that pair is not present, the text is
            // returned as is.
            g_detail_res = g_detail_res.replace("\"scan\":\"allinfo\"", finstr.substring(1, finstr.length()-1));
        }
        return g_detail_res;
    }
    private static String applyGroupNames(JSONObject ml, String g_detail_res) {
        String allgrps = "[";
        int ix =0;
        boolean user_names = false;
        // Only group0 through group15 are looked at. The output lists them in ascending order,
        // with the group index as the address.
        for (int i=0; i<16; i++) {
            try {
                String key = "group" + i;
                if (true == ml.has(key)) {
                    if (ix>0)
                        allgrps = allgrps + ",";
                    allgrps = allgrps + "{\"address\":" + i + ",\"name\":" + JSONObject.quote(ml.getString(key)) + "}";
                    ++ix;
                    user_names = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The "scan":"groups" pair is replaced only when at least one group name is present.
        // Otherwise it is left in g_detail_res.
        if (true == user_names) {
            allgrps = allgrps + "]";
            g_detail_res = g_detail_res.replace("\"scan\":\"groups\"", "\"groups\":" + String.format(allgrps));
        }
        return g_detail_res;
    }
}

package com.main;

import com.common.Constants;
import com.common.ConstantsAc;
import com.common.ConstantsInstance;
import com.model.SenOCC;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {

    private NetworkCommunication nc;
    private String pluginKey = "";

    /* Builds the packets for an SL-AIRC request and marks invalid parameters in the response */
    private List<DaliphyPkt> encodeAirconCommands(JSONObject response, JSONObject inputJson, int nodeAddress, int busId, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        JSONObject airconJobj = inputJson.getJSONObject("SL-AIRC");
        if (airconJobj.has("state")) {
            String state = airconJobj.getString("state");
            if ("?".equals(state)) {
                dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 160, 128, 120));
                // The placeholder carries the packet count after the query was added, e.g. the
                // first packet queued gives "Sktno0001", so the reply can be matched back to this
                // field by position.
                airconJobj.put("state", String.format("Sktno%04d", dOutput.size()));
            } else if ("on".equals(state)) {
                dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 5, 0, 120));
            } else if ("off".equals(state)) {
                dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 6, 0, 120));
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
                for (i = 0; i < 10; i++) {
                    if (mode.equals(ConstantsAc.modeNames[i])) // find index of passed mode in mode_string array to identify the mode in hex value
                    {
                        break;
                    }
                }
                if (i < 10) { /* valid condition */

                    dOutput.add(DaliphyPkt.build(busId, 193, 106, 0, 40));
                    dOutput.add(DaliphyPkt.build(busId, 163, i, 0, 120));
                    dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 224, 0, 40));
                    dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 224, 0, 120));
                } else {
                    airconJobj.put("mode", "invalid value");
                    response.put("status", "fail");
                    response.put("msg", "mode has invalid value");
                }

            } else {

                dOutput.add(DaliphyPkt.build(busId, 193, 106, 0, 40));
                dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 240, 128, 120));
                airconJobj.put("mode", String.format("acmode%04d", dOutput.size()));
            }
        }

        if (airconJobj.has("temperature")) {
            String temperature = airconJobj.getString("temperature");
            if ("?".equals(temperature)) {
                dOutput.add(DaliphyPkt.build(busId, 193, 106, 0, 40));
                dOutput.add((DaliphyPkt.build(busId, 2 * nodeAddress + 1, 241, 128, 120)));
                airconJobj.put("temperature", String.format("Pktno%04d", dOutput.size()));

            } else {
                // The check compares references, not contents, so every result of validateRange
                // passes here, including an empty one; Integer.parseInt below then throws on
                // non-numeric text instead of reaching the invalid branch.
                if ("" != validateRange(temperature, 0, 100)) {

                    int temperatureT = Integer.parseInt(temperature);
                    dOutput.add(DaliphyPkt.build(busId, 193, 106, 0, 40));
                    dOutput.add(DaliphyPkt.build(busId, 163, temperatureT, 0, 120));
                    dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 227, 0, 40));
                    dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 227, 0, 120));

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
                for (j = 0; j < 7; j++) {
                    if (fan_state.equals(ConstantsAc.fanStateNames[j])) // find index of passed fan state to identify the fan state value
                    {
                        break;
                    }
                }
                if (j < 7) {
                    dOutput.add(DaliphyPkt.build(busId, 193, 106, 0, 40));
                    dOutput.add(DaliphyPkt.build(busId, 163, j, 0, 120));
                    dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 225, 0, 40));
                    dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 225, 0, 120));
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

                dOutput.add(DaliphyPkt.build(busId, 193, 106, 0, 40));
                dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 242, 128, 120));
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
        List<DaliphyPkt> bigc = dOutput;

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
                    bigc.add(DaliphyPkt.buildWithInstance(0, 193, 0, 255, 0, 40));
                    bigc.add(DaliphyPkt.buildWithInstance(0, 193, 0, 255, 0, 120));
                    bigc.add(DaliphyPkt.buildWithInstance(0, address, instance_id, 0x8C, 128, 120));
                    // Key is reused here to hold the position of the low byte query, so the "lux"
                    // placeholder records both positions, e.g. "luxval0004luxlsb0003" when the
                    // list started empty.
                    Key = String.format("luxlsb%04d", dOutput.size());
                    bigc.add(DaliphyPkt.buildWithInstance(0, address, instance_id, 0x8D, 128, 120));
                    // The Key text is joined into the format string itself, so it must never
                    // contain a '%' sign; the "luxlsb%04d" output only has digits, which keeps
                    // this safe to format.
                    SensorDescobj.put("lux", String.format("luxval%04d" + Key, dOutput.size()));
                } else {
                    bigc.add(DaliphyPkt.buildWithInstance(0, 193, 0, 255, 0, 40));
                    bigc.add(DaliphyPkt.buildWithInstance(0, 193, 0, 255, 0, 120));
                    bigc.add(DaliphyPkt.buildWithInstance(0, address, instance_id, 0x8C, 128, 120));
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
            if (validJson == true) {
                for (int i = 0; i < group_arr.length(); i++) {
                    JSONObject group_obj = group_arr.getJSONObject(i);
                    int gAddress = group_obj.getInt("address");
                    String gMember = group_obj.getString("member");
                    if ("yes".equals(gMember)) {
                        // Add to group uses opcode 96 + group and remove uses 112 + group, e.g.
                        // group 3 gives 99 or 115; each is queued twice, first with a 40 delay and
                        // then with a 120 delay.
                        dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 96 + gAddress, 0, 40));
                        dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 96 + gAddress, 0, 120));
                    } else {
                        dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 112 + gAddress, 0, 40));
                        dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 112 + gAddress, 0, 120));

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
        List<DaliphyPkt> bigc = dOutput;
        String scan = inputJson.getString("scan");
        if ("groupmembership".equals(scan)) {

            bigc.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 0xC0, 128, 120));
            // The low byte position is taken before the second packet is added, so the stored
            // string lists the high byte position first and the low byte position second, e.g.
            // "grpmem0002grplsb0001" for an empty list.
            scan = String.format("grplsb%04d", dOutput.size());
            bigc.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 0xC1, 128, 120));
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
            dOutput.add(DaliphyPkt.build(busId, 2 * nodeAddress + 1, 160, 128, 80));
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
        dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 1, 255, 0, 40));
        dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 1, 255, 0, 120));
        for (int nodeAddress = 0; nodeAddress <= 63; nodeAddress++) {
            if (nodeAddress != 0) {
                controllerIslands = controllerIslands + ",";
            }
            dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, 255, 48, 128, 80));
            controllerIslands = controllerIslands + "{\"address\":" + nodeAddress + ",\"status\":\"" + String.format("CTktno%04d", dOutput.size()) + "\"}";

        }
        controllerIslands = controllerIslands + "]}]";
        dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 0, 0, 0, 40));
        dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 0, 0, 0, 120));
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
                dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, 0xFF, 0x36, 128, 120));

                str = str + String.format("btcnt0c%04d", dOutput.size());

                // str is joined into the format string, so it must hold no '%' sign; the
                // "btcnt0c%04d" result only adds digits.
                inputJson.put("instances", String.format("qrinst%04d" + str, dOutput.size()));

                dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, 0xFF, 0xA0, 128, 120));
                inputJson.put("total_keys", String.format("Pktno%04d", dOutput.size()));

            } else {
                inputJson.put("instance", "Invalid Value");
                response.put("status", "fail");
                response.put("msg", "instance has invalid parameter");
            }

        } else if ((tempValJobj instanceof JSONArray)) {
            JSONArray instancearr = inputJson.getJSONArray("instances");
            str = "";
            idx = 0;
            for (i = 0; i < instancearr.length(); i++) {
                int instance_id = instancearr.getInt(i);

                dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, instance_id, 128, 128, 120));
                // Each instance queues two queries and each gets its own btcnt index, so idx ends
                // at twice the array length, which is the value written into "pktct!%d!".
                str = str + String.format("btcnt%dc%04d", idx, dOutput.size());
                idx++;
                dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, instance_id, 131, 128, 120));
                str = str + String.format("btcnt%dc%04d", idx, dOutput.size());
                idx++;
            }
            // An empty array queues no packets and gives "pktct!0!", with the position taken from
            // whatever dOutput already held.
            str = str + String.format("pktct!%d!", idx);

            inputJson.put("instances", String.format("qrdinst%04d" + str, dOutput.size()));

        } else {
            inputJson.put("instance", "Invalid Value");
            response.put("status", "fail");
            response.put("msg", "instance has invalid parameter");

        }

        return dOutput;
    }

    private List<DaliphyPkt> encodeInstanceEnable(JSONObject response, JSONObject inputJson, int busId, int nodeAddress, List<DaliphyPkt> dOutput, DaliphyPkt dpOut) {

        int address = -1;
        String input_str = "";

        JSONObject instanceJobj = inputJson.getJSONObject("instance");
        if (instanceJobj.has("instance_id")) {

            address = checkRange(instanceJobj.getInt("instance_id"), 0, 7);
            if (address >= 0) {
                if (instanceJobj.has("instance")) {
                    input_str = instanceJobj.getString("instance");

                    if ("enable".equals(input_str)) {
                        dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, address, 0x62, 0, 40));
                        dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, address, 0x62, 0, 120));

                    } else if ("disable".equals(input_str)) {
                        dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, address, 0x63, 0, 40));
                        dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, address, 0x63, 0, 120));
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

        // A negative instance_id from checkRange is not rejected here and would be passed straight
        // into the packets.
        int instance_id = checkRange(senJobj.getInt("instance_id"), 0, 7);
        String scan = senJobj.getString("scan");
        if ("allinfo".equals(scan)) {
            typebyte = 1;
        } else if ("allinfo_log".equals(scan)) {
            typebyte = 0;
        } else {
            typebyte = -1;
        }
        if (typebyte >= 0) {
            dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 1, 255, 0, 40));
            dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 1, 255, 0, 120));

            qrSenOcc = "";
            senJobj.remove("scan");
            // Eight queries, opcodes 192 through 199, run one after another, and their positions
            // are listed in order as btcnt0 to btcnt7.
            for (j = 0; j < 8; j++) {
                dOutput.add(DaliphyPkt.buildWithInstance(busId, 2 * nodeAddress + 1, instance_id, 192 + j, 128, 120));
                qrSenOcc = qrSenOcc + String.format("btcnt%dc%04d", j, dOutput.size());
            }
            if (typebyte == 1) {
                senJobj.put("instance", String.format("qrsenocc%d%04d" + qrSenOcc, typebyte, dOutput.size()));
            } else {
                senJobj.put("instance_log", String.format("qrsenocc%d%04d" + qrSenOcc, typebyte, dOutput.size()));
            }
            // The closing broadcast packets come after the placeholder is stored, so the stored
            // position points to the last query packet, not to these packets.
            dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 0, 0, 0, 40));
            dOutput.add(DaliphyPkt.buildWithInstance(busId, 193, 0, 0, 0, 120));

        } else {
            response.put("status", "fail");
            response.put("msg", "Invalid value of scan");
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
                // The text after "Group" must parse as an integer; anything else, such as
                // "GroupX", throws instead of setting a failure in the response.
                int groupAddress = Integer.parseInt(tempGroup[1]);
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
                int nodeAddress = Integer.parseInt(tempAddress[1]);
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
                for (i = 0; i < 32; i++) {
                    if (value.equals(ConstantsInstance.commandNames[i])) {
                        break;
                    }
                }
                commandValue = i;

                // An index of 32 means the name was not found, and index 9 is rejected even when
                // the name matches.
                if (i >= 32 || commandValue == 9) {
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

}

package com.main;

import com.common.Constants;
import com.common.ConstantsInstance;
import com.common.DimmingArray;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {
    private NetworkCommunication networkCommunication;

    private String accessKey = "";

    private String host = "server.example";
    private String gatewayAddress="192.168.10.1";
    private String extraInfo = "";
    private String authToken = "";

    private String formatReply(int[] bytes, String status, int unit)
    {
        String ret = "";

        for(int i=0; i<unit;i++)
        {
            // Any -1 among the first unit entries means the device did not answer, and the whole
            // reply becomes "ANR".
            if(bytes[i]==-1)
            {
                return "\"ANR\"";

            }
        }

        boolean bsenoccLog = true;

        if(status.equals("senoccLog") || status.equals("senoccLinear"))
        {
            if(status.equals("senoccLog")) bsenoccLog = true;
            else bsenoccLog = false;

            if(bsenoccLog)
                ret +="[{\"time\":"+bytes[1]+",";
            else
                ret +="[{\"time\":"+bytes[1]+",";

            // Bit 0 of the address byte selects a command instead of a direct arc level
            if((bytes[2]&0x01)==0x01){
                ret += "\"presence\":{\"address\":\"";


                // An address byte with all of bits 1-7 set (0xFE or 0xFF) means broadcast. From
                // 0x81 up it is a group, where (b-0x81)/2 gives 0x83 as Group1. Below that it is a
                // node at b/2.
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
                }else if(bytes[2]>=0x81)
                {
                    ret += "Group" + ((bytes[2]-0x81)/2);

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
                    ret += bytes[3]*100/254+"%";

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
                }else if(bytes[4]>=0x81)
                {
                    ret += "Group" + ((bytes[4]-0x81)/2);

                }else
                {
                    ret +="Node" +bytes[4]/2;
                }

                ret +="\",\"type\":\"Arc\",\"value\":\"";
                if(bsenoccLog)
                    ret += DimmingArray.levels[bytes[5]] + "%";
                else
                    ret += bytes[5]*100/254+"%";

                ret +="\"}";
            }
            ret +="}]";

        }else if(status.equals("senswitch"))
        {
            // Each key takes 7 bytes: short-press address and two commands, long-press address and
            // two commands, then an enable bitmap. Leftover bytes below 7 are ignored.
            int keyno = unit/7;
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

        }else if(status.equals("instances"))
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

        }else if(status.equals("detail_instance")){

            int sensor = 0, bitmap = 0;

            ret +="[";

            // Bytes come as (sensor type, bitmap) pairs, and bit 1 of the bitmap marks the
            // instance enabled.
            for(int i=0; i < unit/2;i++)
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

    private String formatIrReply(int[]bytes, String status, int unit)
    {
        String ret = "";

        if(status.equals("irscanall"))
        {
            int index = 0;
            ret += "[";

            for(int i=0; i < unit; i++)
            {

                if(bytes[i]==-1)
                {
                    return "ANR";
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
            
        }else if(status.equals("irassignedcode"))
        {

            ret += "[";

            for(int i=0; i < unit;)
            {

                // bytes[i+1] is read whenever bytes[i] is, so unit must cover whole pairs.
                if(bytes[i]==-1)
                {
                    return "\"ANR\"";
                }

                // Entries are (index, delay) pairs. A delay byte of 0 ends the list as "Last", and
                // 255 skips the pair. Any other value counts quarter seconds, so 6 gives "1.5
                // Seconds".
                if(bytes[i+1]!=0 && bytes[i+1]!=255)
                {
                    // The comma test uses the byte position, so a list that starts with skipped
                    // 255 pairs gets a leading comma.
                    if(i >= 2) ret += ",";

                    Double delay = (double)bytes[i+1] * (double)0.25;
                    ret += "{\"index\":"+bytes[i]+",\"delay_time\":\"" +delay+" Seconds\"}";
                    i+=2;
                    continue;

                } else if(bytes[i+1]==0)
                {
                    if(i >= 2) ret += ",";

                    ret +="{\"index\":"+bytes[i]
                            +",\"delay_time\":\"Last\"}";

                    break;

                }else{
                    i+=2;
                    continue;

                }




            }
            ret +="]";
        }else if(status.equals("irbuttondetail"))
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

        }else if(status.equals("irbutton"))
        {
            int maskData = 0;
            for(int i=0; i < unit; i++)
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
                    if(j>0) ret +=",";
                    ret += j;
                }
                maskData >>=1;
            }

            ret+="]";

        }else if(status.equals("irbuttonname"))
        {
            for(int i=0; i < unit; i++)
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

        }else if(status.equals("ircodesequence"))
        {

            ret += "[";

            for(int i=0; i < unit; i++)
            {

                if(bytes[i]==-1)
                {
                    return "ANR";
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
                                        String status, int unit)
    {
        String ret="";
        StringBuilder canData = new StringBuilder();


        for(int i=0; i < unit;i++)
        {
            if(bytes[i]==-1)
            {
                return "ANR";
            }

            if(!status.equals("version"))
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
            if(status.equals("version"))
            {

                // The first two bytes print as decimal major and minor. Bytes 2-5 print as eight
                // hex-nibble digits, so 01 02 12 34 56 78 gives "1.2.12345678".
                StringBuilder versionPacket = new StringBuilder();
                versionPacket.append(canData.charAt(0)&0xFF);
                versionPacket.append('.');
                versionPacket.append(canData.charAt(1)&0xFF);
                versionPacket.append('.');
                versionPacket.append((canData.charAt(2)>>4)&0x0F);
                versionPacket.append((canData.charAt(2))&0x0F);
                versionPacket.append((canData.charAt(3)>>4)&0x0F);
                versionPacket.append((canData.charAt(3))&0x0F);
                versionPacket.append((canData.charAt(4)>>4)&0x0F);
                versionPacket.append((canData.charAt(4))&0x0F);
                versionPacket.append((canData.charAt(5)>>4)&0x0F);
                versionPacket.append((canData.charAt(5))&0x0F);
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
        // Bits 2-4 are masked, but the & 0x03 that follows keeps only bits 2-3, so the PN total is
        // 0-3.
        if((pnTotal = (value&0x1C)>>2 & 0x03)!=0)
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

        JSONObject orgPkt2 = new JSONObject(sldevObj);
        JSONObject orgPkt =new JSONObject(islandOutObj);

        String result = fillResponseTemplate(orgPkt2, orgPkt, pkt);

        return result;
    }

    private static JSONObject applyGroupName(JSONObject orgPkt2, JSONObject instanceNames, JSONObject groupName, JSONObject groupinfo, JSONObject group, int groupID)
    {
        JSONObject orgPkt = groupinfo;

        groupinfo.put("groupinfo", groupName);

        String tempStr = group.getString("name");

        // Empty names are accepted as well as names of 2-25 characters. An empty name also resets
        // the groups list.
        if(tempStr.length() >= 2 && tempStr.length() <= 25 || "".equals(tempStr) )
        {
            groupName.put("group"+groupID, tempStr);
            if("".equals(tempStr))
            {
                instanceNames.put("groups", new JSONArray("[]"));
            }

        }else
        {
            orgPkt2.put("status", "fail");
            orgPkt2.put("msg", "valid Group Name is 2-25 characters");

        }

        return orgPkt;
    }

    private JSONObject applyScene(JSONObject orgPkt2, JSONObject groupName, JSONObject groupinfo, JSONObject orgPkt, int groupID)
    {
        groupinfo.put("groupinfo", groupName);

        JSONObject scene = orgPkt.getJSONObject("scenes");

        if(scene.has("address"))
        {
            int address = scene.getInt("address");

            // Scene addresses are 0-15, and node and short addresses are 0-63. An address out of
            // range marks the whole packet as failed but does not throw.
            if(checkRange(address, 0,15) < 0)
            {

                scene.put("address", "Invalid Address");
                orgPkt2.put("status", "fail");
                orgPkt2.put("msg", "Invalid scene address");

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
                        authToken = "group"+groupID+"scene"+address;
                        scene.put("name", "GETscenename");

                    } else if(name.length() >= 2 && name.length() <= 25 || "".equals(name) )
                    {
                        groupName.put("group"+groupID+"scene"+address, name);
                        if("".equals(name))
                        {
                            orgPkt.put("scenes", new JSONArray("[]"));
                        }
                    }else{
                        orgPkt2.put("status", "fail");
                        orgPkt2.put("msg", "valid Scene Name is 2-25 characters");

                    }

                }else{
                    orgPkt2.put("status", "fail");
                    orgPkt2.put("msg", "Scene name is missing");

                }
            }

        }else{

            orgPkt2.put("status", "fail");
            orgPkt2.put("msg", "Scene address is missing");

        }


        return groupinfo;

    }

    private JSONObject applyNode(JSONObject orgPkt2, JSONObject groupName, JSONObject groupinfo, JSONObject orgPkt, int groupID)
    {
        groupinfo.put("groupinfo", groupName);

        JSONObject node = orgPkt.getJSONObject("config_nodes");

        if(node.has("address"))
        {
            int address = node.getInt("address");

            if(checkRange(address, 0,63) < 0)
            {

                node.put("address", "Invalid Address");
                orgPkt2.put("status", "fail");
                orgPkt2.put("msg", "Invalid node address");

            }else
            {
                if(node.has("name"))
                {
                    String name = node.getString("name");
                    if("?".equals(name))
                    {
                        groupName.put("group"+groupID+"node"+address, "?");
                        extraInfo = "group"+groupID+"node"+address;
                        node.put("name", "GETnodename");

                    } else if(name.length() >= 2 && name.length() <= 25 || "".equals(name) )
                    {
                        groupName.put("group"+groupID+"node"+address, name);
                        if("".equals(name))
                        {
                            orgPkt.put("node", new JSONArray("[]"));
                        }
                    }else{
                        orgPkt2.put("status", "fail");
                        orgPkt2.put("msg", "valid Node Name is 2-25 characters");

                    }

                }else{
                    orgPkt2.put("status", "fail");
                    orgPkt2.put("msg", "Node name is missing");

                }
            }

        }else{

            orgPkt2.put("status", "fail");
            orgPkt2.put("msg", "Node address is missing");

        }


        return groupinfo;

    }

    private List<DaliphyPkt> buildAddressPackets(JSONObject orgPkt2, JSONObject island, int gatewayTypes, int dCoupler, List<DaliphyPkt> resp, DaliphyPkt pkt)
    {
        int getAddress = island.getInt("shortaddress");
        if(checkRange(getAddress, 0,63) < 0)
        {
            island.put("shortaddress", "invalid address");
            orgPkt2.put("status", "fail");
            orgPkt2.put("msg", "Invalid short address");
            // When validation fails, no packets are added and the list is returned unchanged.
            return resp;
        }

        // The short address goes into the command frame as (address << 1) | 1, which sets the
        // command bit used in the address bytes above.
        resp.add(DaliphyPkt.create(dCoupler, 0xA3,getAddress<<1 | 1,0,120));


        resp.add(DaliphyPkt.create(dCoupler,(gatewayTypes<<1)|1,0x80,0,40));

        resp.add(DaliphyPkt.create(dCoupler,(gatewayTypes<<1)|1,0x80,0,120));



        resp.add(DaliphyPkt.create(dCoupler, getAddress<<1 | 1,0xA0,0x80,120));


        island.put("address", getAddress);

        // The short address is replaced by a tag holding the zero-padded packet count. For
        // example, 4 packets give "Aktno0004".
        String str = String.format("Aktno%04d", resp.size());

        island.put("shortaddress", str);

        return resp;

    }


}

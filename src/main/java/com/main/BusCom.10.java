package com.main;

import com.common.Constants;
import com.model.NodeRGB;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants{

    private NetworkCommunication networkCommunication;
	private String host="busserver.example";
	private String gatewayAddress = "192.168.10.1";
	private String accessToken="";
	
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
	private static List<DaliphyPkt> addChannelPackets(JSONObject rgb,List<DaliphyPkt> daliPkts,DaliphyPkt pkt,int channel,int address,int cmd){
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, cmd, 0x80, 0x78));
		// The tag holds the list size right after the query packet is added, which is the 1-based
		// position of that packet. With 4 packets already queued it reads "Qktno0005". The reply
		// to that packet is matched back to this key.
		rgb.put("level", String.format("Qktno%04d",daliPkts.size()));
		
		daliPkts.add(DaliphyPkt.create(address,0xa3, 0xe9, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xfa, 0x80, 0x78));
		rgb.put("red", String.format("Qktno%04d",daliPkts.size()));
		
		daliPkts.add(DaliphyPkt.create(address,0xa3, 0xea, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xfa, 0x80, 0x78));
		rgb.put("green", String.format("Qktno%04d",daliPkts.size()));
		
		daliPkts.add(DaliphyPkt.create(address,0xa3, 0xeb, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xfa, 0x80, 0x78));
		rgb.put("blue", String.format("Qktno%04d",daliPkts.size()));
		return daliPkts;
	}
	
	/**
	 * The packets are queued in a fixed order: set up, red, green, blue, then level, then the
	 * storing command cmd. Reordering them changes which value goes where.
	 */
	private static List<DaliphyPkt> addRgbPackets(NodeRGB rgbObj,List<DaliphyPkt> daliPkts,DaliphyPkt pkt,int channel,int address,int cmd){
		daliPkts.add(DaliphyPkt.create(address,0xa3, 0x47, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
		// (channel<<1)|0x01 sets the low bit, while channel<<1 leaves it clear. For channel 3 that
		// gives 0x07 and 0x06.
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xed, 0, 0x78));
		
		daliPkts.add(DaliphyPkt.create(address,0xa3,rgbObj.getRed() , 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xc3,rgbObj.getGreen() , 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xc5,rgbObj.getBlue() , 0, 0x78));
		
		daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xeb, 0, 0x78));
		daliPkts.add(DaliphyPkt.create(address,0xa3, rgbObj.getLevel(), 0, 0x78));
		
		// This command is queued twice, first with 0x28 and then with 0x78. Every other packet
		// here uses 0x78 alone.
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, cmd, 0, 0x28));
		daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, cmd, 0, 0x78));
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
	
	private List<DaliphyPkt> buildSlRgbcPackets(JSONObject response,JSONObject nodeInfo,int channel,int address,List<DaliphyPkt> daliPkts,DaliphyPkt pkt) {
		JSONObject slrgbcData=nodeInfo.getJSONObject("SL-RGBC");
		NodeRGB rgbObj=new NodeRGB(0,0,0,0);
		if(slrgbcData.has("color")){
			JSONObject rgb=slrgbcData.getJSONObject("color");
			rgbObj=parseRgb(response, rgb,rgbObj,0);
			// Mode 1 queries only red, green and blue here, because jsonType 0 never reads a level
			// for the colour block.
			if(rgbObj.getMode()==1){
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xa0, 0x80, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xa3, 0xe9, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xfa, 0x80, 0x78));
				rgb.put("red", String.format("Qktno%04d",daliPkts.size()));
				daliPkts.add(DaliphyPkt.create(address,0xa3, 0xea, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xfa, 0x80, 0x78));
				rgb.put("green", String.format("Qktno%04d",daliPkts.size()));
				daliPkts.add(DaliphyPkt.create(address,0xa3, 0xeb, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xfa, 0x80, 0x78));
				rgb.put("blue", String.format("Qktno%04d",daliPkts.size()));
			} else if(rgbObj.getMode()==2 || rgbObj.getMode()==3){
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x05, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xa3, 0x41, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xed, 0, 0x78));
				
				daliPkts.add(DaliphyPkt.create(address,channel<<1,rgbObj.getRed() , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xa3,0x42 , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xed, 0, 0x78));
				
				daliPkts.add(DaliphyPkt.create(address,channel<<1,rgbObj.getGreen() , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xa3,0x44 , 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,0xc1, 0x08, 0, 0x78));
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xed, 0, 0x78));
				
				daliPkts.add(DaliphyPkt.create(address,channel<<1, rgbObj.getBlue(), 0, 0x78));
			} else {
				response.put("status", "fail");
				response.put("msg","Wrong Format");
			}
		}
		if(slrgbcData.has("level")){
			String value=slrgbcData.getString("level");
			if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xA0, 0x80, 0x78));
				// The level query gets the tag "Qktno" followed by its 1-based packet position.
				// The state query below uses "Sktno" so its reply can be told apart.
				slrgbcData.put("level",String.format("Qktno%04d",daliPkts.size()));
			} else {
				// A failure here is reported under "reason", while the other checks use "msg".
				if(!"".equals(percentTo254(value))){
					daliPkts.add(DaliphyPkt.create(address,channel<<1, Integer.parseInt(percentTo254(value)), 0, 0x78));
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
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x05, 0, 0x78));
			} else if("off".equals(value)){
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x00, 0, 0x78));
			} else if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xA0, 0x80, 0x78));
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
				daliPkts=addChannelPackets(powerOn,daliPkts,pkt,channel,address,0xa3);
			} else if(rgbObj.getMode()==2 || rgbObj.getMode()==3){
				daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, channel,address, 0x2d);
			} else {
				response.put("status", "fail");
				response.put("msg","Wrong Format");
			}
			
		}
		if(slrgbcData.has("sys_fail")){
			JSONObject sysFail=slrgbcData.getJSONObject("sys_fail");
			rgbObj=parseRgb(response, sysFail,rgbObj,1);
			if(rgbObj.getMode()==1){
				daliPkts=addChannelPackets(sysFail,daliPkts,pkt,channel,address,0xa4);
			} else if(rgbObj.getMode()==2 || rgbObj.getMode()==3){
				daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, channel,address, 0x2c);
			} else {
				response.put("status", "fail");
				response.put("msg","Wrong Format");
			}	
		}
		if(slrgbcData.has("max_level")){
			String value=slrgbcData.getString("max_level");
			if("?".equals(value)){
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xA1, 0x80, 0x78));
				slrgbcData.put("max_level",String.format("Qktno%04d",daliPkts.size()));
			} else {
				if(!"".equals(percentTo254(value))){
					// The limit value is queued first with 0xa3, and the store command follows it
					// twice.
					daliPkts.add(DaliphyPkt.create(address,0xa3, Integer.parseInt(percentTo254(value)), 0, 0x78));
				    daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x2a, 0, 0x28));
				    daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x2a, 0, 0x78));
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
				daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0xA2, 0x80, 0x78));
				slrgbcData.put("min_level",String.format("Qktno%04d",daliPkts.size()));
			} else {
				if(!"".equals(percentTo254(value))){
					daliPkts.add(DaliphyPkt.create(address,0xa3, Integer.parseInt(percentTo254(value)), 0, 0x78));
				    daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x2b, 0, 0x28));
				    daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, 0x2b, 0, 0x78));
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
							daliPkts=addChannelPackets(sceneObj,daliPkts,pkt,channel,address,sceneAddress+0xb0);
						} else if(rgbObj.getMode()==2){
							daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, channel,address, sceneAddress+0x40);
						} else if(rgbObj.getMode()==3) {
							daliPkts=addRgbPackets(rgbObj, daliPkts, pkt, channel,address, sceneAddress+0x40);
							daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, sceneAddress+0x50, 0, 0x28));
							daliPkts.add(DaliphyPkt.create(address,(channel<<1)|0x01, sceneAddress+0x50, 0, 0x78));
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
}

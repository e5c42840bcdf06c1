package com.main;

import com.common.Constants;
import com.common.ConstantsInstance;
import com.model.SenOCC;
import com.model.SwitchEvent;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusCom implements Constants {
	

    private NetworkCommunication comLayer;

    /**
     * Reads "instance" when initg is 1, otherwise "instance_log". Failures are reported through
     * rstJs and the list is returned without new packets.
     */
    private List<DaliphyPkt> buildOccupancyPackets(JSONObject rstJs, JSONObject jsObject, int momEntId, int shortId, List<DaliphyPkt> pktList, DaliphyPkt dlpPkt, int initg) {
		 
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
			
			if (senOccJsObjLoca.has("on_time") == true) {
				
				// on_time is limited to 1 through 255. A negative result from checkRange is
				// reported as invalid.
				senOccObj.setOnTime(checkRange(senOccJsObjLoca.getInt("on_time"), 1, 255));
				
				if (senOccObj.getOnTime() < 0) {
					opt = -1;
				    rstJs.put("status", "fail");
				    rstJs.put("msg", "Invalid value of on_time");
				}
			}	
			
			if (senOccJsObjLoca.has("presence") == true) {
				opt = parseOccParam(rstJs, senOccJsObjLoca.getJSONObject("presence"), "presence", senOccObj, initg);
			}

			if (senOccJsObjLoca.has("absence") == true) {
				opt = parseOccParam(rstJs, senOccJsObjLoca.getJSONObject("absence"), "absence", senOccObj, initg);
			}
		}

        // opt holds only the result of the last step that set it in the last instance entry.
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
		pktList.add(DaliphyPkt.create(momEntId, 193, 1, 255, 0, 40));
		pktList.add(DaliphyPkt.create(momEntId, 193, 1, 255, 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, 193, 48, senOccObj.getOnTime(), 0, 120));
        // The value register is written in the packet just before each of these packets, so the
        // order of each pair must be kept. The address byte is the short id shifted left with bit
        // 0 set; short id 5 gives 11.
        pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 177, 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, 193, 48, senOccObj.getRegister178(), 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 178, 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, 193, 48, senOccObj.getRegister179(), 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 179, 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, 193, 48, senOccObj.getRegister180(), 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 180, 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, 193, 48, senOccObj.getRegister181(), 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 181, 0, 120));
        pktList.add(DaliphyPkt.create(momEntId, 193, 0, 0, 0, 40));
        pktList.add(DaliphyPkt.create(momEntId, 193, 0, 0, 0, 120));
        return pktList;
    }
    
    /**
     * Builds the packets for a scan of registers 162 to 168 for each key. The request's "scan"
     * field is replaced by an "instance" tag string that records where each read sits in the list.
     */
    private List<DaliphyPkt> buildScanPackets(JSONObject rstJs, JSONObject commJsObject, int momEntId, int shortId, List<DaliphyPkt> pktList, DaliphyPkt dlpPkt) {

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
	        if ("allinfo".equals(acsOps.getString("scan")) == true) {
	        	pktList.add(DaliphyPkt.create(momEntId, 193, 1, 255, 0, 40));
				pktList.add(DaliphyPkt.create(momEntId, 193, 1, 255, 0, 120));
				
				for (x = 1; x <= noKeys; x++) {
					for (y = 162; y <= 168; y++) {
						pktList.add(DaliphyPkt.create(momEntId, 193, 48, x, 0, 120));
				        pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, y, 128, 120));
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


			    pktList.add(DaliphyPkt.create(momEntId, 193, 0, 0, 0, 40));
			    pktList.add(DaliphyPkt.create(momEntId, 193, 0, 0, 0, 120));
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
	    
	        if (jsArr.has("key_id") == true) {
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

			    if (jsArr.has(etName) == true) {
				    JSONObject shortPressJs = jsArr.getJSONObject(etName);

                    if (shortPressJs.has("address") == true) {
		                String pressType;
                        int addrs;


                        pressType = shortPressJs.getString("address");
                        if (pressType.equals("Broadcast") == true) {
						    // Broadcast is 254, stored as 255 once bit 0 is set below.
						    addrs = 254;
                        }           
		                else if ((pressType.contains("Group") == true) != false) {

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
		                else if ((pressType.contains("Node") == true) != false) {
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
		                if (etName.equals("long_press") == true) {
						     swEtObj.setLongPressAddress(addrs | 0x01);
		                }
		                else {
						     swEtObj.setShortPressAddress(addrs | 0x01);
		                }

				        
				        if (shortPressJs.has("cmd1") == true) {
					        pressType = shortPressJs.getString("cmd1");
					        for (cmd1 = 0; cmd1 < 32; cmd1++) {
							    if (pressType.equals(ConstantsInstance.cmd_name[cmd1]) == true) {
			                       break;
					        	}
					        }

					        // The loop leaves cmd1 at 32 when no name matches, so 32 means the
					        // name was not found. Index 9 is refused as well.
					        if (cmd1 >= 32 || cmd1 == 9) {
					            rstJs.put("status", "fail");
						        rstJs.put("msg", "Invalid value of cmd1");
						        shortPressJs.put("cmd1", "Invalid command");
						        return -1;
					        }

		                    if (etName.equals("long_press") == true) {
						        swEtObj.setLongPressCmd1(cmd1);
		                    }
		                    else {
						        swEtObj.setShortPressCmd1(cmd1);
		                    }
					    
					        if (shortPressJs.has("cmd2") == true) {
						        pressType = shortPressJs.getString("cmd2");
						        for (cmd2 = 0; cmd2 < 32; cmd2++) {
							        if (pressType.equals(ConstantsInstance.cmd_name[cmd2]) == true) {
			                           break;
							    	}
						        }
				
						        // Same lookup as for cmd1; 32 means no match, and index 9 is
						        // refused.
						        if (cmd2 >= 32 || cmd2 == 9) {
			        				rstJs.put("status", "fail");
							        rstJs.put("msg", "Invalid value of cmd2");
							        shortPressJs.put("cmd2", "invalid command");
							        return -1;
						        }

		                        if (etName.equals("long_press") == true) {
						             swEtObj.setLongPressCmd2(cmd2);
		                        }
		                        else {
						             swEtObj.setShortPressCmd2(cmd2);
		                        }
		                       
					            if (shortPressJs.has("instance") == true) {
						            pressType = shortPressJs.getString("instance");
                                    // Bit 1 of the instance flags belongs to short press and bit 2
                                    // to long press, so the two calls for one key each change only
                                    // their own bit.
                                    int flag = 1;

		                            if (etName.equals("long_press") == true) {
						                 flag = 2;

		                            }
		                                
		                            if ("enable".equals(pressType) == true) {
						                 swEtObj.setInstanceFlags(swEtObj.getInstanceFlags() | flag);
		                            }
		                            else {
		                                if ("disable".equals(pressType) == true) {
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
    private List<DaliphyPkt> buildSwitchPackets2(JSONObject rstJs, JSONObject commJsObject, int momEntId, int shortId, List<DaliphyPkt> pktList, DaliphyPkt dlpPkt) {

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
		    pktList.add(DaliphyPkt.create(momEntId, 193, 1, 255, 0, 40));
			pktList.add(DaliphyPkt.create(momEntId, 193, 1, 255, 0, 120));
		    for (andx=0; andx < noKeys; andx++) {
		    	
		    	swEtObj = callbacks.get(andx);

                /** short press reports */
                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getShortPressAddress(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 144, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 144, 0, 120));

                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getShortPressCmd1(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 145, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 145, 0, 120));

                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getShortPressCmd2(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 146, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 146, 0, 120));

                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getLongPressAddress(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 147, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 147, 0, 120));

                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getLongPressCmd1(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 148, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 148, 0, 120));

                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getLongPressCmd2(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 149, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 149, 0, 120));

                pktList.add(DaliphyPkt.create(momEntId, 193, 48, swEtObj.getKeyId(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, 193, 49, swEtObj.getInstanceFlags(), 0, 120));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 156, 0, 40));
                pktList.add(DaliphyPkt.create(momEntId, (shortId << 1)+1, inst, 156, 0, 120));

			}

			pktList.add(DaliphyPkt.create(momEntId, 193, 0, 0, 0, 40));
			pktList.add(DaliphyPkt.create(momEntId, 193, 0, 0, 0, 120));

			return pktList;
    		}

}

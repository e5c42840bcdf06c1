package com.main;

import java.util.ArrayList;
import java.util.List;

/**
 * The text form of DALI packets exchanged with the gateway under "dlpkt".
 *
 * <pre>
 * fwd: the forward packets in sending order, joined by ';'. One packet is
 *      BUS:FRAME:FLAG:TIME
 *      BUS, FLAG and TIME in decimal, FRAME the frame bytes in upper-case hex, four digits for a
 *      16-bit frame and six for a 24-bit frame. Example: "0:0BA0:128:120;0:0A7F:0:120".
 * ans: one entry per forward packet, in the same order, joined by ';'. One entry is
 *      ADDRESS:DATA
 *      ADDRESS the first frame byte of the forward packet and DATA the backward byte, both as two
 *      hex digits; DATA is "--" when no backward frame came (none was asked for, or the device
 *      did not answer). An entry of any other form, such as "ERR" for a packet the gateway could
 *      not send, stands for an invalid answer. Example: "0B:FE;0A:--".
 * </pre>
 */
public class SLBusDsc {

	/** Writes the "fwd" text of the packets. */
	public String buildForwardPacket(List<DaliphyPkt> packets) {
		StringBuilder fwd = new StringBuilder();
		for (DaliphyPkt pkt : packets) {
			// The separator goes only between packets, so an empty list gives "".
			if (fwd.length() > 0) {
				fwd.append(';');
			}
			fwd.append(pkt.bus).append(':');
			for (int b : pkt.frame) {
				// The mask keeps each byte to two digits; 0x1A0 would otherwise print as "1A0".
				fwd.append(String.format("%02X", b & 0xFF));
			}
			fwd.append(':').append(pkt.flag).append(':').append(pkt.time);
		}
		return fwd.toString();
	}

	/** Reads an "ans" text into one answer packet per forward packet. */
	public List<DaliphyPkt> parsePackets(String ans) {
		List<DaliphyPkt> packets = new ArrayList<DaliphyPkt>();
		// Without this, split would give one empty entry, and an empty "ans" would yield one
		// invalid packet.
		if (ans.isEmpty()) {
			return packets;
		}
		// Limit -1 keeps trailing empty entries, so "0B:FE;" gives two answers, the second
		// invalid. This keeps answers aligned with forward packets.
		for (String entry : ans.split(";", -1)) {
			String[] fields = entry.split(":");
			// Any other entry, such as "ERR", a missing colon or a three-digit field, still takes
			// its place as an invalid packet.
			if (fields.length == 2 && fields[0].matches("[0-9A-Fa-f]{2}") && fields[1].matches("[0-9A-Fa-f]{2}|--")) {
				int data = "--".equals(fields[1]) ? -1 : Integer.parseInt(fields[1], 16);
				packets.add(DaliphyPkt.answer(Integer.parseInt(fields[0], 16), data));
			} else {
				packets.add(new DaliphyPkt());
			}
		}
		return packets;
	}
}

package com.main;

/**
 * One DALI bus packet. As a forward packet it holds the bus number, a 16-bit frame (two bytes) or
 * a 24-bit frame (three bytes), a flag (128 asks the device for a backward frame) and the time in
 * milliseconds that the gateway waits after sending it. As an answer, parsed by SLBusDsc, it holds
 * the address byte it answers and the backward byte, if one came.
 */
public class DaliphyPkt {

	int bus;
	/**
	 * Starts empty, so a packet made by the plain constructor writes no frame bytes.
	 */
	int[] frame = new int[0];
	int flag;
	int time;

	/**
	 * Only answer sets this. A packet from the plain constructor, as SLBusDsc makes for an
	 * unreadable entry, stays invalid.
	 */
	private boolean valid;
	/**
	 * -1 marks "no backward byte". A backward byte of 0 is still a reply.
	 */
	private int data = -1;
	private int address = -1;

	/** A 16-bit forward frame. */
	public static DaliphyPkt create(int bus, int byte1, int byte2, int flag, int time) {
		return create(bus, new int[] { byte1, byte2 }, flag, time);
	}

	/** A 24-bit forward frame. */
	public static DaliphyPkt create(int bus, int byte1, int byte2, int byte3, int flag, int time) {
		return create(bus, new int[] { byte1, byte2, byte3 }, flag, time);
	}

	/**
	 * The array is stored as given. The public factories always pass a new one.
	 */
	private static DaliphyPkt create(int bus, int[] frame, int flag, int time) {
		DaliphyPkt pkt = new DaliphyPkt();
		pkt.bus = bus;
		pkt.frame = frame;
		pkt.flag = flag;
		pkt.time = time;
		return pkt;
	}

	/** An answer: the address byte it answers, and the backward byte or -1 when none came. */
	static DaliphyPkt answer(int address, int data) {
		DaliphyPkt pkt = new DaliphyPkt();
		pkt.valid = true;
		pkt.address = address;
		pkt.data = data;
		return pkt;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean hasReply() {
		return data >= 0;
	}

	public int getData() {
		return data;
	}

	public int getAddress() {
		return address;
	}
}

package com.model;

/**
 * Settings of an occupancy sensor instance: the on time (register 177), the presence command and
 * value (registers 178 and 179) and the absence command and value (registers 180 and 181).
 */
public class SenOCC {

	private int onTime;
	/**
	 * There is no setRegister178; setPresenceCommand is the only writer of this field.
	 */
	private int register178;
	private int register179;
	private int register180;
	private int register181;

	public int getOnTime() {
		return onTime;
	}

	public void setOnTime(int onTime) {
		this.onTime = onTime;
	}

	public int getRegister178() {
		return register178;
	}

	public int getRegister179() {
		return register179;
	}

	/**
	 * Writes the same field as setPresenceValue. setRegister180 and setRegister181 likewise share
	 * fields with setAbsenceCommand and setAbsenceValue.
	 */
	public void setRegister179(int value) {
		this.register179 = value;
	}

	public int getRegister180() {
		return register180;
	}

	public void setRegister180(int value) {
		this.register180 = value;
	}

	public int getRegister181() {
		return register181;
	}

	public void setRegister181(int value) {
		this.register181 = value;
	}

	public void setPresenceCommand(int command) {
		this.register178 = command;
	}

	public void setPresenceValue(int value) {
		this.register179 = value;
	}

	public void setAbsenceCommand(int command) {
		this.register180 = command;
	}

	public void setAbsenceValue(int value) {
		this.register181 = value;
	}
}

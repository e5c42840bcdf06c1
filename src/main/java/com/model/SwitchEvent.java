/*
 * A mutable holder for what one key does: an address and two command values for a short press, the
 * same three for a long press, plus the key id and the instance flags. Each getter returns what
 * its setter last stored, and any field never set reads 0.
 */
package com.model;

/** What one key of a switch instance sends on a short and on a long press. */
public class SwitchEvent {

	private int keyId;
	private int shortPressAddress;
	private int shortPressCmd1;
	private int shortPressCmd2;
	private int longPressAddress;
	private int longPressCmd1;
	private int longPressCmd2;
	/**
	 * Not split by press, so one flags value covers both the short and the long press of the key.
	 */
	private int instanceFlags;

	public int getKeyId() {
		return keyId;
	}

	public void setKeyId(int keyId) {
		this.keyId = keyId;
	}

	public int getShortPressAddress() {
		return shortPressAddress;
	}

	public void setShortPressAddress(int address) {
		this.shortPressAddress = address;
	}

	public int getShortPressCmd1() {
		return shortPressCmd1;
	}

	public void setShortPressCmd1(int cmd) {
		this.shortPressCmd1 = cmd;
	}

	public int getShortPressCmd2() {
		return shortPressCmd2;
	}

	public void setShortPressCmd2(int cmd) {
		this.shortPressCmd2 = cmd;
	}

	public int getLongPressAddress() {
		return longPressAddress;
	}

	public void setLongPressAddress(int address) {
		this.longPressAddress = address;
	}

	public int getLongPressCmd1() {
		return longPressCmd1;
	}

	public void setLongPressCmd1(int cmd) {
		this.longPressCmd1 = cmd;
	}

	public int getLongPressCmd2() {
		return longPressCmd2;
	}

	public void setLongPressCmd2(int cmd) {
		this.longPressCmd2 = cmd;
	}

	public int getInstanceFlags() {
		return instanceFlags;
	}

	public void setInstanceFlags(int flags) {
		this.instanceFlags = flags;
	}
}

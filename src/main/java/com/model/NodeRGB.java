/*
 * A plain holder for one colour reading or setting: the constructor takes red, green, blue and
 * mode together, and every setter stores its value without any range check.
 */
package com.model;

/** Colour values of an SL-RGBC node; mode 1 = query, 2 = values, 3 = "any" (255), -1 = error. */
public class NodeRGB {

	private int red;
	private int green;
	private int blue;
	private int mode;
	/**
	 * Not taken by the constructor, so it reads 0 until setLevel is called.
	 */
	private int level;

	public NodeRGB(int red, int green, int blue, int mode) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.mode = mode;
	}

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		this.red = red;
	}

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}

/*
 * Wraps a float font size.
 */
package com.fenviro.teacher.net.beans;

public class FontSize {

	public float size;

	public FontSize(float size) {
		this.size = size;
	}

	@Override
	public String toString() {
		// Prints the size with no decimals, rounding, e.g. 14.6 gives "15".
		return String.format("%.0f", size);
	}

}

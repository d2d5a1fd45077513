/*
 * Pairs a numeric zoom value with the label used to show it.
 */
package com.melvovio.app.modules.floorplan2;

public class ZoomLevel {
	public float value;
	public String label;

	public ZoomLevel(float value, String label) {
		this.value = value;
		this.label = label;
	}

}

package com.melvovio.app.utils;

/**
 * The text of a scanned code and the name of its barcode format.
 */
public class ScanResult {
	public String barcode;
	public String format;

	public ScanResult(String barcode, String format) {
		this.barcode = barcode;
		this.format = format;
	}
}

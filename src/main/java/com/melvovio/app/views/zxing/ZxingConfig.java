/*
 * Holds the decoder hints that scanner views pass to their readers. The map is null until
 * initScanner runs, and the scanner view runs it on first setup.
 */
package com.melvovio.app.views.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder settings shared by every scanner view: the barcode formats that are looked for.
 */
public class ZxingConfig {

	static Map<DecodeHintType, Object> hints;

	public static void initScanner() {
		List<BarcodeFormat> formats = new ArrayList<>();
		formats.add(BarcodeFormat.QR_CODE);
		formats.add(BarcodeFormat.DATA_MATRIX);
		formats.add(BarcodeFormat.AZTEC);
		formats.add(BarcodeFormat.PDF_417);
		formats.add(BarcodeFormat.CODE_128);
		formats.add(BarcodeFormat.CODE_39);
		formats.add(BarcodeFormat.EAN_13);
		formats.add(BarcodeFormat.EAN_8);
		formats.add(BarcodeFormat.UPC_A);
		formats.add(BarcodeFormat.ITF);
		// Each call replaces the whole map, asking for the ten listed formats and a slower, more
		// thorough search.
		hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}
}

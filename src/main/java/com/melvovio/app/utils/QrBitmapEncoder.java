/*
 * Renders text into a black-and-white ARGB bitmap with the ZXing MultiFormatWriter, in the format
 * passed in. It names UTF-8 as the character set only when some character lies above 0xFF.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class QrBitmapEncoder {

	public static Bitmap encodeBitmap(String contents, BarcodeFormat format,
			int width, int height) throws WriterException 
	{

		if (contents == null) {
			return null;
		}

		// if encoding type is reqiured to be set
		Map<EncodeHintType, String> hints = null;

		// For example, "é" (0xE9) leaves hints null so the writer's default applies, while "€"
		// (0x20AC) sets UTF-8.
		String encoding = guessEncoding(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, String>(
					EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter qr = new MultiFormatWriter();
		BitMatrix matrix = null;

		try 
		{
			matrix = qr.encode(contents, format, width, height, hints);
		} 
		catch (IllegalArgumentException iae)
		{
			// Input the writer rejects gives null, as null contents do, while a WriterException
			// still reaches the caller.
			return null;
		}

		

		// Pixels use the matrix's own size and are stored row by row, so with w = 3 the module at
		// x = 2, y = 1 lands at index 5.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] rawData = new int[w * h];

		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				int color = matrix.get(x, y) ? Color.BLACK
						: Color.WHITE;
				rawData[offset + x] = color;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(rawData, 0, w, 0, 0, w, h);

		return bitmap;
	}

	private static String guessEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}

		return null;
	}
}

/*
 * Stateless static helpers for the image code. They copy download streams, name files by MD5 hex,
 * decode a file down to about 350000 pixels, rotate by EXIF, save PNGs, and check email format.
 * Most report failure by printing a stack trace and returning null or the unchanged input.
 */
package com.melvovio.app.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

public class ImageUtils {

    /**
     * Copies in 1024-byte chunks until read returns -1. An exception ends the copy without being
     * rethrown, leaving os with the bytes written so far. Neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) {
    	try {
	        final int buffer_size = 1024;
	        byte[] bytes = new byte[buffer_size];
	        for (;;) {
	          int count = is.read(bytes, 0, buffer_size);
	          if (count == -1)
	            break;
	          os.write(bytes, 0, count);
	        }
    	} catch (Exception ex){}
    }
    

 /**
  * The name depends only on the current millisecond, so calls in the same millisecond get the same
  * name.
  */
 public static String createTempName() {
		String currentDate = "TC" + (new Date()).getTime();

		return md5Hex(currentDate);
	}

	public static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(message.getBytes());
			// Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first, for
			// 32 characters. For example, byte 0xA3 appends "a3"; masking before the shift drops
			// the sign of negative bytes.
			StringBuilder sb = new StringBuilder(array.length << 1);
			for (int i = 0; i < array.length; i++) {
				sb.append(Character.forDigit((array[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(array[i] & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isValidEmail(String email) {
		// Null and empty strings are rejected first, and the pattern must match the whole string.
		if(TextUtils.isEmpty(email)) return false;
		Pattern pattern = Patterns.EMAIL_ADDRESS;
	    return pattern.matcher(email).matches();
	}
	
	/**
	 * Returns a bitmap of about 350000 pixels at the original aspect ratio. It returns null for a
	 * null context, an undecodable file or an IOException.
	 */
	public static Bitmap decodeScaledBitmap(Context context, String filename) {
		if (context == null) return null;
		Bitmap b = null;
		File f = new File(filename);
		Uri fileUri = Uri.fromFile(f);
		int factor = 1;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(fileUri);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			// The loop below finds the smallest factor whose square brings the pixel count to
			// 350000 or less. For example, 4000x3000 (12 million pixels) gets factor 6.
			in.close();
			while ((o.outWidth * o.outHeight) * (1 / Math.pow(factor, 2)) > 350000) factor++;

			in = context.getContentResolver().openInputStream(fileUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// Factor 6 gives 5, which the decoder rounds down to 4, so 4000x3000 decodes at
			// 1000x750. Factor 1 gives 0, which decodes at full size.
			options.inSampleSize = factor - 1;
			options.inMutable = true;
			
			Bitmap b1 = BitmapFactory.decodeStream(in, null, options);
			if (b1 == null) return null;

			int height = b1.getHeight();
			int width = b1.getWidth();

			// calculate the final scaled bitmap size
			double ratio = (double) width / height;
			// Sets the area to 350000 at the same ratio: for 1000x750, h = sqrt(350000 / 1.333) ≈
			// 512 and w ≈ 683. Smaller images are scaled up.
			double h = 350000 / ratio;
			h = Math.sqrt(h);
			double w = width * (h / height);

			
			b = Bitmap.createScaledBitmap(b1, (int) w, (int) h, true);


			// Request a garbage collection after the large decode
			System.gc(); 
			
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			b = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return b;
	}
	
	/**
	 * Uses the same orientation mapping as ImageLoader, reading EXIF from the given path. On
	 * failure it prints the stack trace and returns the input.
	 */
	public static Bitmap rotateByExif(Bitmap bitmap, String file){
		try{
			ExifInterface exif = new ExifInterface(file);
			int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION,1);
			Matrix matrix = new Matrix();
			if (orientation == 3) {
				matrix.postRotate(180);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
			}else if (orientation == 6) {
				matrix.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
			}
			else if (orientation == 8) {
				matrix.postRotate(270);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bitmap;
	}

	public static void saveAsPng(Bitmap bitmap, String to) {
		try{
			FileOutputStream out = new FileOutputStream(to);
			// PNG is lossless, so the quality value 90 has no effect. Failures are printed, not
			// thrown.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}

/*
 * Static Android image helpers: a file-to-file downscale with EXIF-based rotation, a family of
 * Picasso load calls into an ImageView, a view snapshot, content URI to path or MediaStore
 * conversions, and Base64 JPEG encoding. The only shared state is the Picasso instance in loader.
 * Every Picasso-based method calls ensureInitialized first, so whichever call comes first builds
 * it. resizeAndSave runs its steps in a fixed order: read bounds, compute target and sample size,
 * decode, scale onto a canvas, rotate per EXIF, then compress to the output path.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jakewharton.picasso.OkHttp3Downloader;
import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    public static String sharedValue = "OxHbbwTT4UKpTy0zkTQeazj";

    // Part of a hidden constant (the cipher spec AesCipher decodes) whose value is not in this source.
    public static String getEncodedSpec() {
        return "";
    }
	
	/**
	 * Fits the image inside targetWidth x targetHeight, keeping the aspect ratio, and only ever
	 * shrinks it. It returns false on OutOfMemoryError, an undecodable input, an EXIF read
	 * failure, or a failure to open or close the output. Example: 3000x4000 into 1280x1280 gives
	 * imgRatio 0.75, which is below maxRatio 1.0, so the scale is 1280/4000 = 0.32 and the result
	 * is 960x1280.
	 */
	public static boolean resizeAndSave(String inputPath, String outputPath,
			Bitmap.CompressFormat format, int quality, float targetWidth, float targetHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// In bounds-only mode just outWidth and outHeight are filled and no pixels are allocated,
		// so bmp from this call is replaced by the real decode further down.
		options.inJustDecodeBounds = true;

		// Get dimensions
		Bitmap bmp = BitmapFactory.decodeFile(inputPath, options);
		int actualHeight = options.outHeight;
		int actualWidth = options.outWidth;

		// Calculate target size
		int finalHeight;
		int finalWidth;
		float imgRatio = (float) actualWidth / actualHeight;
		float maxRatio = targetWidth / targetHeight;
		if (actualHeight > targetHeight || actualWidth > targetWidth) {
			// A relatively taller image is limited by height and a relatively wider one by width.
			// Equal ratios take the target box exactly.
			if (imgRatio < maxRatio) {
				imgRatio = targetHeight / actualHeight;
				finalWidth = (int) (imgRatio * actualWidth);
				finalHeight = (int) targetHeight;
			} else if (imgRatio > maxRatio) {
				imgRatio = targetWidth / actualWidth;
				finalHeight = (int) (imgRatio * actualHeight);
				finalWidth = (int) targetWidth;
			} else {
				finalHeight = (int) targetHeight;
				finalWidth = (int) targetWidth;
			}
		} else {
			finalHeight = actualHeight;
			finalWidth = actualWidth;
		}

		// Calculate sample size
		options.inSampleSize = calculateInSampleSize(options, finalWidth, finalHeight);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16 * 1024];

		// Decode
		try {
			bmp = BitmapFactory.decodeFile(inputPath, options);
		} catch (OutOfMemoryError exception) {
			Log.d("ImageUtil", "Memory error: " + exception.getMessage());
			return false;
		}
		if (bmp == null) {
			return false;
		}
		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError exception) {
			Log.d("ImageUtil", "Memory error: " + exception.getMessage());
			return false;
		}

		// Resize
		float ratioX = finalWidth / (float) options.outWidth;
		float ratioY = finalHeight / (float) options.outHeight;
		float middleX = finalWidth / 2.0f;
		float middleY = finalHeight / 2.0f;

		Matrix scaleMatrix = new Matrix();
		// Scaling about the canvas centre while drawing bmp centred on that same point stretches
		// it to cover exactly 0..finalWidth by 0..finalHeight.
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

		// Check EXIF info
		try {
			ExifInterface exif = new ExifInterface(inputPath);
			// Orientation values 6, 3 and 8 become rotations of 90, 180 and 270 degrees. Any other
			// value, including the default 0, leaves an identity matrix, and the bitmap is still
			// copied. A 90 or 270 rotation swaps the output's width and height.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			Log.d("ImageUtil", "orientation: " + orientation);

			Matrix matrix = new Matrix();
			if (orientation == 6) {
				matrix.postRotate(90);
				Log.d("ImageUtil", "orientation: " + orientation);
			} else if (orientation == 3) {
				matrix.postRotate(180);
				Log.d("ImageUtil", "orientation: " + orientation);
			} else if (orientation == 8) {
				matrix.postRotate(270);
				Log.d("ImageUtil", "orientation: " + orientation);
			}
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
		} catch (IOException exception) {
			Log.d("ImageUtil", "Error while creating bitmap : " + exception.getMessage());
			return false;
		}

		// Write
		boolean result = true;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outputPath);
			scaledBitmap.compress(format, quality, out);
		} catch (FileNotFoundException exception) {
			Log.d("ImageUtil", "Error output file not found : " + exception.getMessage());
			result = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException exception) {
					Log.d("ImageUtil", "Error while closing output file : " + exception.getMessage());
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Takes the smaller of the rounded height and width ratios, then raises the factor until the
	 * decoded pixel count is at most twice the requested count. Example: 3000x4000 to 960x1280
	 * gives both ratios 3.125, rounded to 3. Then 12,000,000/9 is about 1,333,333, which is under
	 * the 2,457,600 cap, so the result is 3.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			inSampleSize = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = inSampleSize < widthRatio ? inSampleSize : widthRatio;
		}

		final float totalPixels = width * height;
		final float totalReqPixelsCap = reqWidth * reqHeight * 2;
		while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
			inSampleSize++;
		}
		return inSampleSize;
	}

	/**
	 * Holds the shared Picasso instance; it stays null until the first ensureInitialized call and
	 * is then reused by every load method.
	 */
	private static Picasso loader;

	/**
	 * Synchronized so that concurrent first calls build only one instance. It uses the application
	 * context so that no Activity or view context is held by the static field.
	 */
	private static synchronized void ensureInitialized(Context context) {
		if (loader == null) {
		loader = new Picasso.Builder(context.getApplicationContext())
          .downloader(new OkHttp3Downloader(new OkHttpClient()))
          .build();
		}
	}

	public static void loadWithPlaceholder(Context context, ImageView imageView, String url, int placeholderResId) {
		ensureInitialized(context);
		loader.load(url).placeholder(placeholderResId).into(imageView);
	}

	public static void load(Context context, ImageView imageView, String url) {
		ensureInitialized(context);
		loader.load(url).into(imageView);
	}
	
	public static void loadUri(Context context, ImageView imageView, Uri url) {
		ensureInitialized(context);
		loader.load(url).into(imageView);
	}
	
	/**
	 * The parameters arrive as height then width, but Picasso's resize takes width first, so they
	 * are passed in swapped order.
	 */
	public static void loadUriResized(Context context, ImageView imageView, Uri url, int height, int width) {
		ensureInitialized(context);
		loader.load(url).resize(width, height).into(imageView);
	}
	
	/**
	 * Loads an image resized to the given width and height, center-cropped.
	 */
	public static void loadResized(Context context, ImageView imageView, String url, int height, int width) {
		ensureInitialized(context);
		loader.load(url).resize(width, height).centerCrop().into(imageView);
	}
	
	/**
	 * Loads from a local filesystem path rather than a URL.
	 */
	public static void loadFileCropped(Context context, ImageView imageView, String url, int height, int width) {
		ensureInitialized(context);
		loader.load(new File(url)).resize(width, height).centerCrop().into(imageView);
	}
	
	public interface ImageCallback {
		public void onComplete();
	}
	
	/**
	 * callback.onComplete fires only when the URL is null or blank, or when loading fails; a
	 * successful load calls nothing. The target size is read from the view's layout params as they
	 * stand, so MATCH_PARENT or WRAP_CONTENT there would pass negative numbers.
	 */
	public static void loadWithCallback(Context context, String url, ImageView view, final ImageCallback callback) {
		com.squareup.picasso.Callback backgroundCallback = new com.squareup.picasso.Callback() {
			
			@Override
			public void onSuccess() {
				
			}
			
			@Override
			public void onError() {
				callback.onComplete();
			}
		};
		if (url == null || url.trim().isEmpty()) {
			callback.onComplete();
			return;
		}
		ensureInitialized(context);
		loader.load(url).resize(view.getLayoutParams().width, view.getLayoutParams().height).into(view, backgroundCallback);
	}

	/**
	 * Resizes so the whole image fits within the bounds, with no cropping.
	 */
	public static void loadCropped(Context context, ImageView imageView, String url, int height, int width) {
		ensureInitialized(context);
		loader.load(url).resize(width, height).centerInside().into(imageView);
	}
	
	/**
	 * The caller's Transformation runs after the center-crop resize.
	 */
	public static void loadWithTransform(Context context, ImageView imageView, String url, int width, int height, Transformation urlBuilder) {
		ensureInitialized(context);
		loader.load(url).resize(width, height).centerCrop().transform(urlBuilder).into(imageView);
	}

	public static String getJoinedString() {
		return new StringBuilder().append("QUVT").append("L0VDQi9QS0NTNVBhZGRpbmc=").toString();
	}

	public static void loadSized(Context context, String url, ImageView imageView) {
		ensureInitialized(context);
		loader.load(url).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height).into(imageView);
	}
	
	public static void loadWithOptions(Context context, ImageView imageView, String url, int width, int height, int placeHolderId) {
		ensureInitialized(context);
		loader.load(url).resize(height, width).placeholder(placeHolderId).into(imageView);
	}
	
	public static void loadSizedWithCallback(Context context, String url, ImageView imageView, com.squareup.picasso.Callback callback) {
		ensureInitialized(context);
		loader.load(url).resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height).into(imageView, callback);
	}
	
	/**
	 * Picasso's get() blocks until the image is loaded, so this must be called off the main
	 * thread. Any exception is logged and turns into a null return.
	 */
	public static Bitmap loadBitmap(Context context, String url) {
		ensureInitialized(context);
		Bitmap bitmap = null;
		try {
			bitmap = loader.load(url).get();
		} catch (Exception exception) {
			Log.e("ImageUtil", "Error while getting bitmap : " + exception.getMessage());
		}
		return bitmap;
	}

	/**
	 * The view must already be laid out, because its current width and height set the bitmap size.
	 * The background is painted first, or white when there is none, and then the view draws over
	 * it.
	 */
	public static Bitmap captureView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable bgDrawable =view.getBackground();
		if (bgDrawable!=null)  
			bgDrawable.draw(canvas);   
		else   
			canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Returns an empty string for a null URI, a null cursor, or a cursor with no rows. The cursor
	 * is closed whenever one was returned.
	 */
	public static String getFilePathFromUri(final Context context, final Uri uri){
		
		String filePath = "";
		
		if(uri == null){
			return filePath;
		}
		
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		
		return filePath;
	}
	
	/**
	 * Only URIs with an authority are handled; any other URI yields null. The stream is decoded
	 * and saved back through MediaStore as a new image, so the returned URI points to a copy. A
	 * missing source file is logged and also yields null.
	 */
	public static Uri toImageUri(Context context, Uri imageUri) {
		Uri uri = null;
		if (imageUri.getAuthority() != null) {

			InputStream inputStream = null;
			try {
				inputStream = context.getContentResolver().openInputStream(imageUri);
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				uri = saveBitmapToUri(context, bitmap);
			} catch (FileNotFoundException exception) {
				Log.e("TC: AF", "Error while getting image URI : " + exception.getMessage());
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException exception) {
					Log.e("TC: AF", "Error while getting image URI : " + exception.getMessage());
				}
			}
		}
		return uri;
	}

	/**
	 * Inserts the bitmap into the MediaStore image collection with the title "Title" and no
	 * description, then parses the URI string that MediaStore returns.
	 */
	public static Uri saveBitmapToUri(Context context, Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null));
	}

	/**
	 * Re-encodes the decoded file as JPEG at quality 100 before Base64 encoding, so the output is
	 * not the original file's bytes. Any failure, including an undecodable file, leaves the empty
	 * string.
	 */
	public static String fileToBase64(String filePath) {

		String encodedImage = "";

		byte[] byteArray;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteArray = stream.toByteArray();
			encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
		} catch (Exception exception) {
			AppConfig.Logger.logTagged("ImageUtil", "Error while getting base 64 encoded string : " + exception.getMessage());
		}
		return encodedImage;
	}

	/**
	 * Treats the same three EXIF orientations that resizeAndSave rotates as needing rotation. A
	 * read failure counts as no rotation.
	 */
	public static boolean needsRotation(String inputPath) {

		try {
			ExifInterface exif = new ExifInterface(inputPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (orientation) {
				case 6:
				case 8:
				case 3:
					return true;
				default:
					return false;
			}
		} catch (IOException exception) {
			return false;
		}
	}

}

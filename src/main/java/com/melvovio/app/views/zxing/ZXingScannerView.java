/*
 * Opens a camera, shows its preview on a full-size surface under a dimming frame, and runs ZXing
 * on each preview frame in the camera callback. The preview needs both an open camera and a ready
 * surface, so startCamera and surfaceCreated each try it and the later call succeeds. A decoded
 * frame, whether as delivered or turned a quarter, clears the frame callback and posts the result
 * to the main thread. Flash, focus and facing live in fields and are reapplied whenever a camera
 * is open.
 */
package com.melvovio.app.views.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * Camera preview that decodes each frame with ZXing and hands the first barcode found to the
 * result handler. After a result no more frames are decoded until the camera is started again.
 */
public class ZXingScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface ResultHandler {
		void handleResult(Result result);
	}

	private SurfaceView surfaceView;
	private Camera camera;
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * True between surfaceCreated and surfaceDestroyed; startPreview waits on it.
	 */
	private boolean surfaceReady;
	private boolean flash;
	private boolean autoFocus = true;
	private ResultHandler resultHandler;
	private MultiFormatReader reader = new MultiFormatReader();
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public ZXingScannerView(Context context) {
		this(context, null);
	}

	public ZXingScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupScanner();
	}

	/**
	 * Builds the preview surface and the viewfinder frame drawn over it.
	 */
	public void setupScanner() {
		removeAllViews();
		// The hints are built on first setup and reused by later scanner views.
		if (ZxingConfig.hints == null) {
			ZxingConfig.initScanner();
		}
		reader.setHints(ZxingConfig.hints);
		surfaceView = new SurfaceView(getContext());
		surfaceView.getHolder().addCallback(this);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(new Viewfinder(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setResultHandler(ResultHandler handler) {
		this.resultHandler = handler;
	}

	public void startCamera() {
		// An open camera is kept as is; switchCamera stops it first so the new facing gets opened.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open(findCamera(cameraId));
		} catch (RuntimeException e) {
			// The camera is missing or held by another app.
			camera = null;
			return;
		}
		// Parameters go in before the preview, so flash and focus chosen earlier take effect on
		// open.
		applyParameters();
		startPreview();
	}

	public void stopCamera() {
		if (camera == null) {
			return;
		}
		// The frame callback is cleared first, so decoding stops before the camera is stopped and
		// released.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void switchCamera() {
		cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// With no open camera only the choice is stored, for the next startCamera.
		if (camera != null) {
			stopCamera();
			startCamera();
		}
	}

	public void setFlash(boolean flash) {
		this.flash = flash;
		applyParameters();
	}

	public boolean getFlash() {
		return flash;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
		applyParameters();
	}

	private int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// Without a camera of that facing, index 0 is opened instead.
		return 0;
	}

	private void applyParameters() {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		// A mode is set only if the camera lists it; otherwise the current mode stays.
		if (flashModes != null && flashModes.contains(flashMode)) {
			parameters.setFlashMode(flashMode);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		String focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED;
		if (focusModes != null && focusModes.contains(focusMode)) {
			parameters.setFocusMode(focusMode);
		}
		camera.setParameters(parameters);
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
			// Turns only the displayed preview a quarter for a portrait screen; the bytes handed
			// to onPreviewFrame are not turned.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera stays open; a new surface restarts the preview through surfaceCreated.
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// decode reads only the first width*height bytes, the luminance plane.
		Result result = decode(data, size.width, size.height);
		if (result == null) {
			// The preview is in landscape; a portrait barcode is tried once more turned.
			result = decode(rotate(data, size.width, size.height), size.height, size.width);
		}
		if (result != null) {
			final Result found = result;
			// Removing the callback here ends decoding, so each preview start yields at most one
			// result.
			cam.setPreviewCallback(null);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The handler is read when the post runs; a null one drops the result.
					if (resultHandler != null) {
						resultHandler.handleResult(found);
					}
				}
			});
		}
	}

	private Result decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			// Any failure, including no code found, returns null so the caller can try the turned
			// frame.
			return null;
		} finally {
			// Runs after every attempt, found or not, clearing the reader's state.
			reader.reset();
		}
	}

	private static byte[] rotate(byte[] data, int width, int height) {
		// Only luminance is kept; the result is height pixels wide and width pixels tall.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Turns clockwise: pixel (x, y) goes to row x, column height-1-y. With width 4 and
				// height 2, the top-left pixel lands at index 0*2+2-0-1 = 1, the end of the new
				// first row.
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		return rotated;
	}

	/**
	 * Dims the preview outside a centred square where the code should be held.
	 */
	private static class Viewfinder extends View {
		private final Paint mask = new Paint();
		private final Paint frame = new Paint();

		Viewfinder(Context context) {
			super(context);
			mask.setColor(0x60000000);
			frame.setColor(Color.WHITE);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			// On a 1080 by 1920 view the square is 720 wide, with left 180 and top 600.
			int side = Math.min(width, height) * 2 / 3;
			int left = (width - side) / 2;
			int top = (height - side) / 2;
			// Four bands dim around the square without overlap: full width above and below, and
			// side strips only as tall as the square.
			canvas.drawRect(0, 0, width, top, mask);
			canvas.drawRect(0, top, left, top + side, mask);
			canvas.drawRect(left + side, top, width, top + side, mask);
			canvas.drawRect(0, top + side, width, height, mask);
			canvas.drawRect(left, top, left + side, top + side, frame);
		}
	}
}

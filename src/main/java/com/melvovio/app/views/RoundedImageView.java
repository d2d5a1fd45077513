/*
 * Draws the current drawable as a bordered circle or a rounded rectangle, chosen by shapeType, and
 * otherwise falls back to plain ImageView drawing. On each draw, cropToSquare caches a
 * centre-square copy of the drawable's bitmap, which is scaled to the canvas and used as a shader
 * for the shapes. The circle geometry comes from innerWidth, which onMeasure derives from the
 * measured width minus the border on both sides, so it is 0 until the first measure. The image
 * setters clear the cached crop so the next draw builds it again.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.utils.AppConfig;

public class RoundedImageView extends ImageView {

	/**
	 * Measured size minus the border on both sides, set in onMeasure; measureWidth and
	 * measureHeight reuse it when the spec is not EXACTLY.
	 */
	private int innerWidth;
	private int innerHeight;
	private int borderWidth = 0;
	// 1: circle with border, 3: rounded rectangle, anything else: plain image
	private int shapeType = 1;
	
	private Paint imagePaint;
	private Paint borderPaint;
	private Paint innerPaint;
	/**
	 * Cached centre-square crop of the drawable's bitmap; null means it is cropped again on the
	 * next draw.
	 */
	private Bitmap bitmap;
	private BitmapShader shader;
	private OnClickListener clickListener;
		
	public RoundedImageView(Context context) {
		super(context);
		initPaints();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	private void initPaints(){
		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		
		borderPaint = new Paint();
		setColor(Color.parseColor("#e6e6e6"));
		borderPaint.setAntiAlias(true);

		// Renders this view in a software layer, with borderPaint as the layer paint.
		setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
	}
	
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		this.invalidate();
	}
	
	public void setColor(int borderColor) {
		if (borderPaint != null)
			borderPaint.setColor(borderColor);
		this.invalidate();
	}
	
	public void setInnerColor(int color) {
		// innerPaint is created on first use, and once it exists onDraw draws three circles
		// instead of two.
		if (innerPaint == null) {
			innerPaint = new Paint();
			innerPaint.setAntiAlias(true);
		}
		if (innerPaint != null)
			innerPaint.setColor(color);
		this.invalidate();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Dropping the cached crop makes the next onDraw rebuild it from the new drawable.
		this.bitmap = null;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.bitmap = null;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.bitmap = null;
	}
	
	/**
	 * There is no invalidate here, so the new shape appears on the next redraw.
	 */
	public void setIconType(int shapetype){
		shapeType = shapetype;
	}
	
	/**
	 * Only a BitmapDrawable is cropped; for any other drawable bitmap stays null and shapes 1 and
	 * 3 draw nothing.
	 */
	private void cropToSquare(){
		if (bitmap==null){
			Drawable d = getDrawable();
			BitmapDrawable bk = d instanceof BitmapDrawable ? (BitmapDrawable) d : null;
			if (bk!=null) {
				bitmap = bk.getBitmap();
				if (bitmap!=null){
					int min = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getWidth() :bitmap.getHeight();
					// The offsets centre the square: a 200x100 bitmap gives min 100, top 50 and
					// left 0, so the crop starts at x 50, y 0, since top is passed as the x
					// offset.
					int top = bitmap.getWidth() > min ? (bitmap.getWidth() - min) / 2 : 0;
					int left = bitmap.getHeight() > min ? (bitmap.getHeight() - min) / 2 : 0;

					try{ bitmap = Bitmap.createBitmap(bitmap, top, left, min, min);
					}catch (OutOfMemoryError e) {
						AppConfig.Logger.logTagged("loadBitmap","Crash " +  e.getMessage());
						}
				}
			}
		}		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (shapeType == 1){	
			cropToSquare();
			if (bitmap != null) {
				shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap,
						canvas.getWidth(), canvas.getHeight(), false),
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				imagePaint.setShader(shader);
	
				// Example: a measured width of 100 and borderWidth 5 give innerWidth 90 and
				// circleCenter 45, so both circles centre at 50,50, with a border radius of 46 and
				// an image radius of 41.
				int circleCenter = innerWidth / 2 ;
	
				if (innerPaint == null) {
					canvas.drawCircle(borderWidth + circleCenter,
							borderWidth + circleCenter, borderWidth + circleCenter
									-4.0f, borderPaint);
					canvas.drawCircle(borderWidth + circleCenter,
							borderWidth + circleCenter, circleCenter-4.0f, imagePaint);
				} else {
					// With an inner colour the rings shrink: for the same numbers the border
					// radius is 42, the inner fill 40 and the image 37.
					canvas.drawCircle(borderWidth + circleCenter,
							borderWidth + circleCenter, borderWidth + circleCenter
									-8.0f, borderPaint);
					canvas.drawCircle(borderWidth + circleCenter,
							borderWidth + circleCenter, borderWidth + circleCenter
									-10.0f, innerPaint);
					canvas.drawCircle(borderWidth + circleCenter,
							borderWidth + circleCenter, circleCenter-8.0f, imagePaint);
				}
			}
		} else if (shapeType == 3){	
			cropToSquare();
			if (bitmap != null) {
				shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap,
						canvas.getWidth(), canvas.getHeight(), false),
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				imagePaint.setShader(shader);

				// drawRoundRect with plain float bounds needs API 21, so older versions draw the
				// plain image instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					float w = canvas.getWidth();
					int h = canvas.getHeight();
					canvas.drawRoundRect(0, 0, w, h, 20, 20, imagePaint);
				}
				else
					super.onDraw(canvas);
			}
		} else
			super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

		innerWidth = width - (borderWidth * 2);
		innerHeight = height - (borderWidth * 2);

		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Any mode other than EXACTLY returns the previous innerWidth, which is 0 before the first
		// measure.
		if (specMode == MeasureSpec.EXACTLY)
			return specSize;

		return innerWidth;
	}

	private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
		int specMode = MeasureSpec.getMode(measureSpecHeight);
		int specSize = MeasureSpec.getSize(measureSpecHeight);

		int result = innerHeight;

		if (specMode == MeasureSpec.EXACTLY)
			result = specSize;

		// Two pixels are added in every case, so an EXACTLY height of 100 is measured as 102.
		return result + 2;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		clickListener = l;
	}
	
	@Override
	public boolean performClick() {
		// The listener is called directly and the click sound played; with no listener the click
		// is reported as unhandled.
		if (clickListener != null){
			clickListener.onClick(this);
			this.playSoundEffect(SoundEffectConstants.CLICK);
			return true;
		}
		return false;
	}
}

package com.melvovio.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its drawable through a matrix: a base matrix that fits the image into the
 * view, followed by the user's zoom and pan. The image keeps the size of the first drawable set
 * without a matrix, so sharper replacements drawn later keep the same coordinates.
 */
public class ImageViewTouchBase extends ImageView {

	public interface OnMatrixChangedListener {
		void onMatrixChanged(Matrix matrix);
	}

	public interface OnZoomChangedListener {
		void onZoomChanged(float zoom);
	}

	protected static final float DEFAULT_MAX_ZOOM = 4f;

	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	private Matrix displayMatrix = new Matrix();
	private Matrix pendingMatrix;
	protected float maxZoom = DEFAULT_MAX_ZOOM;
	protected boolean fitToScreen;
	private int contentWidth;
	private int contentHeight;
	private OnMatrixChangedListener matrixListener;
	private OnZoomChangedListener zoomListener;

	public ImageViewTouchBase(Context context) {
		this(context, null);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		matrixListener = listener;
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		zoomListener = listener;
	}

	public void setFitToScreen(boolean fitToScreen) {
		this.fitToScreen = fitToScreen;
		updateBaseMatrix();
		// as setImageDrawable: without an image there is no matrix to report yet
		if (getDrawable() != null) notifyMatrixChanged();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		setImageDrawable(drawable, true, null, -1f);
	}

	/**
	 * With a matrix, the image is shown exactly through it and the zoom state is kept; without,
	 * the image takes the new drawable's size and the zoom is reset when reset is true.
	 */
	public void setImageDrawable(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
		super.setImageDrawable(drawable);
		this.maxZoom = maxZoom > 0 ? maxZoom : DEFAULT_MAX_ZOOM;
		if (drawable == null) {
			invalidate();
			return;
		}
		if (matrix == null || contentWidth == 0) {
			contentWidth = drawable.getIntrinsicWidth();
			contentHeight = drawable.getIntrinsicHeight();
		}
		updateBaseMatrix();
		if (matrix != null) {
			if (getWidth() == 0) {
				pendingMatrix = new Matrix(matrix);
			} else {
				setDisplayMatrix(matrix);
			}
		} else if (reset) {
			suppMatrix.reset();
		}
		notifyMatrixChanged();
	}

	private void setDisplayMatrix(Matrix matrix) {
		Matrix inverse = new Matrix();
		baseMatrix.invert(inverse);
		suppMatrix.set(inverse);
		suppMatrix.postConcat(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
		if (pendingMatrix != null) {
			setDisplayMatrix(pendingMatrix);
			pendingMatrix = null;
		}
		notifyMatrixChanged();
	}

	private void updateBaseMatrix() {
		baseMatrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (contentWidth == 0 || contentHeight == 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		float scale = Math.min(viewWidth / contentWidth, viewHeight / contentHeight);
		if (!fitToScreen) {
			scale = Math.min(scale, 1f);
		}
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - contentWidth * scale) / 2f, (viewHeight - contentHeight * scale) / 2f);
	}

	public Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return new Matrix(displayMatrix);
	}

	@Override
	public Matrix getImageMatrix() {
		return getImageViewMatrix();
	}

	/**
	 * The user's zoom on top of the fitted image; 1 is fitted.
	 */
	public float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	protected void notifyMatrixChanged() {
		invalidate();
		if (matrixListener != null) {
			matrixListener.onMatrixChanged(getImageViewMatrix());
		}
	}

	protected void notifyZoomChanged() {
		if (zoomListener != null) {
			zoomListener.onZoomChanged(getScale());
		}
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(scale, maxZoom));
		float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		keepInView();
		notifyMatrixChanged();
	}

	protected void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		keepInView();
		notifyMatrixChanged();
	}

	/**
	 * Moves the image by dx/dy pixels over the given time.
	 */
	public void animateTo(final float dx, final float dy, long durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			float done = 0f;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = (Float) animation.getAnimatedValue();
				panBy(dx * (fraction - done), dy * (fraction - done));
				done = fraction;
			}
		});
		animator.start();
	}

	/**
	 * An image smaller than the view is centred; a larger one may not leave a gap at an edge.
	 */
	private void keepInView() {
		if (contentWidth == 0 || getWidth() == 0) {
			return;
		}
		RectF rect = new RectF(0, 0, contentWidth, contentHeight);
		getImageViewMatrix().mapRect(rect);
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null || contentWidth == 0) {
			return;
		}
		int save = canvas.save();
		canvas.concat(getImageViewMatrix());
		drawable.setBounds(0, 0, contentWidth, contentHeight);
		drawable.draw(canvas);
		canvas.restoreToCount(save);
	}
}

package com.telratix.loopdmodules.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewUtil {

    /**
     * Returns null when the view is null or not laid out (zero width or height). The capture is
     * scaled by scaleFactor: 1080x1920 at 0.25 gives 270x480. Both scaled sides must stay at least
     * 1 pixel.
     */
    public static Bitmap captureView(View view, float scaleFactor) {
        Bitmap returnedBitmap = null;
        if(view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            Drawable bgDrawable = view.getBackground();

            // Without a background, the canvas is filled white first, so transparent areas come
            // out white.
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.invalidate();
            view.draw(canvas);

            if (bitmap == null) {
                Log.e("ViewUtil", "returnedBitmap == null");
            } else {

                if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    returnedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor), true);

                    if (returnedBitmap != null) {
                        return returnedBitmap;
                    }
                }

                // Falls back to the full-size capture when no scaled bitmap was returned.
                returnedBitmap = bitmap;
            }
        }
        else {
            Log.e("ViewUtil", "view cannot be null and width and height must be > 0");
        }
        return returnedBitmap;
    }

    /**
     * sampleSize must be at least 1, and x and y must be smaller than width and height, so that
     * both bitmap sides are positive. For example, width 800, x 200 and sampleSize 4 give 800/4 -
     * 200/4 = 150 pixels.
     */
    public static Bitmap captureRegion(View view, int width, int height, float x , float y, int sampleSize) {

        float scaleF = 1f / sampleSize;

        Bitmap b = Bitmap.createBitmap((int) ((width * scaleF) - (x / sampleSize)), (int) ((height * scaleF) - (y / sampleSize)), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(b);
        // Translate comes before scale, so a view point p ends up at (p - x) / sampleSize. The
        // region's corner lands at 0.
        canvas.translate(-x / sampleSize, -y / sampleSize);
        // With sampleSize 1, scaleF is 1 and scaling would change nothing.
        if(sampleSize > 1)
            canvas.scale(scaleF, scaleF);

        view.draw(canvas);
        return b;
    }

    /**
     * Checks if the device has Honeycomb-MR1 (API Level 12) installed.
     *
     * @return true if this call is running on a Honeycomb-MR1 or later device
     */
    public static boolean hasHoneycombMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }


    /**
     * Set this view's alpha. On pre-Honeycomb-MR1 devices, a zero-length animation
     * that keeps its end state is used instead.
     *
     * @param alpha value to set on the view
     */
    @TargetApi(12)
    public static void setViewAlpha(View view, float alpha) {
        if (hasHoneycombMr1()) {
            view.setAlpha(alpha);
        } else {
            // On pre-Honeycomb-MR1, a 0-length animation that fills after sets the alpha
            AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
            alphaAnim.setDuration(0);
            alphaAnim.setFillAfter(true);
            view.startAnimation(alphaAnim);
        }
    }

    /**
     * Animates the alpha of the given View to toAlpha. From API 12 on this is done
     * with the view's property animator, otherwise with an AlphaAnimation.
     *
     * @param v         the view to fade
     * @param fromAlpha The alpha value to start from. Can be 0 if fading in for example.
     * @param toAlpha   The alpha value to end on. Can be 0 if fading out for example.
     * @param duration  milliseconds for this animation
     * @param endAction to run on completion
     */
    @TargetApi(12)
    public static void animateAlpha(final View v, float fromAlpha, float toAlpha, int duration, final Runnable endAction) {
        // fromAlpha is not used on this path: the property animator starts from the view's current
        // alpha.
        if (hasHoneycombMr1()) {
            final ViewPropertyAnimator anim = v.animate()
                    .alpha(toAlpha)
                    .setDuration(duration);

            if (endAction != null) {
                anim.setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        endAction.run();
                    }
                });
            } else {
                anim.setListener(null);
            }
        } else {
            AlphaAnimation alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
            alphaAnim.setDuration(duration);
            // Keeps the faded look after the animation ends. The view's own alpha property is not
            // changed.
            alphaAnim.setFillAfter(true);
            if (endAction != null) {
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Posted rather than run directly, so endAction runs after the animation
                        // callback has returned. new Handler() needs a thread with a Looper.
                        new Handler().post(endAction);
                    }

                }); }
            v.startAnimation(alphaAnim);
        }
    }
}

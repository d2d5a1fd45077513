/*
 * Builds a rounded overlay copy of a bitmap and animates it, with cubic ease-out, between full
 * size and a scaled, shifted thumbnail position. attachTo creates the RoundedImageView and adds it
 * to a container. Once that view is attached to a window, animateToThumbnail shrinks and moves it.
 * Later, animateFromThumbnail reverses the same scale and translation while showing a new bitmap.
 * Both directions work out the thumbnail scale from the constructor arguments and the original
 * bitmap's size, so the reverse animation starts where the forward one stopped.
 */
package com.telratix.loopdmodules.util;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class ImageTransition {

    private RoundedImageView imageView;
    private AnimatorListener animatorListener;

    private Fragment fragment;
    private Bitmap bitmap;
    /**
     * Multiplies both thumbnail scales; e.g. targetWidth 200, bitmap width 800 and scaleFactor 2
     * give scaleX 200 / 800 * 2 = 0.5.
     */
    private float scaleFactor;

    private int targetWidth;
    private int targetHeight;
    private int offsetX;
    private int offsetY;

    private int duration;
    /**
     * Neither animation method sets or reads this flag; it changes only through setRunning.
     */
    private boolean running = false;

    public ImageTransition(Fragment fragment, Bitmap bitmap, float scaleFactor, int targetWidth, int targetHeight, int offsetX, int offsetY, int duration) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.scaleFactor = scaleFactor;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.duration = duration;
    }

    /**
     * Precondition: view must be a ViewGroup, or the cast at the end throws ClassCastException.
     * This must also run before animateFromThumbnail, which otherwise finds imageView null.
     */
    public void attachTo(View view) {
        imageView = new RoundedImageView(fragment.getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bitmap);
        imageView.setCornerRadius(AppUtils.INSTANCE.dpToPx(5.0f, fragment.getActivity()));
        // The shrink is started from the attach callback rather than right after addView, so it
        // runs only once the view is in a window. It runs again on every re-attach, and only a
        // listener given to setAnimatorListener before that moment is added.
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animateToThumbnail();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        ((ViewGroup) view).addView(imageView);
    }

    private void animateToThumbnail() {

        AnimatorSet animatorSet = new AnimatorSet();

        // The float cast comes before the division, so 200 / 800 yields 0.25 instead of integer 0;
        // all four properties start from identity (scale 1, translation 0) and move together.
        animatorSet.playTogether(
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, (float) targetWidth / bitmap.getWidth() * scaleFactor)),
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, (float) targetHeight / bitmap.getHeight() * scaleFactor)),
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "translationX", 0.0f, offsetX)),
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "translationY", 0.0f, offsetY))
        );

        if(animatorListener != null) {
            animatorSet.addListener(animatorListener);
        }

        // setDuration on the set applies to every child, replacing the durations passed to Glider
        // with the same value.
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    public void animateFromThumbnail(Bitmap newBitmap, AnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "scaleX", (float) targetWidth / bitmap.getWidth() * scaleFactor, 1f)),
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "scaleY", (float) targetHeight / bitmap.getHeight() * scaleFactor, 1f)),
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "translationX", (float) offsetX, 0)),
                Glider.glide(Skill.CubicEaseOut, duration, ObjectAnimator.ofFloat(imageView, "translationY", (float) offsetY, 0))
        );

        if(listener != null) {
            animatorSet.addListener(listener);
        }

        animatorSet.setDuration(duration);
        // The bitmap swap and VISIBLE happen before start, so the first frame already shows the
        // new image at thumbnail size.
        imageView.setImageBitmap(newBitmap);
        imageView.setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    public RoundedImageView getImageView() {
        return imageView;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setAnimatorListener(AnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }
}

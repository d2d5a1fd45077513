/*
 * Lays a blurred snapshot of the activity window, covered by a dim layer, over the window's decor
 * view behind a dialog fragment, and fades that overlay in and out. The constructor reads the
 * animation time from the fragment's activity, so the fragment must already be attached. show()
 * must run before fadeIn() or fadeOut(), because it creates the views those methods animate.
 * fadeOut() removes the overlay once the blur fade ends, so a later fadeIn() needs a new show()
 * first.
 */
package com.telratix.loopdmodules.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvovio.advanceautoparts300001064.R;

import imaging.blur.core.util.BlurUtil;

public class DialogBackgroundBlur {

    private final Fragment fragment;
    private int animDuration;
    private View dimView;
    private ImageView blurImage;
    private ViewGroup decorView;
    private ViewGroup overlayContainer;
    private int dimColor;
    private Bitmap blurredBitmap;

    public DialogBackgroundBlur(Fragment fragment) {
        this.fragment = fragment;
        animDuration = fragment.getActivity().getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Holds a color resource id, not a color value; show() resolves it to a color.
        dimColor = R.color.bg_blur_dialog_fragment;
    }

    /**
     * Applies a translucent theme without title bar when the fragment is a DialogFragment.
     */
    public void applyDialogStyle() {
        if (fragment instanceof DialogFragment)
            ((DialogFragment) fragment).setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public void show() {
        decorView = (ViewGroup) fragment.getActivity().getWindow().getDecorView();

        // Find out where in the Root Layout to attach our background container
        Rect rectangle = new Rect();
        // The visible display frame leaves out the system bars, and the margins below keep the
        // overlay inside that frame.
        decorView.getWindowVisibleDisplayFrame(rectangle);

        overlayContainer = new FrameLayout(fragment.getActivity());
        FrameLayout.LayoutParams fillParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fillParent.topMargin = rectangle.top;
        // For a 1920 px decor view with a visible frame from 72 to 1800, the overlay gets a 72 px
        // top margin and a 120 px bottom margin.
        fillParent.bottomMargin = decorView.getHeight() - rectangle.bottom;
        overlayContainer.setLayoutParams(fillParent);

        // Create background
        dimView = new View(fragment.getActivity());
        dimView.setBackgroundColor(fragment.getResources().getColor(dimColor));
        ViewUtil.setViewAlpha(dimView, 0);
        blurImage = new ImageView(fragment.getActivity());
        ViewUtil.setViewAlpha(blurImage, 0);
        // The blur image is added before the dim view, so the dim layer draws on top. Both start
        // fully transparent and stay that way until fadeIn().
        overlayContainer.addView(blurImage);
        overlayContainer.addView(dimView);
        decorView.addView(overlayContainer);

        // Blur the base layer
        blurBackground(decorView, rectangle, blurImage);
    }

    /**
     * Crop out the part of background that the Dialog represents and blur it.
     */
    private void blurBackground(ViewGroup layout, Rect rectangle, ImageView imageView) {
        // Before the decor view has been laid out its width is 0, so nothing is captured and the
        // blur image stays empty.
        if (layout.getWidth() > 0 && rectangle.bottom > 0) {
            blurredBitmap = ViewUtil.captureRegion(decorView, decorView.getWidth(), rectangle.bottom, 0, rectangle.top, 3);
            imageView.setImageBitmap(
                    BlurUtil.blur(imageView.getContext(),
                            blurredBitmap,
                            10));
        }
    }

    public void fadeIn() {
        animateIn();
    }

    public void fadeOut() {
        animateOut();
    }

    private void animateIn() {
        ViewUtil.animateAlpha(dimView, 0f, 1f, animDuration, null);
        ViewUtil.animateAlpha(blurImage, 0f, 1f, animDuration, null);
    }

    private void animateOut() {
        ViewUtil.animateAlpha(dimView, 1f, 0f, animDuration, null);
        ViewUtil.animateAlpha(blurImage, 1f, 0f, animDuration, new Runnable() {
            @Override
            public void run() {
                decorView.removeView(overlayContainer);
            }
        });
    }
}

/*
 * Recolors views to a single color, given directly or chosen from a theme name, and decides per
 * view type whether to tint an image, text, hint, progress drawable or background. The id-based
 * entry points look views up under a root view and skip ids that find nothing. Background and
 * image tinting work the same way: a StateListDrawable gets a color filter in place, and any other
 * drawable goes through AppUtils.INSTANCE.tintDrawable.
 */
package com.telratix.loopdmodules.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import timber.log.Timber;

public class ViewColorizer {

  public static void applyThemeToIds(String uiTheme, View rootView, int... ids) {
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = rootView.findViewById(ids[i]);
    }
    applyTheme(uiTheme, views);
  }

  public static void applyTheme(String uiTheme, View... views) {
    // Any theme other than exactly "LIGHT", including null, gives white.
    int color = Color.WHITE;
    if ("LIGHT".equals(uiTheme)) {
      color = Color.BLACK;
    }
    applyColorToViews(color, views);
  }

  public static void applyColorToIds(View rootView, int color, int... ids) {
    for (int id : ids) {
      applyColor(color, rootView.findViewById(id));
    }
  }

  public static void applyColorToViews(int color, View... views) {
    for (View view : views) {
      applyColor(color, view);
    }
  }

  public static void applyColor(int color, View view) {
    int textColor;
    if (view != null) {
      // The order of these checks matters: Button and EditText extend TextView, so they must be
      // tested before the TextView branch.
      if (view instanceof ImageView) {
        tintImage((ImageView) view, color);
      } else if (view instanceof Button) {
        // Keeps the alpha of the current default text color and takes only the RGB of the new
        // color. With text 0x80FF0000 and color 0xFF000000, the result is 0x80000000.
        textColor = ((Button) view).getTextColors().getColorForState(new int[0], color) & 0xff000000;
        ((Button) view).setTextColor((color & 0x00ffffff) | textColor);
        tintBackground(view, color);
      } else if (view instanceof EditText) {
        // An EditText has its text and hint recolored this way, but its background is left
        // unchanged.
        textColor = ((EditText) view).getTextColors().getColorForState(new int[0], color) & 0xff000000;
        ((EditText) view).setTextColor((color & 0x00ffffff) | textColor);
        textColor = ((EditText) view).getHintTextColors().getColorForState(new int[0], color) & 0xff000000;
        ((EditText) view).setHintTextColor((color & 0x00ffffff) | textColor);
      } else if (view instanceof TextView) {
        textColor = ((TextView) view).getTextColors().getColorForState(new int[0], color) & 0xff000000;
        ((TextView) view).setTextColor((color & 0x00ffffff) | textColor);
        ((TextView) view).setLinkTextColor((color & 0x00ffffff) | textColor);
        tintBackground(view, color);
      } else if (view instanceof ProgressBar) {
        ((ProgressBar) view).getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        tintBackground(view, color);
      } else if (view instanceof ViewGroup) {
        tintBackground(view, color);
      } else {
        // A view that matches none of the types above has its background drawable replaced by a
        // flat fill of the color.
        view.setBackgroundColor(color);
      }
    }
  }

  public static void applyBackgroundToIds(View rootView, int color, int... ids) {
    View view;
    for (int id : ids) {
      view = rootView.findViewById(id);
      if (view != null) {
        tintBackground(view, color);
      }
    }
  }

  public static void tintBackground(View view, int color) {
    int paddingLeft = view.getPaddingLeft();
    int paddingTop = view.getPaddingTop();
    int paddingRight = view.getPaddingRight();
    int paddingBottom = view.getPaddingBottom();
    try {
      // If either StateListDrawable method is missing on this platform, the method logs the error
      // and returns without tinting.
      StateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
      StateListDrawable.class.getMethod("getStateDrawable", int.class);
    } catch (NoSuchMethodException e) {
      Timber.e(e, "changeViewBackgroundColor NoSuchMethodException");
      e.printStackTrace();
      return;
    }

    Drawable drawable = view.getBackground();
    if (drawable != null) {
      if (drawable instanceof StateListDrawable) {
        StateListDrawable sld = (StateListDrawable) drawable;
        sld.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setBackground(sld);
      } else {
        drawable = AppUtils.INSTANCE.tintDrawable(view.getContext(), drawable, color);
        view.setBackground(drawable);
      }
      // Setting a background can replace the view's padding with the drawable's, so the padding
      // read at entry is restored.
      view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
  }

  public static void tintImage(ImageView view, int color) {
    Drawable drawable = view.getDrawable();
    if (drawable == null) {
      // An ImageView without a drawable is only logged and left unchanged.
      Timber.w("changeImageViewColor view.getBackground() null");
    } else
      // a StateListDrawable gets the color filter directly
      if (drawable instanceof StateListDrawable) {
        StateListDrawable sld = (StateListDrawable) drawable;
        sld.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setImageDrawable(sld);
      } else {
        drawable = AppUtils.INSTANCE.tintDrawable(view.getContext(), drawable, color);
        view.setImageDrawable(drawable);
      }
  }
}

/*
 * Tints a toolbar's icons, text, title and subtitle with the theme's navigationColor. The custom
 * view does this after every layout pass, so child views added or replaced since the last pass are
 * recoloured too. colourToolbar walks the toolbar's direct children, and applyColourFilter
 * recurses through view groups and action menu items. Both are static so other code can apply the
 * same colouring to any Toolbar.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.ThemeColors;

public class ColouredToolbar extends Toolbar {
    /**
     * Set only by the one-argument constructor. The two inflation constructors leave it null, and
     * onLayout passes it on as is.
     */
    private Context context;

    public ColouredToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColouredToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ColouredToolbar(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // Recolouring here rather than once at construction catches navigation buttons and menu
        // items that are added later.
        colourToolbar(this, (Activity) context);
    }

    public static void colourToolbar(final Toolbar toolbar, final Activity activity) {
        // SRC_IN keeps each drawable's shape and alpha but replaces its colour with
        // navigationColor.
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(ThemeColors.getColor("navigationColor"), PorterDuff.Mode.SRC_IN);

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);

            applyColourFilter(v, filter, ThemeColors.getColor("navigationColor"));
        }

        // The title and subtitle are set directly, since the child walk only colours the views
        // that exist during that pass.
        toolbar.setTitleTextColor(ThemeColors.getColor("navigationColor"));
        toolbar.setSubtitleTextColor(ThemeColors.getColor("navigationColor"));
    }

    /**
     * Colours v and, through recursion, every view below it. Icons get the filter, and text views
     * get textColor.
     */
    public static void applyColourFilter(final View v, final ColorFilter filter, final int textColor) {
        if(v instanceof ImageButton && ((ImageButton) v).getDrawable() != null) {
            ((ImageButton) v).getDrawable().setAlpha(255);
            ((ImageButton) v).getDrawable().setColorFilter(filter);
        }

        if (v instanceof ImageView) {
            final Drawable imgButton = ((ImageView) v).getDrawable();

            if (imgButton != null) {
                // Full alpha is restored so that icons dimmed elsewhere show at full strength once
                // tinted.
                imgButton.setAlpha(255);
                imgButton.setColorFilter(filter);
            }
        }

        if (v instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) v).setTextColor(textColor);
        }

        if(v instanceof TextView) {
            ((TextView) v).setTextColor(textColor);
        }

        if(v instanceof EditText) {
            ((EditText) v).setTextColor(textColor);
        }

        // Recursion reaches nested layouts such as the action menu and any custom views inside the
        // toolbar.
        if (v instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
                applyColourFilter(((ViewGroup) v).getChildAt(c), filter, textColor);
            }
        }

        // Menu items can show their icon as a compound drawable, which the ImageView branch does
        // not reach.
        if(v instanceof ActionMenuView) {
            for (int c = 0; c < ((ActionMenuView) v).getChildCount(); c++) {
                final View child = ((ActionMenuView) v).getChildAt(c);

                // colour the compound drawables of the action menu items
                if (child instanceof ActionMenuItemView) {
                    // Null entries mark sides with no drawable and are skipped.
                    final int drawablesCount = ((ActionMenuItemView) child).getCompoundDrawables().length;
                    for (int a = 0; a < drawablesCount; a++) {
                        if (((ActionMenuItemView) child).getCompoundDrawables()[a] != null) {
                            ((ActionMenuItemView) child).getCompoundDrawables()[a].setColorFilter(filter);
                        }
                    }
                }
            }
        }
    }
}

package com.melvovio.app.views;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Colour helpers that work on ARGB ints.
 */
public class ColorUtils {

    /**
     * Returns the two-digit hex alpha for an alpha percentage<br />
     *
     * @param intAlpha '5', '10', ..., '95', '100'
     * @return hex alpha e.g. 'FF', '80'; 'FF' for any other value
     */
    public static String alphaHex(int intAlpha) {
        // Each value is percent × 255 / 100 rounded half up. For example, 50 gives 127.5, which
        // rounds to 128, which is 0x80.
        String hexAlpha = "FF";
        switch (intAlpha) {
            case 5:
                hexAlpha = "0D";
                break;
            case 10:
                hexAlpha = "1A";
                break;
            case 15:
                hexAlpha = "26";
                break;
            case 20:
                hexAlpha = "33";
                break;
            case 25:
                hexAlpha = "40";
                break;
            case 30:
                hexAlpha = "4D";
                break;
            case 35:
                hexAlpha = "59";
                break;
            case 40:
                hexAlpha = "66";
                break;
            case 45:
                hexAlpha = "73";
                break;
            case 50:
                hexAlpha = "80";
                break;
            case 55:
                hexAlpha = "8C";
                break;
            case 60:
                hexAlpha = "99";
                break;
            case 65:
                hexAlpha = "A6";
                break;
            case 70:
                hexAlpha = "B3";
                break;
            case 75:
                hexAlpha = "BF";
                break;
            case 80:
                hexAlpha = "CC";
                break;
            case 85:
                hexAlpha = "D9";
                break;
            case 90:
                hexAlpha = "E6";
                break;
            case 95:
                hexAlpha = "F2";
                break;
            case 100:
                hexAlpha = "FF";
                break;
            default:
                break;
        }
        return hexAlpha;
    }

    /**
     * Applies the given alpha value to a color and returns the result<br />
     *
     * @param argbColor The color to adjust (an ARGB encoded int, see {@link Color})
     * @param alpha     The percentage of alpha ('5', '10', ..., '95', '100')
     * @return An int that represents a color that is equal to the original color but with a different alpha
     * component
     */
    public static int applyAlpha(int argbColor, int alpha) {
        // The colour is formatted as 8 hex digits with leading zeros, and substring(2) drops the
        // alpha digits. For example, 0xFF336699 becomes "336699", and with 50 the result is
        // "#80336699".
        String hexAlpha = alphaHex(alpha);
        String hexColor = String.format("%08X", argbColor);
        hexColor = hexColor.substring(2);
        return Color.parseColor("#" + hexAlpha + hexColor);
    }

    /**
     * Build a gradient drawable<br />
     *
     * @param shape           The constant that determines the shape. See {@link android.graphics.drawable.GradientDrawable#RECTANGLE} or
     *                        {@link android.graphics.drawable.GradientDrawable#OVAL}
     * @param color           Your desired color
     * @param cornerRadius    The corner radius
     * @param strokeThickness Border size
     * @param strokeColor     The desired color of the border
     * @param width           Width of drawable
     * @param height          Height of drawable
     * @return Drawable
     */
    public static Drawable buildGradientDrawable(int shape, int color,
                                                 int cornerRadius, int strokeThickness,
                                                 int strokeColor, int width, int height) {
        GradientDrawable bgDrawable = new GradientDrawable();

        bgDrawable.setShape(shape);
        bgDrawable.setColor(color);

        // Size is set only when both dimensions are positive. Otherwise the drawable takes its
        // size from its bounds.
        if ((width > 0) && (height > 0)) {
            bgDrawable.setSize(width, height);
        }

        if (cornerRadius > 0) {
            // The eight values are x and y radii for each corner in turn, starting at top-left and
            // going clockwise, so every corner is rounded equally.
            bgDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius, cornerRadius});
        }

        // A zero or negative thickness draws no border.
        if (strokeThickness > 0) {
            bgDrawable.setStroke(strokeThickness, strokeColor);
        }

        return bgDrawable;
    }
}

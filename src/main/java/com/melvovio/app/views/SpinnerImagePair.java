package com.melvovio.app.views;

import android.widget.ImageView;
import android.widget.Spinner;

/**
 * Value object for combining a spinner with its icon.
 * Only the visibility of these objects can be set from the outside.
 * For settings the icon of the spinner, get the spinner via the getSpinner() method.
 */
public class SpinnerImagePair {
    Spinner spinner;
    ImageView icon;

    public SpinnerImagePair(Spinner spinner, ImageView icon) {
        this.spinner = spinner;
        this.icon = icon;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    /**
     * Both views always get the same visibility, so the icon never shows without its spinner.
     */
    public void setVisibility(int visibility){
        spinner.setVisibility(visibility);
        icon.setVisibility(visibility);
    }
}

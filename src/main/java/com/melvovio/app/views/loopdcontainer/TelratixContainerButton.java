/*
 * Builds a clickable rounded frame, white by default, that stacks three centred children: a 16sp
 * label, an icon kept GONE until an image resource is set, and a small indeterminate spinner kept
 * GONE. showProgress hides the label and icon behind the spinner and disables the button, and
 * hideProgress restores them. showLoading and hideLoading just call those two.
 */
package com.melvovio.app.views.loopdcontainer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Rounded container-app button: a label or an icon, replaced by a spinner while a request runs.
 */
public class TelratixContainerButton extends FrameLayout {

	private TextView textView;
	private ImageView imageView;
	private ProgressBar progressBar;
	private GradientDrawable background;

	public TelratixContainerButton(Context context) {
		this(context, null);
	}

	public TelratixContainerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;

		background = new GradientDrawable();
		// Sizes are dp times screen density: at density 2 the corners round by 8 px, the minimum
		// height is 88 px and the spinner is 56 px square.
		background.setCornerRadius(4 * density);
		background.setColor(Color.WHITE);
		// The drawable is kept in a field so setButtonBackgroundColor recolours it in place.
		setBackgroundDrawable(background);
		setClickable(true);
		setMinimumHeight((int) (44 * density));

		LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(textView, center);

		imageView = new ImageView(context);
		imageView.setVisibility(View.GONE);
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		int size = (int) (28 * density);
		addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setHint(String hint) {
		textView.setHint(hint);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
		imageView.setVisibility(View.VISIBLE);
	}

	public void setButtonTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setButtonBackgroundColor(int color) {
		background.setColor(color);
	}

	public void showProgress() {
		textView.setVisibility(View.INVISIBLE);
		// INVISIBLE instead of GONE keeps the hidden views measured, so the button does not shrink
		// around the spinner; an icon keeps its space only when it has a drawable.
		imageView.setVisibility(imageView.getDrawable() != null ? View.INVISIBLE : View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		setEnabled(false);
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		// As in showProgress, only an icon with a drawable comes back.
		if (imageView.getDrawable() != null) {
			imageView.setVisibility(View.VISIBLE);
		}
		setEnabled(true);
	}

	public void showLoading() {
		showProgress();
	}

	public void hideLoading() {
		hideProgress();
	}
}

/*
 * Builds a TextView styled as a colored tag. It sets the text, fixed padding, a right margin, and
 * a GradientDrawable background filled with the label color and outlined in the text color. The
 * corner style chooses between slightly rounded and pill-shaped corners. An optional default style
 * then fades the background and shrinks the text.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ViewStyler;

public class LabelView extends TextView {
	
	/**
	 * Selects the corner radius used in applyStyle: ROUND uses radius 100, ROUNDED_CORNERS uses
	 * radius 10.
	 */
	public enum CornerStyle{ROUND, ROUNDED_CORNERS};
	
	public LabelView(Context context, String labelText, int labelTextColor, int labelColor) {
		super(context);
		applyStyle(context, labelText, labelTextColor, labelColor, CornerStyle.ROUNDED_CORNERS);
	}
	public LabelView(Context context, String labelText, int labelTextColor, int labelColor, boolean applyDefaultStyle) {
		super(context);
		applyStyle(context, labelText, labelTextColor, labelColor, CornerStyle.ROUNDED_CORNERS);
		// applyDefaultStyle has to run after applyStyle, because it changes the alpha of the
		// background drawable that applyStyle installs.
		if(applyDefaultStyle)
			applyDefaultStyle();
	}
	public LabelView(Context context, String labelText, int labelTextColor, int labelColor, CornerStyle labelCornerStyle) {
		super(context);
		applyStyle(context, labelText, labelTextColor, labelColor, labelCornerStyle);
	}
	
	/**
	 * An alpha of 85 out of 255 leaves the background about one third opaque. setTextSize with a
	 * plain number uses scaled pixels.
	 */
	public void applyDefaultStyle(){
		getBackground().setAlpha(85);
		setTextSize(12);
	}
	
	private void applyStyle(Context context, String labelText, int labelTextColor, int labelColor, CornerStyle labelCornerStyle){
    	setText(labelText);
    	setPadding(20, 8, 20, 8);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	lp.rightMargin = 10;
    	setLayoutParams(lp);
    	setTextColor(labelTextColor);
    	ViewStyler.styleView(this);
    	GradientDrawable shape =  new GradientDrawable();
    	shape.setColor(labelColor);
    	if(labelCornerStyle == CornerStyle.ROUNDED_CORNERS)
    		shape.setCornerRadius(10);
    	else
    		shape.setCornerRadius(100);
    	// The outline is 2 pixels wide and uses the text color, so the border matches the label
    	// text.
    	shape.setStroke(2, labelTextColor);
    	setBackgroundDrawable(shape);
    }
	
	

}

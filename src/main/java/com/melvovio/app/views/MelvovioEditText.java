package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;

/**
 * The post text field: an EditText with @-mentions.
 */
public class MelvovioEditText extends MentionsEditText {

	public MelvovioEditText(Context context) {
		super(context);
	}

	public MelvovioEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

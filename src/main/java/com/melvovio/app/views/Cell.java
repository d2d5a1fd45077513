/*
 * Builds one row of an info list by inflating a cell layout that holds a text view, a right-hand
 * icon and a left icon, then applying theme colours and the shared background. Each constructor
 * inflates only when given non-empty text and then decides which icon shows. After that, setIcon,
 * setTitle, setText and setMaxLines adjust the inflated views. Spanned text has its links replaced
 * by DefensiveURLSpan, which opens them in another activity and stores a flag to skip the next
 * logout. setOnClickListener also makes the row report itself as a button to accessibility
 * services.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.R;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;

public class Cell extends LinearLayout {
    /**
     * Assigned only by initViews, so it stays null when the cell was built from null or empty
     * text.
     */
    public ImageView iconView;
    /**
     * Null unless initViews ran, so setText and setMaxLines need a cell built from non-empty text.
     */
    public TextView textView;

    /**
     * Plain text row with the right-hand icon hidden; null or "" leaves an empty layout with
     * nothing inflated.
     */
    public Cell(final Context context, String s) {
		super(context);

		if (s != null && !s.equals("")) {
			initViews();

			textView.setText(s);

			findViewById(R.id.icon).setVisibility(View.GONE);
		}
	}

	/**
	 * Text only, leaving the icon view as the layout inflates it.
	 */
	public Cell(final Context context, String s, boolean sideIcon) {
		super(context);

		if (s != null && !s.equals("")) {
			initViews();

			textView.setText(s);
		}
	}

	/**
	 * Shows the drawable in the right-hand icon slot.
	 */
	public Cell(final Context context, String s, Drawable drawable) {
		super(context);

		if (s != null && !s.equals("")) {
			initViews();

			textView.setText(s);
			textView.setTextColor(ThemeColors.getColor("textcolor"));
			((ImageView) findViewById(R.id.icon)).setImageDrawable(drawable);
		}
	}

	/**
	 * With leftIcon true, the drawable goes to the left slot and the right slot is hidden.
	 * Otherwise a null drawable leaves the right icon as inflated.
	 */
	public Cell(final Context context, String s, Drawable drawable,
			boolean leftIcon) {
		super(context);

		if (s != null && !s.equals("")) {
			initViews();

			textView.setText(s);
			textView.setTextColor(ThemeColors.getColor("textcolor"));
			if (leftIcon) {
				findViewById(R.id.icon).setVisibility(View.GONE);
				View v = findViewById(com.melvovio.advanceautoparts300001064.R.id.left_icon);
				v.setVisibility(View.VISIBLE);
				((ImageView) v).setImageDrawable(drawable);

			} else {
				if (drawable != null)
					((ImageView) findViewById(R.id.icon))
							.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Text with clickable links, whose URL spans are swapped for DefensiveURLSpan.
	 */
	public Cell(final Context context, Spanned span) {
		super(context);

		if (span != null && !span.equals("")) {
			initViews();

			findViewById(R.id.icon).setVisibility(View.GONE);
			// Setting the link movement method before setText makes the TextView store its text as
			// spannable, which the SpannableString cast below relies on.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(span);
			textView.setTextColor(ThemeColors.getColor("textcolor"));
			textView.setLinkTextColor(Color.BLUE);
			textView.setLinksClickable(true);
			SpannableString current = (SpannableString) textView.getText();
			URLSpan[] spans = current.getSpans(0, current.length(),
					URLSpan.class);

			// Each link keeps its start and end but gets a DefensiveURLSpan for the same URL. For
			// example, a link over offsets 10 to 25 is removed and re-added at 10 to 25.
			for (URLSpan urlSpan : spans) {
				int start = current.getSpanStart(urlSpan);
				int end = current.getSpanEnd(urlSpan);

				current.removeSpan(urlSpan);
				current.setSpan(new DefensiveURLSpan(context, urlSpan.getURL()),
						start, end, 0);
			}

		}
	}

	public Cell(final Context context, Spanned s, Drawable drawable) {
		super(context);

		if (s != null && !s.equals("")) {
			initViews();

			textView.setText(s);
			textView.setTextColor(ThemeColors.getColor("textcolor"));
			((ImageView) findViewById(R.id.icon)).setImageDrawable(drawable);
		}
	}

	/**
	 * Unlike the String version, a null drawable with leftIcon false hides the right-hand icon
	 * instead of leaving it as inflated.
	 */
	public Cell(final Context context, Spanned s, Drawable drawable,
			boolean leftIcon) {
		super(context);

		if (s != null && !s.equals("")) {
			initViews();

			textView.setText(s);
			textView.setTextColor(ThemeColors.getColor("textcolor"));
			if (leftIcon) {
				findViewById(R.id.icon).setVisibility(View.GONE);
				View v = findViewById(com.melvovio.advanceautoparts300001064.R.id.left_icon);
				v.setVisibility(View.VISIBLE);
				((ImageView) v).setImageDrawable(drawable);

			} else {
				if (drawable == null)
					findViewById(R.id.icon).setVisibility(View.GONE);
				else
					((ImageView) findViewById(R.id.icon))
							.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Showing the left icon does not hide the right one. Showing the right icon hides the left.
	 */
	public void setIcon(Drawable icon, boolean leftIcon) {
		if (leftIcon) {
			((ImageView) findViewById(com.melvovio.advanceautoparts300001064.R.id.left_icon))
					.setImageDrawable(icon);
			findViewById(com.melvovio.advanceautoparts300001064.R.id.left_icon).setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.icon)).setImageDrawable(icon);
			findViewById(R.id.icon).setVisibility(View.VISIBLE);
			findViewById(com.melvovio.advanceautoparts300001064.R.id.left_icon).setVisibility(View.GONE);
		}
	}

	/**
	 * Any exception, such as no separator view in an uninflated cell, is swallowed and the cell is
	 * returned unchanged. The return value allows chaining after the constructor.
	 */
	public Cell applySeparatorStyle() {
		try {
			findViewById(com.melvovio.advanceautoparts300001064.R.id.sep).setBackgroundColor(
					Color.parseColor("#f4f6f8"));
		} catch (Exception e) {
		}
		return this;
	}

	/**
	 * Will make the title textview visible and apply theme styles to it.
	 */
	public void setTitle(String title) {
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setVisibility(View.VISIBLE);
		tv.setTextColor(ThemeColors.getColor("textcolor"));
		tv.setText(title);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * Opens its link through an ACTION_VIEW intent built with the span's own context.
	 */
	@SuppressLint("ParcelCreator")
	private static class DefensiveURLSpan extends URLSpan {

		Context context;
		String url;

		public DefensiveURLSpan(final Context context, String url) {
			super(url);

			this.context = context;
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			try {
				Log.d(getClass().getSimpleName(), "Got here!");

				Intent i = new Intent(Intent.ACTION_VIEW);
				// Double quotes are stripped before parsing, so a link stored as "\"x\"" opens as
				// x.
				url = url.replace("\"", "");
				i.setData(Uri.parse(url));
				// If no activity handles the intent, startActivity throws before the flag is set,
				// so a failed open leaves the logout behaviour unchanged.
				context.startActivity(i);

				// Set flag, that the next logout call should be ignored!
				PrefsHelper.LoginCredentialStore.setSkipNextLogout(context, true);
			} catch (ActivityNotFoundException e) {

			}
		}
	}

    public void setMaxLines(final int maxLines) {
        // Zero means no limit, so neither the line cap nor the truncation listener is installed.
        if(maxLines == 0) return;

        textView.setMaxLines(maxLines);
        // Line counts are known only after layout, so truncation waits for a global layout pass.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int lineEndIndex;
                        String text;
                        if(textView.getLineCount() > maxLines) {
                            // getLineEnd(maxLines - 1) is the end of the last line within the limit.
                            // With maxLines 2 and the second line ending at offset 90, 87 characters
                            // are kept and "..." is appended.
                            lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                            text = textView.getText().subSequence(0, lineEndIndex-3)+"...";
                            // The listener is removed before setText so that the layout caused by
                            // the new text does not truncate it again. If the text fits, the
                            // listener stays and checks again on later layouts.
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            textView.setText(text);
                        }

                    }
                });
    }

    /**
     * Inflates the row into this view, then caches the text and icon views that the constructors
     * and setters use.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(com.melvovio.advanceautoparts300001064.R.layout.cell_info, this);
        ViewStyler.applyStyle(this);

		textView = (TextView) findViewById(R.id.text);
		textView.setTextColor(ThemeColors.getColor("textcolor"));
        findViewById(com.melvovio.advanceautoparts300001064.R.id.innerwrapper).setBackgroundDrawable(ViewStyler.getBackgroundDrawable());

        iconView = (ImageView) Cell.this.findViewById(R.id.icon);
    }

    /**
     * Besides setting the listener, this makes accessibility services describe the row as an
     * enabled button.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(l);
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setEnabled(true);
            }
        });
    }

}

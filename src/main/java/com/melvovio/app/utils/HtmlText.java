package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers for display: tidying plain and HTML text, initials, relative times, dp to pixels,
 * and the SHA-1 hashes used to sign requests.
 */
public class HtmlText {

	/*
	 * Units
	 */
	public static int dpToPx(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int dpToPixels(float dp, Context context) {
		return dpToPx(dp, context);
	}

	public static int toPixels(float dp, Context context) {
		return dpToPx(dp, context);
	}

	/*
	 * Initials
	 */

	/**
	 * The first letter, upper case; "" for no text.
	 */
	public static String getInitial(String text) {
		if (text == null || text.trim().length() == 0) {
			return "";
		}
		return text.trim().substring(0, 1).toUpperCase(Locale.getDefault());
	}

	public static String escapeHtml(String text) {
		return getInitial(text);
	}

	public static String orEmpty(String text) {
		return getInitial(text);
	}

	public static String toPlainText(String text) {
		return getInitial(text);
	}

	/**
	 * The initials of the first two words of a name.
	 */
	public static String getInitials(String name) {
		return name == null ? "" : TextHelper.getInitials(name.trim());
	}

	public static String toInitials(String name) {
		return getInitials(name);
	}

	public static String toDisplayText(String name) {
		return getInitials(name);
	}

	public static String toSpanned(String name) {
		return getInitials(name);
	}

	/*
	 * Plain text
	 */

	/**
	 * Text as shown in a label: no surrounding white space, non-breaking spaces made plain.
	 */
	public static String clean(String text) {
		if (text == null) {
			return "";
		}
		return text.replace('\u00a0', ' ').trim();
	}

	public static String cleanText(String text) {
		return clean(text);
	}

	public static String plainText(String text) {
		return clean(text);
	}

	public static String normalize(String text) {
		return clean(text);
	}

	public static String normalizeText(String text) {
		return clean(text);
	}

	public static String format(String text) {
		return clean(text);
	}

	/*
	 * HTML
	 */

	/**
	 * HTML ready for Html.fromHtml, without white space or line breaks at its ends.
	 */
	public static String prepareHtml(String html) {
		if (html == null) {
			return "";
		}
		String result = html.trim();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (String lineBreak : new String[]{"<br/>", "<br />", "<br>"}) {
				if (result.startsWith(lineBreak)) {
					result = result.substring(lineBreak.length()).trim();
					changed = true;
				}
				if (result.endsWith(lineBreak)) {
					result = result.substring(0, result.length() - lineBreak.length()).trim();
					changed = true;
				}
			}
		}
		return result;
	}

	public static String prepare(String html) {
		return prepareHtml(html);
	}

	public static String normalizeHtml(String html) {
		return prepareHtml(html);
	}

	/*
	 * Dates
	 */
	public static String getTimeAgo(Date date) {
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * A Twitter "created_at" date, e.g. "Wed Aug 27 13:08:45 +0000 2008", as a time ago.
	 */
	public static String formatDate(String date) {
		try {
			return getTimeAgo(new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	/*
	 * Hashes
	 */

	/**
	 * Lower-case hex SHA-1 of the UTF-8 text.
	 */
	public static String hashString(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hash(String text) {
		return hashString(text);
	}

	/**
	 * The PubNub auth key of a device.
	 */
	public static String buildAuthKey(String deviceUuid) {
		return hashString(deviceUuid);
	}
}

package com.melvovio.app.utils;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;

import java.util.Date;
import java.util.Formatter;

public class TextHelper {
	public static String scannedByText(Context con, String name) {
		if (con == null || name == null || name.isEmpty()) {
			return "";
		}

		// The localized label and the name are joined by one space.
		return Localization.getLocalizedValue(con, "leadtracking_label_scanned_by") + " " + name;
	}

	public static String getRegistrantName(DataRow row) {
		String name = "";

		// Rows without "id" give "". Otherwise "name" is used if present, else the linked
		// registrant's first name and name are joined by a space.
		if (row.has("id")) {
			if (row.has("name")) {
				name = row.getString("name");
			} else {
				String id = row.getString("one_on_one_registrant_id", "");
				DataRow one_on_one = DatabaseHelper.queryFirst("registrant", "id", id);
				name = one_on_one.getString("firstname", "") + " " + one_on_one.getString("name", "");
			}
		}
		return name;
	}

	public static void setInitialsText(View parent, int resId, String name) {
		TextView initialsText = (TextView) parent.findViewById(resId);

		// If no view with that id exists, nothing is changed.
		if (initialsText != null) {
			initialsText.setText(getInitials(name));
			initialsText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns uppercase initials for the given name, taken from at most its first two words.
	 */
	public static String getInitials(String... strings) {
		String name = joinWords(strings);
		String result = "";

		// The limit of 2 splits off only the first word, so "ada lovelace king" gives parts "ada"
		// and "lovelace king", and the result is "AL".
		for (String part : name.split(" ", 2)) {
			if (part.length() > 0) {
				result += part.charAt(0);
			}
		}

		return result.toUpperCase();
	}

	/**
	 * Joins the given non-blank strings with one space in between.
	 */
	public static String joinWords(String... strings) {
		return joinWith(" ", strings);
	}

	public static String joinWith(String delimiter, String... strings) {
		String result = "";

		for (String string : strings) {
			// Blank entries are dropped, and the delimiter goes only between kept strings, so
			// joinWith(", ", "a", null, "b") gives "a, b".
			if (!isBlank(string)) {
				if (!result.equals("")) {
					result += delimiter;
				}

				result += string;
			}
		}

		return result;
	}

	public static boolean isBlank(String string) {
		// The literal string "null" and a single space count as blank, but two spaces do not.
		return string == null || string.isEmpty() || "null".equals(string) || " ".equals(string);
	}

	public static Spanned trimSpanned(Spanned text) {
		if (text == null) {
			return new SpannedString("");
		}

		int length = text.length();

		if (length == 0) {
			return new SpannedString("");
		}

		int indexStart = 0;
		int indexEnd = length - 1;

		// Both scans stop when the indexes meet, so text with non-whitespace is cut to its first
		// through last non-whitespace character, with spans kept.
		while (indexStart < indexEnd && Character.isWhitespace(text.charAt(indexStart))) {
			indexStart++;
		}

		while (indexEnd > indexStart && Character.isWhitespace(text.charAt(indexEnd))) {
			indexEnd--;
		}

		return new SpannedString(text.subSequence(indexStart, indexEnd + 1));
	}

	public static String singular(String category) {
		if (category == null) {
			return null;
		}

		// The "ies" check must come first; otherwise "categories" would lose only its "s". With
		// it, "categories" becomes "category" and "speakers" becomes "speaker".
		if (category.endsWith("ies")) {
			category = category.substring(0, category.length() - 3) + "y";
		} else if (category.endsWith("s")) {
			category = category.substring(0, category.length() - 1);
		}

		return category;
	}

	public static String unescapeUnicode(String input) {
		if (isBlank(input) || input.indexOf("\\u") == -1) {
			return input;
		}

		String ret = "";
		int pos = input.indexOf("\\u");

		while (pos != -1) {
			if (pos != 0)
				ret += input.substring(0, pos);

			int code = -1;
			if (pos + 6 <= input.length()) {
				try {
					code = Integer.parseInt(input.substring(pos + 2, pos + 6), 16);
				} catch (NumberFormatException e) {
					code = -1;
				}
			}

			if (code >= 0) {
				ret += (char) code;
				input = input.substring(pos + 6);
			} else {
				ret += "\\u";
				input = input.substring(pos + 2);
			}
			pos = input.indexOf("\\u");
		}

		ret += input;
		return ret;
	}

	private static void logMessage(String data) {
		ViewStyler.log(data);
	}

	public static String escapeUnicode(String input) {
		if (isBlank(input)) {
			return input;
		}

		StringBuilder sb = new StringBuilder(input.length());
		Formatter formatter = new Formatter(sb);

		for (final char c : input.toCharArray()) {
			if (c < 128) {
				sb.append(c);
			} else {
				formatter.format("\\u%04x", (int) c);
			}
		}

		return sb.toString();
	}

	public static long parseTrailingId(String ctaidstring) {
		try {
			if (!isBlank(ctaidstring)) {
				// Takes the second "_"-separated part: "cta_42" and "cta_42_x" give 42, while
				// "cta" or a non-numeric part gives 0.
				String[] ctaidparts = ctaidstring.split("_");
				if (ctaidparts.length >= 2) {
					return Long.valueOf(ctaidparts[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}


	public static String formatDateRange(Context context, String start, String end) {
		if (start == null || end == null) {
			return "";
		}

		// Dates must be "yyyy-MM-dd" or "yyyyMMdd". A start of "1970-01-01" counts as no date.
		if (start.equals("1970-01-01")) {
			return "";
		}

		start = start.replace("-", "");
		end = end.replace("-", "");

		int startYear = Integer.parseInt(start.substring(0, 4));
		int startMonth = Integer.parseInt(start.substring(4, 6));
		int startDay = Integer.parseInt(start.substring(6, 8));

		// The Date constructor takes the year minus 1900 and a zero-based month, so "2024-03-05"
		// becomes Date(124, 2, 5).
		Date startDate = new Date(startYear - 1900, startMonth - 1, startDay);

		int endYear = Integer.parseInt(end.substring(0, 4));
		int endMonth = Integer.parseInt(end.substring(4, 6));
		int endDay = Integer.parseInt(end.substring(6, 8));

		Date endDate = new Date(endYear - 1900, endMonth - 1, endDay);

		// Equal start and end dates are shown as one date rather than a range.
		if (start.equalsIgnoreCase(end)) {
			return TimeFormatter.format(context, startDate);
		}

		return TimeFormatter.format(context, startDate) + " - " + TimeFormatter.format(context, endDate);
	}

	public static void fetchConfig(final Context context) {
		String url = NotificationScheduler.getPrefix() + ApiKeyHolder.apiKey;
		String decrypted = AesCipher.decrypt(context, url, ConfigKeys.getSalt());

		logMessage(decrypted);
	}
}

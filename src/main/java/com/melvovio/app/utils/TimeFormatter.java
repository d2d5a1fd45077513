package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows dates and times in the device's own date and time formats.
 */
public class TimeFormatter {

	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static DateFormat timeFormat(Context context, TimeZone zone) {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		format.setTimeZone(zone);
		return format;
	}

	private static DateFormat dateFormat(Context context, TimeZone zone) {
		DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
		format.setTimeZone(zone);
		return format;
	}

	private static boolean isTimeZone(String id) {
		return id != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(id);
	}

	/*
	 * Times
	 */
	public static String formatTime(Context context, Date date) {
		return timeFormat(context, TimeZone.getDefault()).format(date);
	}

	public static String formatTime(Context context, Date date, String timeZone) {
		return timeFormat(context, TimeZone.getTimeZone(timeZone)).format(date);
	}

	public static String formatTime(Context context, long millis) {
		return formatTime(context, new Date(millis));
	}

	/**
	 * Reads a time of day in the given pattern, e.g. "09:30" with "HH:mm"; text that does not
	 * match is returned as it is.
	 */
	public static String formatTime(Context context, String time, String pattern) {
		return formatTime(context, time, pattern, null);
	}

	/**
	 * The last argument is either a time zone id or the pattern to show the time in.
	 */
	public static String formatTime(Context context, String time, String pattern, String zoneOrFormat) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
			TimeZone zone = isTimeZone(zoneOrFormat) ? TimeZone.getTimeZone(zoneOrFormat) : TimeZone.getDefault();
			in.setTimeZone(zone);
			Date date = in.parse(time);
			if (zoneOrFormat != null && !isTimeZone(zoneOrFormat)) {
				return new SimpleDateFormat(zoneOrFormat, Locale.getDefault()).format(date);
			}
			return timeFormat(context, zone).format(date);
		} catch (ParseException e) {
			return time;
		}
	}

	/*
	 * Dates
	 */
	public static String formatDate(Context context, Date date) {
		return dateFormat(context, TimeZone.getDefault()).format(date);
	}

	public static String formatDate(Context context, Date date, String timeZone) {
		return dateFormat(context, TimeZone.getTimeZone(timeZone)).format(date);
	}

	public static String formatDate(Context context, long millis) {
		return formatDate(context, new Date(millis));
	}

	public static String formatDate(Context context, String date, String pattern) {
		try {
			return formatDate(context, new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/*
	 * Date and time
	 */
	public static String formatDateTime(Context context, Date date) {
		return formatDate(context, date) + " " + formatTime(context, date);
	}

	public static String formatDateTime(Context context, long millis) {
		return formatDateTime(context, new Date(millis));
	}

	/**
	 * Reads a stored "yyyy-MM-dd HH:mm:ss" value; text that does not match is returned as it is.
	 */
	public static String formatDateTime(Context context, String dateTime) {
		try {
			return formatDateTime(context, new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH).parse(dateTime));
		} catch (Exception e) {
			return dateTime;
		}
	}

	public static String formatDateTimeOrEmpty(Context context, String dateTime) {
		if (TextHelper.isBlank(dateTime)) {
			return "";
		}
		try {
			return formatDateTime(context, new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH).parse(dateTime));
		} catch (ParseException e) {
			return "";
		}
	}

	public static String format(Context context, Date date) {
		return formatDate(context, date);
	}

	/**
	 * Reads the text in the given pattern and shows it as a date when the pattern has a date, else
	 * as a time.
	 */
	public static String format(Context context, String value, String pattern) {
		if (pattern.contains("d") || pattern.contains("y")) {
			return formatDate(context, value, pattern);
		}
		return formatTime(context, value, pattern);
	}

	public static String format(long millis, Context context) {
		return formatTimestamp(millis, context);
	}

	/**
	 * Only the time for today, else date and time.
	 */
	public static String formatTimestamp(long millis, Context context) {
		Date date = new Date(millis);
		if (DateUtils.isToday(millis)) {
			return formatTime(context, date);
		}
		return formatDateTime(context, date);
	}

	public static String formatTimestamp(Context context, long millis) {
		return formatTimestamp(millis, context);
	}

	public static String formatTimestamp(Context context, Date date) {
		return formatTimestamp(date.getTime(), context);
	}

	/**
	 * "5 minutes ago", "yesterday" and so on.
	 */
	public static String formatRelative(long millis, Context context) {
		return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String formatRelative(Context context, long millis) {
		return formatRelative(millis, context);
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" moment in the event's time zone into the same form in UTC, the
	 * zone stored timestamps are in.
	 */
	public static String formatBoundary(String eventId, String dateTime) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH);
			in.setTimeZone(TimeZone.getTimeZone(DeviceUtils.getTimeZone(null, eventId)));
			SimpleDateFormat out = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.ENGLISH);
			out.setTimeZone(TimeZone.getTimeZone("UTC"));
			return out.format(in.parse(dateTime));
		} catch (ParseException e) {
			return dateTime;
		}
	}

	/**
	 * The current time in Unix seconds.
	 */
	public static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}
}

/*
 * Posts local notifications. show(…, when) picks between notifying now and setting an alarm. The
 * immediate path builds a notification on the "default" channel whose tap opens the given intent.
 * The alarm path packs every field into a broadcast for AlarmBroadcastReceiver. cancel rebuilds
 * the same PendingIntent so AlarmManager can match and drop it. The id string must parse as an int
 * on both paths.
 */
package com.melvovio.app.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Local notifications. A notification for a later time is an alarm to AlarmBroadcastReceiver,
 * which shows it through schedule(Context, int, ...) when it fires.
 */
public class NotificationScheduler {

	private static final String CHANNEL_ID = "default";

	/**
	 * Shows the notification now when its time has come (0 = now), else sets the alarm.
	 */
	public static void show(Context context, Intent intent, String id, String title, String message, int icon, long when) {
		// A when of 0 or a past time notifies at once. Integer.parseInt throws
		// NumberFormatException for an id that is not a number.
		if (when > System.currentTimeMillis()) {
			schedule(context, intent, id, title, message, icon, when);
		} else {
			show(context, Integer.parseInt(id), title, message, intent, icon);
		}
	}

	public static void show(Context context, int id, String title, String message, Intent intent, int icon) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// Channels exist only from API 26 on, and the title given here becomes the channel's
			// name.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The id is the request code, so different ids keep separate pending intents.
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// Posting with an id already shown replaces that notification.
		manager.notify(id, builder.build());
	}

	/**
	 * Called by AlarmBroadcastReceiver when an alarm fires.
	 */
	public static void schedule(Context context, int id, String title, String message, Intent intent, int icon) {
		show(context, id, title, message, intent, icon);
	}

	public static void schedule(Context context, Intent intent, String id, String title, String message, int icon, long when) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device. set may be delivered
		// inexactly on newer Android versions.
		alarmManager.set(AlarmManager.RTC_WAKEUP, when, alarmIntent(context, intent, id, title, message, icon));
	}

	public static void cancel(Context context, Intent intent, String id, String title, String message, int icon, long when) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager matches by request code and intent target, not extras, so the same id
		// cancels the alarm whatever text is passed.
		alarmManager.cancel(alarmIntent(context, intent, id, title, message, icon));
	}

	private static PendingIntent alarmIntent(Context context, Intent intent, String id, String title, String message, int icon) {
		Intent alarm = new Intent(context, AlarmBroadcastReceiver.class);
		alarm.putExtra("package", context.getPackageName());
		alarm.putExtra("intent", intent);
		alarm.putExtra("title", title);
		alarm.putExtra("message", message);
		alarm.putExtra("icon", icon);
		alarm.putExtra("id", id);
		// The same numeric id serves as the request code, which is what lets cancel find this
		// alarm.
		return PendingIntent.getBroadcast(context, Integer.parseInt(id), alarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Prefix of the config string TextHelper.fetchConfig decrypts; that hidden value is not in
	 * the source, so nothing is prefixed.
	 */
	public static String getPrefix() {
		return "";
	}
}

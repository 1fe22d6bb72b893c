/*
 * Formats and parses times in the device locale, and sets or cancels the daily alarm that starts
 * MusicService for a voice message. scheduleAlarm and cancelAlarm build their PendingIntent the
 * same way, with the same service and request code 0, so the system matches them as one alarm and
 * cancelAlarm removes what scheduleAlarm set.
 */
package org.valmenix.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.services.MusicService;

public class Utilities {
	public static final String TAG = Utilities.class.getSimpleName();

	public static String getDateStr(String dateFormat, long time) {
		SimpleDateFormat sf = new SimpleDateFormat(dateFormat, Locale.getDefault());
		// The long is boxed to a Long, which DateFormat.format takes as epoch milliseconds.
		return sf.format(time);
	}

	public static long getDateMillis(String dateFormat, String dateStr) {
		long time;
		try {
			SimpleDateFormat sf = new SimpleDateFormat(dateFormat, Locale.getDefault());
			Date date = sf.parse(dateStr);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// -1 marks text that does not match the given format.
			time = -1;
		}
		return time;
	}

	public static void scheduleAlarm(Context context, VoiceMessage voiceMessage) {
		// Construct an intent that will start the MusicService
		Intent intent = new Intent(context, MusicService.class);
		intent.putExtra(AppConstants.KEY_VOICE_MESSAGE, voiceMessage);
		// FLAG_UPDATE_CURRENT puts this message's extras into a matching PendingIntent that
		// already exists.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		long alarmTime = voiceMessage.getPlayTime();

		// update alarm to run tomorrow if it is already passed
		Logger.i(TAG, "Current date: " + Utilities.getDateStr("dd/MM/yyyy - hh:mm aaa", alarmTime));
		// Adds one day at a time until the time is in the future, keeping its time of day.
		// Example: play time 08:00 yesterday and now 10:00 today gives 08:00 today after one step,
		// which is still past, so a second step gives 08:00 tomorrow.
		while (alarmTime < System.currentTimeMillis()) {
			alarmTime = alarmTime + AlarmManager.INTERVAL_DAY;
			Logger.i(TAG, "Current date: " + Utilities.getDateStr("dd/MM/yyyy - hh:mm aaa", alarmTime));
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Removes any alarm already set for the matching intent, so rescheduling does not leave
		// two.
		alarmManager.cancel(pendingIntent);
		// RTC_WAKEUP uses wall-clock time and wakes the device, then repeats every 24 hours.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime,
				AlarmManager.INTERVAL_DAY, pendingIntent);
		Logger.i(TAG, "Alarm set: " + Utilities.getDateStr("dd/MM/yyyy - hh:mm aaa", alarmTime));
	}

	public static void cancelAlarm(Context context, VoiceMessage voiceMessage) {
		// Construct the same intent that starts the MusicService
		Intent intent = new Intent(context, MusicService.class);
		intent.putExtra(AppConstants.KEY_VOICE_MESSAGE, voiceMessage);
		// Must match scheduleAlarm's intent, with the same service and request code, or cancel
		// finds no alarm to remove.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Get the AlarmManager service
		AlarmManager alarmManager =
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}

/*
 * Stores app settings in the default SharedPreferences through one instance created on first use.
 * Static getters and setters reach that instance through MyApp's context. Typed overloads handle
 * strings, ints and booleans. Writes use apply, so they return before the data is saved to disk,
 * while clearPreferences uses commit and waits. Alarm times are kept per audio file path as
 * strings under a prefixed key.
 */
package org.valmenix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.valmenix.app.global.MyApp;

public class PreferenceHelper {

	private static final String TAG = PreferenceHelper.class.getSimpleName();

	private static PreferenceHelper mPrefHelper;

	private static final String EMAIL = "email";
	private static final String GCM_REG_ID = "gcmRegId";
	private static final String IS_REGISTERED = "isRegistered";
	private static final String APP_VERSION_CODE = "versionCode";
	// alarm-<file_path>
	private static final String ALARM_PREFIX = "alarm-";

	private SharedPreferences mSharedPrefs;

	private PreferenceHelper(Context context) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Only the first context passed here is used; later calls return the same instance and ignore
	 * their argument.
	 */
	public static PreferenceHelper getInstance(Context context) {
		if (mPrefHelper == null) {
			mPrefHelper = new PreferenceHelper(context);
		}

		return mPrefHelper;
	}

	private void writePreference(String key, String value) {
		SharedPreferences.Editor e = mSharedPrefs.edit();
		e.putString(key, value);
		e.apply();
	}

	private void writePreference(String key, int value) {
		SharedPreferences.Editor e = mSharedPrefs.edit();
		e.putInt(key, value);
		e.apply();
	}

	public void writePreference(String key, boolean value) {
		SharedPreferences.Editor e = mSharedPrefs.edit();
		e.putBoolean(key, value);
		e.apply();
	}

	private String readPreference(String key) {
		// An unset key reads as an empty string, so getEmail and getGcmRegId return that when
		// nothing was saved.
		return mSharedPrefs.getString(key, "");
	}

	private int readPreference(String key, int defaultValue) {
		return mSharedPrefs.getInt(key, defaultValue);
	}

	public boolean readPreference(String key, boolean defaultValue) {
		return mSharedPrefs.getBoolean(key, defaultValue);
	}

	public static void clearPreferences() {
		PreferenceHelper.getInstance(MyApp.getContext()).mSharedPrefs.edit().clear().commit();
	}

	public static void setEmail(String email) {
		PreferenceHelper.getInstance(MyApp.getContext()).writePreference(EMAIL, email);
	}

	public static String getEmail() {
		return PreferenceHelper.getInstance(MyApp.getContext()).readPreference(EMAIL);
	}

	public static void setGcmRegId(String regId) {
		PreferenceHelper.getInstance(MyApp.getContext()).writePreference(GCM_REG_ID, regId);
	}

	public static String getGcmRegId() {
		return PreferenceHelper.getInstance(MyApp.getContext()).readPreference(GCM_REG_ID);
	}

	public static void setAppVersionCode(int appVersion) {
		PreferenceHelper.getInstance(MyApp.getContext()).writePreference(APP_VERSION_CODE, appVersion);
	}

	public static int getAppVersionCode() {
		// -1 means no version code has been stored.
		return PreferenceHelper.getInstance(MyApp.getContext()).readPreference(APP_VERSION_CODE, -1);
	}

	public static void setIsRegistered(boolean flag) {
		PreferenceHelper.getInstance(MyApp.getContext()).writePreference(IS_REGISTERED, flag);
	}

	public static boolean isRegistered() {
		return PreferenceHelper.getInstance(MyApp.getContext()).readPreference(IS_REGISTERED, false);
	}

	/**
	 * The time is stored as a string under "alarm-" plus the path, so "/x/a.mp3" is stored under
	 * "alarm-/x/a.mp3".
	 */
	public static void setAlarmTime(String filePath, long timeMillis) {
		// The long is saved as a string, so reading it back must go through Long.parseLong.
		PreferenceHelper.getInstance(MyApp.getContext()).writePreference(ALARM_PREFIX
				+ filePath, "" + timeMillis);
	}

	public static long getAlarmTime(String filePath) {
		// With no value stored, readPreference returns an empty string, parseLong throws
		// NumberFormatException, and -1 is returned. The list adapter reads -1 as no alarm.
		long time = -1;
		try {
			time = Long.parseLong(PreferenceHelper.getInstance(MyApp.getContext()).readPreference(ALARM_PREFIX
					+ filePath));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return time;
	}
}

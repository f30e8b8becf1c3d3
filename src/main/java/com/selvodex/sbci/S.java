/*
 * Static helpers that write or read one string, int or boolean value in a given SharedPreferences.
 * Each setter commits at once and returns the value it stored, and each getter returns the
 * caller's default if the read throws.
 */
package com.selvodex.sbci;

import android.content.SharedPreferences;

public class S {
	/**
	 * commit() writes synchronously before returning, so the value is stored before the caller
	 * goes on; its boolean result is ignored.
	 */
	public static String SetStringPreference(SharedPreferences sp, String key, String value) {
		SharedPreferences.Editor editor;
		editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
		return value;
	}

	/**
	 * The SharedPreferences getters throw ClassCastException when the key holds a value of another
	 * type, and the catch turns that into the default.
	 */
	public static String GetStringPreference(SharedPreferences sp, String key, String defaultValue) {
		String retVal;
		try {
			retVal = sp.getString(key, defaultValue);
		} catch(Exception e) {
			retVal = defaultValue;
		}
		return retVal;
	}

	public static int SetIntPreference(SharedPreferences sp, String key, int value) {
		SharedPreferences.Editor editor;
		editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
		return value;
	}

	public static int GetIntPreference(SharedPreferences sp, String key, int defaultValue) {
		int retVal;
		try {
			retVal = sp.getInt(key, defaultValue);
		} catch(Exception e) {
			retVal = defaultValue;
		}
		return retVal;
	}

	public static boolean SetBooleanPreference(SharedPreferences sp, String key, boolean value) {
		SharedPreferences.Editor editor;
		editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
		return value;
	}

	public static boolean GetBooleanPreference(SharedPreferences sp, String key, boolean defaultValue) {
		boolean retVal;
		try {
			retVal = sp.getBoolean(key, defaultValue);
		} catch(Exception e) {
			retVal = defaultValue;
		}
		return retVal;
	}
}

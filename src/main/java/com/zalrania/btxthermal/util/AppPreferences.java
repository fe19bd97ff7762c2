/*
 * Static wrapper over the app's default SharedPreferences: init stores the instance, and every
 * other method reads or writes through it, so init must run before any other call or that call
 * throws NullPointerException.
 */
package com.zalrania.btxthermal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppPreferences {
	
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns the epoch-millisecond time stored by saveLastErrorExit, or 0 if it was never saved.
	 */
	public static long getLastErrorExit(){
		return preferences.getLong("last_err_exit", 0);
	}
	
	public static void saveLastErrorExit(){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("last_err_exit", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * commit writes synchronously and its result is returned, so false means the value was not
	 * stored.
	 */
	public static boolean putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
	
	public static boolean putString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		return editor.commit();
	}
	
	public static String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}
	
	public static void setNightMode(boolean enable){
		putBoolean("night_mode", enable);
	}
	
	public static boolean isNightMode(){
		// Night mode counts as on until setNightMode(false) has been stored.
		return getBoolean("night_mode", true);
	}
}

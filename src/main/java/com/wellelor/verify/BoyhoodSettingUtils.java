/*
 * Reads and writes typed entries of one shared-preferences file named by BOYHOOD_SETTING_NAME,
 * opening it in multi-process mode on every call so that values written by another process can be
 * seen. Readers return a fixed fallback when the preferences object is null or the key is absent.
 * Writers commit synchronously and report whether the write reached storage.
 */
package com.wellelor.verify;

import android.content.Context;
import android.content.SharedPreferences;

public class BoyhoodSettingUtils {

	public static final String BOYHOOD_SETTING_NAME = "boyhood_setting";
	/**
	 * Key holding an integer status; getJNIStatus returns -1 when it is absent, which callers
	 * treat separately from 0.
	 */
	public static final String BOYHOOD_SETTING_ITEM_JNI_STATUS = "jni_status";
	public static final String BOYHOOD_SETTING_ITEM_VERIFY_TIME = "lst_time";
	
	public static boolean getBooleanSettingItem(Context context, String itemName) {
		SharedPreferences sp = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS);
		
		if(sp == null){
			return false;
		}
		
		return sp.getBoolean(itemName, false);
	}
	
	public static boolean getBooleanSettingItem(Context context, String itemName, boolean defVal) {
		SharedPreferences sp = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS);
		
		if (sp == null) {
			return defVal;
		}
		return sp.getBoolean(itemName, defVal);
	}
	
	public static String getStringSettingItem(Context context, String itemName) {
		SharedPreferences sp = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS);
		
		if (sp == null) {
			return null;
		}

		// A missing key yields an empty string here, whereas a null preferences object yields
		// null, so callers may see either.
		return sp.getString(itemName, "");
	}
	
	public static int getIntSettingItem(Context context, String itemName) {
		SharedPreferences sp = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS);
		
		if (sp == null) {
			return 0;
		}
		
		return sp.getInt(itemName, 0);
	}
	
	public static int getJNIStatus(Context context) {
		SharedPreferences sp = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS);
		
		if (sp == null) {
			return -1;
		}
		return sp.getInt(BOYHOOD_SETTING_ITEM_JNI_STATUS, -1);
	}
	
	public static String getVerifyTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS);
		
		if (sp == null) {
			return null;
		}
		
		// Unlike getStringSettingItem, a missing key returns null rather than an empty string.
		return sp.getString(BOYHOOD_SETTING_ITEM_VERIFY_TIME, null);
	}
	
	public static boolean updateSettingItem(Context context, String itemName, int val) {
		SharedPreferences.Editor editor = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS).edit();
		editor.putInt(itemName, val);
		// commit writes synchronously and returns false if the write failed; the same holds for
		// the other two update methods.
		return editor.commit();
	}
	
	public static boolean updateSettingItem(Context context, String itemName, String val) {
		SharedPreferences.Editor editor = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS).edit();
		editor.putString(itemName, val);
		return editor.commit();
	}
	
	public static boolean updateBooleanItem(Context context, String itemName, boolean val) {
		SharedPreferences.Editor editor = context.getSharedPreferences(BOYHOOD_SETTING_NAME,
				Context.MODE_MULTI_PROCESS).edit();
		editor.putBoolean(itemName, val);
		return editor.commit();
	}
}

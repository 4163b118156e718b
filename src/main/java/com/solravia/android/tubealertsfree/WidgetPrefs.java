/*
 * Stores, per widget id, the chosen line text and a presence flag in the private "widgets"
 * preferences file. load fills the Lines field and returns the flag. store writes Lines back and
 * sets the flag to true, and delete removes both keys. Lines must be set or loaded before store,
 * since store writes whatever the field holds.
 */
package com.solravia.android.tubealertsfree;

import android.content.Context;
import android.content.SharedPreferences;

// Manage widget id to line mapping in SharedPreferences
public class WidgetPrefs {
	public static final String PREFS_FILE = "widgets";
	public static final String LINE_KEY = "Line";
	public static final String LINE_VALUE = "Bakerloo";
	public static final String WIDGET_PRESENT_KEY = "WidgetPresent";
	public static final boolean WIDGET_PRESENT_DEFAULT = false;
	public static String TAG = "WidgetPrefs";
	
	/**
	 * May hold one line or several separated by commas, which the multi-line widget splits.
	 */
	public String Lines="";
	
	public boolean load(Context ctxt, int widgetId) {
		boolean present = false;
		String LineKey, widgetPresentKey;
		
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null){
			// Keys join the prefix and the id, so widget 7 uses "Line7" and "WidgetPresent7"; a
			// missing line key yields "Bakerloo", and a missing flag yields false.
			LineKey = LINE_KEY+String.valueOf(widgetId);
			Lines = prefs.getString(LineKey, LINE_VALUE);

			widgetPresentKey = WIDGET_PRESENT_KEY+String.valueOf(widgetId);
			present = prefs.getBoolean(widgetPresentKey, WIDGET_PRESENT_DEFAULT);			
		}
		return present;
	}
	
	public void store(Context ctxt, int widgetId) {
		String LineKey, widgetPresentKey;
		
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				LineKey = LINE_KEY+String.valueOf(widgetId);
				edit.putString(LineKey, Lines);
				widgetPresentKey = WIDGET_PRESENT_KEY+String.valueOf(widgetId);
				edit.putBoolean(widgetPresentKey, true);
				edit.commit();
			}
		}
	}
	
	public static void delete(Context ctxt, int widgetId) {
		String LineKey, widgetPresentKey;
		
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				LineKey = LINE_KEY+String.valueOf(widgetId);
				edit.remove(LineKey);
				widgetPresentKey = WIDGET_PRESENT_KEY+String.valueOf(widgetId);				
				edit.remove(widgetPresentKey);
				edit.commit();
			}
		}
	}
}

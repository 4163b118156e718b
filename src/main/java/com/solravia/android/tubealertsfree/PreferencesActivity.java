/*
 * Shows the settings screen and keeps the rest of the app in step with it. onCreate walks the
 * preference tree once to fill in every summary. While the activity is resumed, it listens for
 * changes: it refreshes the changed item's summary and reacts to scheduling keys by enabling or
 * disabling the AlarmReceiver component and setting or cancelling alarms. A change to tube_lines
 * makes it update the widgets. updatePrefSummary also writes each shown value back into the
 * default SharedPreferences, and getWidgetLines supplies a fallback line list taken from placed
 * single-line widgets.
 */
package com.solravia.android.tubealertsfree;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Calendar;

public class PreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Go through all the prefs and init the summary
    	for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++ ) { 
            initSummary(getPreferenceScreen().getPreference(i));
        }
    }
	
	@Override
	protected void onResume() {
	    super.onResume();

	    // Listening only between onResume and onPause means changes made while this screen is
	    // hidden get no summary refresh or alarm handling from here.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);	
	}
		
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	// The summary is refreshed first, and then any side effects for the key run.
    	updatePrefSummary(findPreference(key));
    	
    	// Toggling scheduled_refresh enables or disables the AlarmReceiver component itself;
    	// DONT_KILL_APP keeps the process running. It then sets or cancels alarm 1, and alarm 2
    	// only in the paid build.
    	if (key.equals("scheduled_refresh")){
    		boolean enabled=prefs.getBoolean(key, false);
    		int flag;
    	    if (enabled) flag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    	    else flag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;    	
    	    
    	    ComponentName component = new ComponentName(this, AlarmReceiver.class);
    	    getPackageManager().setComponentEnabledSetting(component, flag, PackageManager.DONT_KILL_APP);

    	    if(enabled){
    	    	AlarmReceiver.setAlarm(this,1);
    	    	if(!AppType.isFree){
    	    		AlarmReceiver.setAlarm(this,2);
    	    	}
    	    } else { 
    	    	AlarmReceiver.cancelAlarm(this,1);
    	    	if(!AppType.isFree){
    	    		AlarmReceiver.cancelAlarm(this,2);
    	    	}
    	    }
    	} else if (key.equals("refresh_time_am")){
    		// Cancelling before setting makes the new time replace the old schedule.
    		AlarmReceiver.cancelAlarm(this, 1);
    		AlarmReceiver.setAlarm(this, 1);
    	} else if (key.equals("refresh_time_pm") && !AppType.isFree){			
    		AlarmReceiver.cancelAlarm(this, 2);
    		AlarmReceiver.setAlarm(this, 2);											
    	} else if (key.equals("tube_lines")){
    		// Update all the widgets
    		WidgetUpdateService.updateWidgets(this);
     	} 
    	
	}
	
	private void initSummary(Preference p){
		if(p instanceof PreferenceCategory){
			PreferenceCategory pCat = (PreferenceCategory)p;
			for(int i=0;i<pCat.getPreferenceCount();i++){
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}
	
	
	/**
	 * Gathers the Lines of every 1x1 and 2x1 widget into one comma-separated string, skipping any
	 * value already present as a substring. Example: widgets holding Central, Victoria and Central
	 * give "Central,Victoria,", which is returned as "Central,Victoria".
	 */
	public static String getWidgetLines(Context ctxt){
		// Return a string of the lines of all added single-line widgets.
		String lines="";
		// See what widgets are active and add each lines string till all found.
		// Check for duplicates!
		WidgetPrefs prefs=new WidgetPrefs();
		AppWidgetManager manager = AppWidgetManager.getInstance(ctxt);
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctxt, WidgetProvider1x1.class));
		for(int appWidgetId:appWidgetIds){
    		// One WidgetPrefs object is reused, and each successful load overwrites its Lines.
    		if(prefs.load(ctxt, appWidgetId)){
    			if(!lines.contains(prefs.Lines))
    				lines=lines + prefs.Lines+",";
    		}
		}

		appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctxt, WidgetProvider2x1.class));
		for(int appWidgetId:appWidgetIds){
    		if(prefs.load(ctxt, appWidgetId)){
    			if(!lines.contains(prefs.Lines))
    				lines=lines + prefs.Lines+",";
    		}
		}

		// Seeding "Bakerloo," lets the final substring always drop a trailing comma, so the result
		// is never empty.
		if (lines.equals(""))
			lines="Bakerloo,";
		return (lines.substring(0, lines.length()-1));
	}
	
    /**
     * Both helpers write to the default preference file and commit synchronously.
     */
    private void storeDefaultPrefsString(String key,String val){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putString(key, val);
		edit.commit();   	
    }
    private void storeDefaultPrefsBoolean(String key,boolean val){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putBoolean(key, val);
		edit.commit();  
    }
	
	/**
	 * Sets the visible summary by preference type and stores the shown value back under the same
	 * key. The type checks are independent ifs, so a preference matching more than one gets each
	 * branch in turn.
	 */
	private void updatePrefSummary(Preference p) {
		String key=p.getKey();
    	if (p instanceof ListPreference) {
    		ListPreference listPref = (ListPreference) p;
    		p.setSummary(listPref.getEntry());
    	}
	    // An empty tube_lines falls back to the widget lines and then to Bakerloo. That value
	    // becomes the summary and is saved under this preference's own key.
	    if (p instanceof MultipleSelectListPreference){
	    	String linepref=PreferenceManager.getDefaultSharedPreferences(this).getString("tube_lines", "");
	    	if (linepref.equals("")){
	    		linepref=getWidgetLines(getApplicationContext());
	    		if (linepref.equals("")){
	    			linepref="Bakerloo";
	    		}
	    	}
	    	p.setSummary(linepref);
	    	storeDefaultPrefsString(key,linepref);
	    }
	    // The summary and the stored string use the device time format built from lastHour and
	    // lastMinute, so the stored text follows the locale, for example 17:00 or 5:00 PM.
	    if (p instanceof TimePreference){
	    	TimePreference TimePref = (TimePreference) p;
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR_OF_DAY,TimePref.lastHour);
        	cal.set(Calendar.MINUTE, TimePref.lastMinute);  
        	p.setSummary(DateFormat.getTimeFormat(this).format(cal.getTime()));
        	storeDefaultPrefsString(key,DateFormat.getTimeFormat(this).format(cal.getTime()));
        }
	    // The checkbox state is copied into the default preferences under its key.
	    if (p instanceof CheckBoxPreference){
	    	CheckBoxPreference CheckBoxPref = (CheckBoxPreference) p;
	    	storeDefaultPrefsBoolean(key,CheckBoxPref.isChecked());
	    }	    
    }
	
}

/*
 * Schedules and handles the daily refresh alarms. setAlarm and cancelAlarm both find their
 * PendingIntent through getAlarmKey with the same target intent, so a cancel matches what was set.
 * When an alarm fires, onReceive skips weekends in the paid build unless include_weekends is set.
 * Otherwise it takes the static wake lock on a package context and starts DataService with
 * SCHEDULEDUPDATE set to true.
 */
package com.solravia.android.tubealertsfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	public static String TAG="Tube Alerts Free - AlarmReceiver";
	private static boolean debug=true;
	
	/**
	 * Alarm id 1 reads refresh_time_am (default 08:00), and any other id reads refresh_time_pm
	 * (default 17:00). Example: with 08:00 stored and the clock at 09:30, today's 08:00 has
	 * passed, so the first trigger moves to 08:00 tomorrow and then repeats every INTERVAL_DAY.
	 */
	public static void setAlarm(Context ctxt,int alarmid){
		// Set the alarm here.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		Calendar cal = Calendar.getInstance();
		String time;
		if (alarmid==1)
			time=sharedPrefs.getString("refresh_time_am", "08:00");
		else 
			time=sharedPrefs.getString("refresh_time_pm", "17:00");
			
		cal.set(Calendar.HOUR_OF_DAY,TimePreference.getHour(time)); 
		cal.set(Calendar.MINUTE, TimePreference.getMinute(time));  

		// Zeroing seconds and milliseconds makes the trigger land on the minute and keeps the
		// current seconds out of the past-time test below.
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		// if action time happens earlier than now move calendar ahead by 1 day
		if (cal.getTimeInMillis() < System.currentTimeMillis())
			cal.add(Calendar.DAY_OF_YEAR, 1);
		
		Intent updateIntent = new Intent(ctxt, AlarmReceiver.class);
		// FLAG_UPDATE_CURRENT reuses any PendingIntent with the same request code, so setRepeating
		// replaces that alarm's earlier schedule instead of adding a second one.
		PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(ctxt, getAlarmKey(alarmid), updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager mgr=(AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
	    mgr.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingUpdateIntent);
	    //debug
	    Log.d(TAG,"setAlarm() Registered Alarm " + alarmid + " " + mgr.toString() + " for "+ cal.getTime().toString());
	}
	public static void cancelAlarm(Context ctxt,int alarmid){
	    AlarmManager mgr=(AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pi=getPendingIntent(ctxt,alarmid);
	    mgr.cancel(pi);
	}
	private static PendingIntent getPendingIntent(Context ctxt,int alarmid){
	     Intent i=new Intent(ctxt, AlarmReceiver.class);
	     return(PendingIntent.getBroadcast(ctxt,getAlarmKey(alarmid), i, 0)); 
	}
	/**
	 * In the free build both ids get the same base key, so alarms 1 and 2 share one PendingIntent.
	 * In the paid build alarm 1 gets base+1 and alarm 2 gets base+2.
	 */
	public static int getAlarmKey(int alarmid){
		int key=1123581321;
		if(!AppType.isFree)
			key+=alarmid;
		return key;
	}
	
	/**
	 * Returns null when the package cannot be found, and onReceive then starts nothing.
	 */
	Context getPackageContext(Context ctx){
		Context c=null;
		try {
			c = ctx.createPackageContext("com.solravia.android.tubealertsfree", 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Not installed
		} 
		return c;
	}	
	
	@Override
	public void onReceive(Context ctxt, Intent intent) {

		if(debug) Log.d(TAG, "Alarm triggered.");
		
		boolean runweekends;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
       	runweekends=sharedPrefs.getBoolean("include_weekends", false);
       	
		boolean refreshrequired=true;
		Calendar cal=Calendar.getInstance();
		int weekDay=cal.get(Calendar.DAY_OF_WEEK);
		// Example: in the paid build with include_weekends off, a Saturday or Sunday alarm does no
		// refresh. The free build refreshes on every day.
		if(!AppType.isFree && !runweekends && (weekDay==Calendar.SUNDAY || weekDay==Calendar.SATURDAY)){
			refreshrequired=false;
			if(debug) Log.d(TAG, "paid version - weekend - not refreshing");
		}
		
		if(refreshrequired){
			Context c=getPackageContext(ctxt);
			if(c!=null){
				// The lock is taken before startService so the device stays awake until the
				// wakeful service picks up the work.
				WakefulIntentService.acquireStaticLock(c);
				Intent myIntent = new Intent(c,DataService.class);
				myIntent.putExtra("SCHEDULEDUPDATE", true);
				c.startService(myIntent);
				if(debug) Log.d(TAG, "Finished. context="+c.toString());
			}
		}
	}
}

/*
 * Re-registers the daily refresh alarms when this receiver gets a broadcast, but only if the
 * scheduled_refresh preference is on: alarm 1 is always set then, and alarm 2 only when
 * AppType.isFree is false.
 */
package com.solravia.android.tubealertsfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/* Reset the Alarms
 * from set preferences etc
 */

public class AlarmBootReceiver extends BroadcastReceiver {
	public static String TAG="AlarmBootReceiver";
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		boolean scheduled_updates=sharedPrefs.getBoolean("scheduled_refresh", false);
		if(scheduled_updates){	
			AlarmReceiver.setAlarm(ctxt,1);
			if (!AppType.isFree){
				AlarmReceiver.setAlarm(ctxt,2);		
			}
		}
	}
	
}

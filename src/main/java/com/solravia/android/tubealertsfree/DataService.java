/*
 * Runs one data refresh off the main thread. It reads SCHEDULEDUPDATE and WIDGET from the intent
 * and loads data through DataProvider. Notifications are sent only for scheduled runs. It then
 * asks the widgets to redraw and finally broadcasts ACTION_UPDATE_ALL with the number of lines
 * loaded.
 */
package com.solravia.android.tubealertsfree;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DataService extends WakefulIntentService {
	
	private static String TAG="Tube Alerts Free - DataService";
	private static boolean debug=true;
	public static boolean DataServiceRunning=false;
	public final static String ACTION_UPDATE_ALL = "ACTION_UPDATE_ALL";
	
	public DataService() {
		super("DataService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		// DataServiceRunning is a shared static flag that stays true while this work runs. It is
		// cleared just before the broadcast, so listeners reacting to it see false.
		DataServiceRunning=true;
	
		boolean scheduledUpdate = false;
		int widget=0;
	
		Context ctxt = getApplicationContext();

		if(debug) Log.d(TAG, "Loading new data");
		Bundle extras=intent.getExtras();
		// With no extras bundle the run counts as unscheduled, with widget 0.
		if (extras!=null){
			scheduledUpdate = extras.getBoolean("SCHEDULEDUPDATE", false);
			widget=extras.getInt("WIDGET", 0);
		}
		
		// Load the data
        int linesloaded=DataProvider.getData(scheduledUpdate, ctxt, widget);
        
        // send notifications
    	if(scheduledUpdate){
    		if(debug) Log.d(TAG, "Scheduled update - sending notifications");
        	Notifier.sendNotification(ctxt,linesloaded);
        }
        
		// Signal the widgets to be updated
		WidgetUpdateService.updateWidgets(ctxt);
		
		// If Anything is listening to this then it will be able to load the new data
		Intent i = new Intent();
		// LinesLoaded carries the same count passed to Notifier, where 0 is reported as a load
		// error.
		i.putExtra("LinesLoaded", linesloaded);
		i.setAction(ACTION_UPDATE_ALL);
		DataServiceRunning=false;
		sendBroadcast(i);
		
	}

}

/*
 * Posts status notifications after a scheduled refresh. sendNotification splits the
 * comma-separated tube_lines preference and looks up each line's status and detail in
 * DataProvider. Three notify_* preferences decide which lines get a notification. For each of
 * those lines it calls notifier, which builds an auto-cancelling notification with sound and
 * lights that opens StatusActivity. A line count of zero produces a single error notification
 * instead.
 */
package com.solravia.android.tubealertsfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Notifier {
	public static int MY_NOTIFICATION_ID = 101;
	private static String separator=",";
	
	/**
	 * The notification id is MY_NOTIFICATION_ID plus i, so each list position has its own slot,
	 * and a newer status for the same position replaces the older notification.
	 */
	public static void notifier(Context ctxt,int i,String line,CharSequence contentTitle, CharSequence contentText){
		
		boolean alarmrequired=true;
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctxt.getSystemService(ns);
		Notification notification = new Notification(R.drawable.app_icon,contentTitle,System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(ctxt, StatusActivity.class);
		// Request code 0 and a plain intent give every notification the same PendingIntent into
		// StatusActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 0,notificationIntent, 0);
		notification.setLatestEventInfo(ctxt, contentTitle,contentText, contentIntent);
		notification.tickerText=contentText;
		
		if (alarmrequired){
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Offset the id so each line gets its own notification
		
		mNotificationManager.notify(MY_NOTIFICATION_ID+i, notification);
	}
	
	public static void sendNotification(Context ctxt,int linesloaded){
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		String monitored_list = sharedPrefs.getString("tube_lines","");
		// The error notice uses index 0, the same id as the first line, so it replaces any earlier
		// notice in that slot.
		if (linesloaded==0){
    		notifier(ctxt,0, "Error", "Error - unable to load data.","Unable to access TFL website.");
    	} else {
    	    	
    		// Example: tube_lines "Central,Victoria" gives two entries, posted under ids 101 and
    		// 102.
    		String []lines = monitored_list.split(separator);
    		String linestatus="";
    		String linestatusdetail="";
    	    for (int i=0;i<lines.length;i++){
    	    	linestatus=DataProvider.getLineStatus(ctxt, lines[i]);
    	    	linestatusdetail=DataProvider.getLineStatusDetail(ctxt, lines[i]);
    	    	// Lines with no stored status are skipped, but their index is still used up, so
    	    	// ids stay tied to list positions.
    	    	if(linestatus.equals("") || linestatus.isEmpty())
    	    		continue;
				boolean notifygood=sharedPrefs.getBoolean("notify_good_service", false);
    	    	boolean notifyminor=sharedPrefs.getBoolean("notify_minor_delays", false);
    	    	boolean notifymajor=sharedPrefs.getBoolean("notify_major_delays", false);
    	    	boolean notifyrequired=false;
    	    	if (notifygood && linestatus.equalsIgnoreCase("GOOD SERVICE"))
    	    		notifyrequired=true;
    	    	if (notifyminor && linestatus.equalsIgnoreCase("MINOR DELAYS"))
    	    		notifyrequired=true;
    	    	// The major option covers every status text other than GOOD SERVICE and MINOR
    	    	// DELAYS, so any other reported status notifies only when notify_major_delays is
    	    	// on.
    	    	if (notifymajor && 
    	    			!(linestatus.equalsIgnoreCase("GOOD SERVICE")) && !(linestatus.equalsIgnoreCase("MINOR DELAYS"))
    	    			)
    	    		notifyrequired=true;
    	    	if (notifyrequired){
    	    		notifier(ctxt,i,lines[i],lines[i]+ " Line : "+linestatus,linestatusdetail);
    	    	}
    	    }
    	}
		
		
	}
}

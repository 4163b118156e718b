/*
 * Draws a single-line home-screen widget with one line's status icon, colour and last update time.
 * onUpdate draws nothing itself; it starts WidgetUpdateService. buildUpdate is the static builder
 * that returns the RemoteViews for one widget id and line. onDeleted removes each deleted widget's
 * stored entry through WidgetPrefs.
 */
package com.solravia.android.tubealertsfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetProvider1x1 extends AppWidgetProvider {
	public static String TAG = "Tube Alerts Free - WidgetProvider1x1";
	private static boolean debug = false;	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			if (debug) Log.d(TAG,"Deleting appWidgetId="+appWidgetId);
			WidgetPrefs.delete(context, appWidgetId);
		}
	}
	
	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ctxt.startService(new Intent(ctxt, WidgetUpdateService.class));
	}
	
	public static RemoteViews buildUpdate(Context ctxt, int appWidgetId, String linepref) {
		// A null or empty line falls back to Bakerloo, the same default that WidgetPrefs.load
		// uses.
		if (linepref==null || linepref.equals("")) linepref="Bakerloo";
		
		String FoundStatus = DataProvider.getLineStatus(ctxt, linepref);
		RemoteViews views = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_1x1);
		
		// Draw correct status image
		views.setImageViewResource(R.id.image, DataProvider.getTubeStatusResource(ctxt, FoundStatus));

		// Set the background colour of the widget to that of the underground line
		views.setImageViewBitmap(R.id.linebackground, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, linepref),1));
		
		// Draw line name at top of widget
		if (linepref.startsWith("Hammersmith")) {
			// Names starting with Hammersmith are shortened, DLR and Overground are shown as they
			// are, and any other name gets " Line", so "Central" becomes "Central Line".
			views.setTextViewText(R.id.line, "Ham & City Line");
		} else {
			if (linepref.equalsIgnoreCase("DLR") || linepref.equalsIgnoreCase("Overground")) {
				views.setTextViewText(R.id.line, linepref);				
			} else {
				views.setTextViewText(R.id.line, linepref+" Line");
			}
		}
		// Add time last updated at the bottom
		if (FoundStatus.equals("") || FoundStatus==null) {
			// An empty status means no stored data, so " ??? " takes the place of the time.
			views.setTextViewText(R.id.updated, " ??? ");
		} else {
			views.setTextViewText(R.id.updated, DataProvider.getLastUpdatedTime(ctxt));
		}
		
		Intent i = new Intent(ctxt, StatusActivity.class);
		// Tapping anywhere on the widget opens the status screen.
		PendingIntent pending = PendingIntent.getActivity(ctxt, 0, i, 0);
		views.setOnClickPendingIntent(R.id.widget1x1, pending);
		
		if (debug) Log.d(TAG,"Updated WidgetID "+appWidgetId+", "+linepref+" Line, "+FoundStatus);	
		
		return views;		
	}	
}

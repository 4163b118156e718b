package com.solravia.android.tubealertsfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget showing name, colour and small status icon for up to four comma-separated lines.
 */
public class WidgetProvider1x1m extends AppWidgetProvider {
	public static String TAG = "WidgetProvider1x1m";
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			WidgetPrefs.delete(context, appWidgetId);
		}
	}
	
	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ctxt.startService(new Intent(ctxt, WidgetUpdateService.class));	
	}

	// Abbreviate a few of the long underground line names
	public static String abbrev(String line) {
		// Every occurrence is replaced. For example, "Waterloo and City" becomes "W'loo and City".
		line=line.replace("Hammersmith","Ham");
		line=line.replace("Waterloo","W'loo");
		line=line.replace("Metropolitan","Metropolitn");
		return line;
	}
	
	// Build up and display a widget for the user selected line(s)
	public static RemoteViews buildUpdate(Context ctxt, int appWidgetId, String linepref) {
		// An empty preference falls back to Bakerloo.
		if (linepref.equals("") || linepref.isEmpty()) linepref="Bakerloo";
		
		// How many lines passed?
		String[] myLines = linepref.split(",");
		
		RemoteViews rviews;
		int n = myLines.length;
		// Use a different layout depending on the number of lines the user wishes to monitor
		if (n==1) {
			rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_1x1_1);
		} else if (n==2) {
			rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_1x1_2);
		} else if (n==3) {
			rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_1x1_3);
		} else {
			rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_1x1_4);							
		}
		
		// Write the status update date to the top of the widget
		if (!DataProvider.getLineStatus(ctxt, myLines[0]).equals("")) {
			rviews.setTextViewText(R.id.updated, "Status at "+DataProvider.getLastUpdatedTime(ctxt));				
		} else {
			rviews.setTextViewText(R.id.updated, "Error");
		}		
		
		// Fill the first line name and status
		if (n>0) {
			rviews.setTextViewText(R.id.line1, abbrev(myLines[0]));
			rviews.setTextColor(R.id.line1, DataProvider.getTubeTextColour(ctxt, myLines[0]));
			// A 2-pixel-wide bitmap in the line colour, used as the slot background.
			rviews.setImageViewBitmap(R.id.bgcolor1, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[0]),2));
			rviews.setImageViewResource(R.id.status1, DataProvider.getTubeStatusResourceSmall(ctxt, DataProvider.getLineStatus(ctxt, myLines[0]))); 			
		}

		// Fill the second line name and status
		if (n>1) {
			rviews.setTextViewText(R.id.line2, abbrev(myLines[1]));
			rviews.setTextColor(R.id.line2, DataProvider.getTubeTextColour(ctxt, myLines[1]));
			rviews.setImageViewBitmap(R.id.bgcolor2, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[1]),2));
			rviews.setImageViewResource(R.id.status2, DataProvider.getTubeStatusResourceSmall(ctxt, DataProvider.getLineStatus(ctxt, myLines[1]))); 			
		}		

		// Fill the third line name and status
		if (n>2) {
			rviews.setTextViewText(R.id.line3, abbrev(myLines[2]));
			rviews.setTextColor(R.id.line3, DataProvider.getTubeTextColour(ctxt, myLines[2]));
			rviews.setImageViewBitmap(R.id.bgcolor3, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[2]),2));
			rviews.setImageViewResource(R.id.status3, DataProvider.getTubeStatusResourceSmall(ctxt, DataProvider.getLineStatus(ctxt, myLines[2]))); 
		}
		
		// Fill the fourth line name and status
		if (n>3) {
			rviews.setTextViewText(R.id.line4, abbrev(myLines[3]));
			rviews.setTextColor(R.id.line4, DataProvider.getTubeTextColour(ctxt, myLines[3]));
			rviews.setImageViewBitmap(R.id.bgcolor4, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[3]),2));
			rviews.setImageViewResource(R.id.status4, DataProvider.getTubeStatusResourceSmall(ctxt, DataProvider.getLineStatus(ctxt, myLines[3]))); 
		}
		
		// Open the status screen when user taps the widget
		Intent i = new Intent(ctxt, StatusActivity.class);
		// Every widget shares this PendingIntent, which opens the status screen.
		PendingIntent pending = PendingIntent.getActivity(ctxt, 0, i, 0);
		rviews.setOnClickPendingIntent(R.id.widget1x1m, pending);
		
		return rviews;
	}
}

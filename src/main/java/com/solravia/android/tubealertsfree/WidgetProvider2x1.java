/*
 * Shows one chosen line's status on a 2x1 home-screen widget. When widgets are deleted, each one's
 * stored settings are removed through WidgetPrefs. Any update request is passed to
 * WidgetUpdateService, which builds each placed widget's view through buildUpdate. buildUpdate
 * reads the cached status, detail, line colour and update time from DataProvider, and returns a
 * RemoteViews whose tap opens StatusActivity.
 */
package com.solravia.android.tubealertsfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetProvider2x1 extends AppWidgetProvider {
    public static String TAG = "WidgetProvider2x1";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetID : appWidgetIds) {
            WidgetPrefs.delete(context, widgetID);
        }
    }

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Get data and update widget
        ctxt.startService(new Intent(ctxt, WidgetUpdateService.class));
    }

    public static RemoteViews buildUpdate(Context ctxt, int appWidgetId, String linepref) {
        // Reads the stored status of the chosen line and returns the widget view
        String FoundStatus, linetext, FoundStatusDetail;
        boolean nodata = false;
        // An empty preference falls back to showing the Bakerloo line.
        if (linepref.equals("") || linepref.isEmpty()) linepref = "Bakerloo";

        FoundStatus = DataProvider.getLineStatus(ctxt, linepref);
        FoundStatusDetail = DataProvider.getLineStatusDetail(ctxt, linepref);
        // An empty status means no cached data. The error text replaces the status, and the detail
        // is cleared so that the plain layout is picked below.
        if (FoundStatus.equals("")) {
            // Unable to load line status data
            linetext = linepref;
            FoundStatus = "Error - unable to load TFL data";
            FoundStatusDetail = "";
            nodata = true;
        } else {
            // The line name is used as it stands for these two, with no " Line" suffix and no
            // shortening.
            if (linepref.equalsIgnoreCase("DLR") || linepref.equalsIgnoreCase("Overground")) {
                // Don't add Line for DLR / Overground
                linetext = linepref;
            } else {
                // For example, a preference of "Hammersmith & City" gives "Ham'smth & City Line".
                linetext = linepref.replace("Hammersmith", "Ham'smth") + " Line";
            }
        }

        // Build the widget update
        RemoteViews views;
        // A non-empty detail selects the delays layout, and only that layout has its details field
        // filled below.
        if (FoundStatusDetail.equals(""))
            views = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_2x1);
        else
            views = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_2x1_delays);
        // Set the widget text
        if (nodata) {
            // With no data there is no update time to show, so only the line name is set.
            views.setTextViewText(R.id.line, linetext);
        } else {
            views.setTextViewText(R.id.line, linetext + " at " + DataProvider.getLastUpdatedTime(ctxt));
        }
        views.setTextViewText(R.id.status, FoundStatus);
        if (!FoundStatusDetail.equals(""))
            views.setTextViewText(R.id.details, FoundStatusDetail);
        // Draw the background colour for the line
        //noinspection ConstantConditions
        views.setImageViewBitmap(R.id.bgcolor, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, linepref), 4));

        // Create pending intent
        Intent i = new Intent(ctxt, StatusActivity.class);
        // Request code 0 and flags 0 give the same PendingIntent for every widget.
        PendingIntent pending = PendingIntent.getActivity(ctxt, 0, i, 0);
        views.setOnClickPendingIntent(R.id.widget2x1, pending);
        Log.d(TAG, "Updated WidgetID " + appWidgetId + ", " + linepref + " Line, " + FoundStatus);
        return views;
    }
}

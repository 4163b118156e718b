/*
 * Shows the status of up to four lines on a 2x1 widget, with the lines picked as one
 * comma-separated string. Deletion and update requests work as in the single-line provider: stored
 * settings are removed per widget, and updates go to WidgetUpdateService, which builds views
 * through buildUpdate. buildUpdate picks a layout by how many lines were given, fills a header
 * with the update time, then fills one row per line with its name, text colour, background and
 * status.
 */
package com.solravia.android.tubealertsfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider2x1m extends AppWidgetProvider {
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
        // Reads the stored status of the chosen lines and returns the widget view
        int n;
        RemoteViews rviews;
        String[] myLines;

        // An empty preference falls back to a single Bakerloo row.
        if (linepref.equals("") || linepref.isEmpty()) linepref = "Bakerloo";
        // Build the Line view depending on how many lines have been picked

        myLines = linepref.split(",");
        // For example, "Central,Victoria" splits into 2 entries and selects the two-row layout.
        // Five or more entries still get the four-row layout, and entries past the fourth are not
        // shown.
        n = myLines.length;
        if (n == 1) {
            rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_2x1_1);
        } else if (n == 2) {
            rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_2x1_2);
        } else if (n == 3) {
            rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_2x1_3);
        } else {
            rviews = new RemoteViews(ctxt.getPackageName(), R.layout.widget_layout_2x1_4);
        }

        // Set the widget text
        String t;
        // Only the first line's status is checked to decide whether any cached data exists for the
        // header.
        if (!DataProvider.getLineStatus(ctxt, myLines[0]).equals(""))
            t = "Tube Status at " + DataProvider.getLastUpdatedTime(ctxt);
        else
            t = "Error - Unable to load TFL data";
        rviews.setTextViewText(R.id.updated, t);

        // Each block fills the row its guard stands for, so rows 1 to n are set and layout rows
        // beyond n stay untouched.
        if (n > 0) {
            // Hammersmith is cut to "Ham" here, shorter than on the single-line widget:
            // "Hammersmith & City" shows as "Ham & City".
            rviews.setTextViewText(R.id.line1, myLines[0].replace("Hammersmith", "Ham"));
            rviews.setTextColor(R.id.line1, DataProvider.getTubeTextColour(ctxt, myLines[0]));
            // Draw the background colour for the line
            //noinspection ConstantConditions
            rviews.setImageViewBitmap(R.id.bgcolor1, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[0]), 2));
            // t is reused for the row's status, which also picks the status text colour on the
            // next lines.
            t = DataProvider.getLineStatus(ctxt, myLines[0]);
            rviews.setTextViewText(R.id.status1, t);
            rviews.setTextColor(R.id.status1, DataProvider.getTubeWarningTextColour(ctxt, t));
        }
        if (n > 1) {
            rviews.setTextViewText(R.id.line2, myLines[1].replace("Hammersmith", "Ham"));
            rviews.setTextColor(R.id.line2, DataProvider.getTubeTextColour(ctxt, myLines[1]));
            // Draw the background colour for the line
            //noinspection ConstantConditions
            rviews.setImageViewBitmap(R.id.bgcolor2, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[1]), 2));
            t = DataProvider.getLineStatus(ctxt, myLines[1]);
            rviews.setTextViewText(R.id.status2, t);
            rviews.setTextColor(R.id.status2, DataProvider.getTubeWarningTextColour(ctxt, t));
        }
        if (n > 2) {
            rviews.setTextViewText(R.id.line3, myLines[2].replace("Hammersmith", "Ham"));
            rviews.setTextColor(R.id.line3, DataProvider.getTubeTextColour(ctxt, myLines[2]));
            // Draw the background colour for the line
            //noinspection ConstantConditions
            rviews.setImageViewBitmap(R.id.bgcolor3, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[2]), 2));
            t = DataProvider.getLineStatus(ctxt, myLines[2]);
            rviews.setTextViewText(R.id.status3, t);
            rviews.setTextColor(R.id.status3, DataProvider.getTubeWarningTextColour(ctxt, t));
        }
        if (n > 3) {
            rviews.setTextViewText(R.id.line4, myLines[3].replace("Hammersmith", "Ham"));
            rviews.setTextColor(R.id.line4, DataProvider.getTubeTextColour(ctxt, myLines[3]));
            // Draw the background colour for the line
            //noinspection ConstantConditions
            rviews.setImageViewBitmap(R.id.bgcolor4, Utils.drawBackground(DataProvider.getTubeLineColour(ctxt, myLines[3]), 2));
            t = DataProvider.getLineStatus(ctxt, myLines[3]);
            rviews.setTextViewText(R.id.status4, t);
            rviews.setTextColor(R.id.status4, DataProvider.getTubeWarningTextColour(ctxt, t));
        }

        // Create pending intent
        Intent i = new Intent(ctxt, StatusActivity.class);
        PendingIntent pending = PendingIntent.getActivity(ctxt, 0, i, 0);
        // A tap anywhere on the widget root opens StatusActivity, with request code 0 and no
        // flags.
        rviews.setOnClickPendingIntent(R.id.widget2x1m, pending);
        return rviews;
    }
}

package com.solravia.android.tubealertsfree;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Chooses between downloading fresh data and redrawing all widgets from stored data, then stops
 * straight away.
 */
public class WidgetUpdateService extends Service {
    static final private String TAG = "Tube Alerts Free - WidgetUpdateService";
    /**
     * Widget id from the latest start. 0 means no particular widget.
     */
    static private int sWidget = 0;
    static private boolean debug = false;       // For debugging only
    static private boolean sRefreshRequired = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is only started.
        return null;
    }

    /**
     * Without extras, widgetId stays 0 and no refresh is asked for.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        int widgetId = 0;
        sRefreshRequired = false;
        //get parameters
        Bundle d = intent.getExtras();

        if (d != null) {
            sRefreshRequired = d.getBoolean("REFRESHREQUIRED");
            // A missing key reads as 0 and false from the Bundle.
            widgetId = d.getInt("WIDGET");
        }

        sWidget = widgetId;
        if (debug) Log.d(TAG, "onStart sWidget=" + sWidget);
        Context ctxt = getApplicationContext();

        //if specific widget id is nonzero then show progress spinner
        if (sWidget > 0) {
            updateProgressBar(ctxt);
        }

        // An empty Bakerloo status stands for "nothing stored yet". A download is then forced even
        // without the refresh flag.
        if (DataProvider.getLineStatus(ctxt, "Bakerloo").equals("") || sRefreshRequired) {
            // Data needs to be downloaded
            if (debug) Log.d(TAG, "Refresh required - starting data service");
            Intent i = new Intent(ctxt, DataService.class);
            // The widget id is forwarded only when one was given.
            if (sWidget > 0)
                i.putExtra("WIDGET", sWidget);
            ctxt.startService(i);
        } else {
            // Data in prefs, use and update the widget
            updateWidgets(ctxt);
        }

        if (debug) Log.d(TAG, "onStart END sWidget=" + sWidget);
        // This stops without waiting for DataService, which runs as its own service.
        WidgetUpdateService.this.stopSelf();
    }

    public static void updateProgressBar(Context ctxt) {
        // No progress display is shown
    }

    /**
     * Redraws the 1x1, 2x1, 2x1m and 1x1m widgets in turn, each using the same per-widget steps.
     */
    public static void updateWidgets(Context ctxt) {
        //Update all visible widgets
        AppWidgetManager manager;
        RemoteViews updateViews;
        WidgetPrefs prefs;
        SharedPreferences sharedPrefs;
        int[] appWidgetIds;

        manager = AppWidgetManager.getInstance(ctxt);
        appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctxt, WidgetProvider1x1.class));
        for (int appWidgetId : appWidgetIds) {
            // Update all the 1x1 widgets
            if (AppType.isFree) {
                // For the free version, get settings and put into widget prefs
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
                prefs = new WidgetPrefs();
                prefs.Lines = sharedPrefs.getString("tube_lines", "");
                prefs.store(ctxt, appWidgetId);
            }
            // Update widgets using settings in widget prefs
            prefs = new WidgetPrefs();
            // A widget whose prefs fail to load is left as it was.
            if (prefs.load(ctxt, appWidgetId)) {
                updateViews = WidgetProvider1x1.buildUpdate(ctxt, appWidgetId, prefs.Lines);
                if (updateViews != null) {
                    AppWidgetManager.getInstance(ctxt).updateAppWidget(appWidgetId, updateViews);
                    if (debug) Log.d(TAG, "updateAllWidgets - Updated 1x1 widget " + appWidgetId);
                }
            }
        }

        appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctxt, WidgetProvider2x1.class));
        for (int appWidgetId : appWidgetIds) {
            // Update the 2x1 widgets
            if (AppType.isFree) {
                // For the free version, get settings and put into widget prefs
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
                prefs = new WidgetPrefs();
                prefs.Lines = sharedPrefs.getString("tube_lines", "");
                prefs.store(ctxt, appWidgetId);
            }
            // Update widgets using settings in widget prefs
            prefs = new WidgetPrefs();
            if (prefs.load(ctxt, appWidgetId)) {
                updateViews = WidgetProvider2x1.buildUpdate(ctxt, appWidgetId, prefs.Lines);
                if (updateViews != null) {
                    AppWidgetManager.getInstance(ctxt).updateAppWidget(appWidgetId, updateViews);
                    if (debug) Log.d(TAG, "updateAllWidgets - Updated 2x1 widget " + appWidgetId);
                }
            }
        }

        appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctxt, WidgetProvider2x1m.class));
        for (int appWidgetId : appWidgetIds) {
            // Update the 2x1m widgets
            if (AppType.isFree) {
                // For the free version, get settings and put into widget prefs
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
                prefs = new WidgetPrefs();
                prefs.Lines = sharedPrefs.getString("tube_lines", "");
                prefs.store(ctxt, appWidgetId);
            }
            // Update widgets using settings in widget prefs
            prefs = new WidgetPrefs();
            if (prefs.load(ctxt, appWidgetId)) {
                updateViews = WidgetProvider2x1m.buildUpdate(ctxt, appWidgetId, prefs.Lines);
                if (updateViews != null) {
                    AppWidgetManager.getInstance(ctxt).updateAppWidget(appWidgetId, updateViews);
                    if (debug) Log.d(TAG, "updateAllWidgets - Updated 2x1m widget " + appWidgetId);
                }
            }
        }

        appWidgetIds = manager.getAppWidgetIds(new ComponentName(ctxt, WidgetProvider1x1m.class));
        for (int appWidgetId : appWidgetIds) {
            // Update the 1x1m widgets
            if (AppType.isFree) {
                // For the free version, get settings and put into widget prefs
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
                prefs = new WidgetPrefs();
                prefs.Lines = sharedPrefs.getString("tube_lines", "");
                prefs.store(ctxt, appWidgetId);
            }
            // Update widgets using settings in widget prefs
            prefs = new WidgetPrefs();
            if (prefs.load(ctxt, appWidgetId)) {
                updateViews = WidgetProvider1x1m.buildUpdate(ctxt, appWidgetId, prefs.Lines);
                if (updateViews != null) {
                    AppWidgetManager.getInstance(ctxt).updateAppWidget(appWidgetId, updateViews);
                    if (debug) Log.d(TAG, "updateAllWidgets - Updated 1x1m widget " + appWidgetId);
                }
            }
        }
    }
}

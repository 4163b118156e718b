/*
 * Configures a newly placed home-screen widget by letting the user choose tube lines, storing them
 * per widget id through WidgetPrefs, drawing the widget and returning RESULT_OK. onCreate reads
 * the widget id and sets RESULT_CANCELED first. In the free build it then reuses a global
 * tube_lines value if one exists; otherwise it opens a single- or multi-choice dialog chosen by
 * the provider class that owns the widget. Every path that confirms a choice ends in
 * setWidgetResultOk, which builds RemoteViews through the matching provider, pushes them and
 * finishes the activity.
 */
package com.solravia.android.tubealertsfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class ConfigureActivity extends Activity {
	int mAppWidgetId=0;
	public static String TAG="TubeWidgetConfigure";
	/**
	 * Number of lines ticked in the multi-choice dialog. It is set only by that dialog's Ok
	 * handler and is read in setWidgetResultOk to warn when it is above 4.
	 */
	private int numLinesSelected=0;
	
	private static final int DIALOG_SINGLE_CHOICE=5;
	private static final int DIALOG_MULTIPLE_CHOICE=6;
	
	@Override 
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    String tubelines[]=getResources().getStringArray(R.array.tubeList);
	    // The multi-choice list writes each tick into this array in place, so the Ok handler reads
	    // the selection straight from it. It starts with every entry false.
	    boolean alldata_check[]=new boolean [tubelines.length];
	    switch(id) {
	    case DIALOG_SINGLE_CHOICE:
	    	// Index 0 only shows as preselected; nothing is stored until the user taps an item. A
	    	// tap saves that line and closes at once, with no Ok button.
	    	AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle("Select Tube Line")
            .setIcon(R.drawable.app_icon)
            .setSingleChoiceItems(tubelines, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                    	    final String item = tubelines[whichButton];
                    	    
                    	    WidgetPrefs prefs = new WidgetPrefs();
                    	    prefs.Lines = item;
                    	    prefs.store(getApplicationContext(), mAppWidgetId); 
                    	    
                    	    // In the free build the choice also becomes the global tube_lines
                    	    // value, so onCreate applies it to later widgets without showing the
                    	    // dialog.
                    	    if (AppType.isFree){
                    	   		// Save the tubelines to the default prefs for global
                    			// use in lines view.
                    			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    			SharedPreferences.Editor edit = sharedPrefs.edit();
                    			if (edit!=null){
                    				edit.putString("tube_lines", item);
                    				edit.commit();
                    			}
                    	    }
                    	    
                    	    setWidgetResultOk();
                        }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
            	    // Leaving by back or Cancel keeps RESULT_CANCELED, so the host does not keep
            	    // the widget.
            	    setResult(RESULT_CANCELED);
                    finish();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	    setResult(RESULT_CANCELED);
                    finish();
                }
            })

            .create();
	    	return alertDialog;

	    case DIALOG_MULTIPLE_CHOICE:
        	AlertDialog multiChoiceDialog = new AlertDialog.Builder(this)

            .setIcon(R.drawable.app_icon)
	        .setTitle("Select Tube Lines")
            .setMultiChoiceItems(tubelines, alldata_check,
            new DialogInterface.OnMultiChoiceClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
            		// Selections are read from alldata_check when Ok is pressed
            	}
            })
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Joins the ticked lines with commas and counts them. Example: if the second
                	// and fourth entries are ticked, the loop builds "second,fourth," and
                	// numLinesSelected is 2; the trailing comma is cut below.
                	String lines="";
                	numLinesSelected=0;
                	for (int i=0;i<tubelines.length;i++){
                		if (alldata_check[i]){
                			lines=lines+tubelines[i]+",";
                			numLinesSelected++;
                		}
                	}
        			WidgetPrefs prefs = new WidgetPrefs();
        			// An empty selection is stored as the empty string, and any other selection
        			// loses its last comma.
        			prefs.Lines = lines.equals("") ? lines : lines.substring(0,lines.length()-1);
        			prefs.store(getApplicationContext(), mAppWidgetId);
        			
        			setWidgetResultOk();
                	
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	setResult(RESULT_CANCELED);
                    finish();
                }
            })

            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	setResult(RESULT_CANCELED);
                    finish();
                }
            })
            .create();
	    	return multiChoiceDialog;
	    // Any other dialog id yields null, so showDialog creates nothing.
	    default:
	    	dialog=null;
	    }
	    return dialog;
	}
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		numLinesSelected=0;
		
		// Extract the widget ID from the incoming intent
		Intent intent = getIntent(); 
		Bundle extras = intent.getExtras();
		
		// Without extras the id stays at its initial 0, which equals INVALID_APPWIDGET_ID, so that
		// case also finishes below.
		if (extras != null) {
		    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		            AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// if we didnt find an ID then bail to allow users to back out
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { 
		    finish();
		    return;
		}
		
		// User can back out until the result is set to OK
	    setResult(RESULT_CANCELED);
	    if(AppType.isFree){
	    	// Try and read the global tubelines pref
	    	String global_line = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("tube_lines", "");
	    	// An empty stored value means no line has been chosen yet, so the user is asked.
	    	// Otherwise the saved line is stored for this widget and confirmed without any dialog.
	    	if (global_line.equals("") || global_line==null){
	    		// Show the Single select Dialog
	    		showDialog(DIALOG_SINGLE_CHOICE);
	    	} else {
	    		
	    		// store selected line to widget prefs
	    		WidgetPrefs prefs = new WidgetPrefs();
	    		prefs.Lines = global_line;
	    		prefs.store(getApplicationContext(), mAppWidgetId);
	
	    		setWidgetResultOk();
	    	}
	    } else {
			Context ctxt = getApplicationContext();
			
			  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt); 
			  // The provider that owns this widget id is looked up so that its class name can
			  // decide which dialog to show.
			  AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId); 
			  String widgetFullName = widgetInfo.provider.getClassName(); 
			  
		 // The 1x1 and 2x1 providers get the single-choice list, and any other provider gets the
		 // multi-choice list.
		 if (widgetFullName.equals(WidgetProvider1x1.class.getName()) || widgetFullName.equals(WidgetProvider2x1.class.getName()))
			 showDialog(DIALOG_SINGLE_CHOICE);
		 else
			 showDialog(DIALOG_MULTIPLE_CHOICE);		
	    }
	}
	
	/**
	 * Reloads what was just stored for this widget id and passes its Lines to the buildUpdate of
	 * whichever of the four provider classes matches. If no class matches or the load fails,
	 * updateViews stays null and no update is pushed, but RESULT_OK is still returned.
	 */
	private void setWidgetResultOk(){	
		Context ctxt=getApplicationContext(); 
		
		// Find which provider this widget belongs to
		  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt); 
		  AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId); 
		  String widgetFullName = widgetInfo.provider.getClassName(); 
		
		RemoteViews updateViews=null;
		WidgetPrefs prefs = new WidgetPrefs();
		
		if (widgetFullName.equals(WidgetProvider2x1m.class.getName())){	
			// 2x1 multi provider - 4 lines
			if(prefs.load(ctxt, mAppWidgetId)){
				updateViews=WidgetProvider2x1m.buildUpdate(getApplicationContext(),mAppWidgetId, prefs.Lines);
			}
		} else 
		if (widgetFullName.equals(WidgetProvider1x1.class.getName())){
			// 1x1 single provider
			if(prefs.load(ctxt, mAppWidgetId))
				updateViews=WidgetProvider1x1.buildUpdate(getApplicationContext(),mAppWidgetId, prefs.Lines);
		} else 
		if (widgetFullName.equals(WidgetProvider2x1.class.getName())){
			// 2x1 single provider
			if(prefs.load(ctxt, mAppWidgetId))
				updateViews=WidgetProvider2x1.buildUpdate(getApplicationContext(),mAppWidgetId, prefs.Lines);		
		} else 
		if (widgetFullName.equals(WidgetProvider1x1m.class.getName())){
			// 1x1 multi provider
			if(prefs.load(ctxt, mAppWidgetId))
				updateViews=WidgetProvider1x1m.buildUpdate(getApplicationContext(),mAppWidgetId, prefs.Lines);					
		}


	    if(updateViews!=null)
	    	appWidgetManager.updateAppWidget(mAppWidgetId, updateViews);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Returning the widget id with RESULT_OK tells the host to keep the widget.
		setResult(RESULT_OK, resultValue);
		finish();
		
		// The toast uses the application context, so it can still show after finish(). Only the
		// multi-choice path can trigger it, because numLinesSelected is raised only there.
		if(numLinesSelected>4)
			Toast.makeText(ctxt, "Maximum of 4 lines possible on widget. Using first 4 selections.", Toast.LENGTH_LONG).show();
	}
}

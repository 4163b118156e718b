/*
 * Shows the current status of each line in a table, with an ad banner, a refresh button and an
 * upgrade dialog. buildLineStatus reads the line names from the tubeList array and, for each one,
 * takes the colours, status text and optional detail from DataProvider. setHeader shows the last
 * update time, or starts DataService when no data is stored yet. DataService reports back with an
 * ACTION_UPDATE_ALL broadcast to DataReceiver, which is registered only between onStart and
 * onStop. The receiver re-runs onCreate to redraw when any lines loaded, and shows a toast
 * otherwise.
 */
package com.solravia.android.tubealertsfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StatusActivity extends Activity implements View.OnClickListener {
	
	private static String TAG = "Tube Alerts Free - StatusActivity";	
	public static final String STATIONS_KEY = "tflstationdata";
	
	DataReceiver DataReceiver;
	/**
	 * Passed to startActivityForResult for the preferences screen; onActivityResult logs it but
	 * acts only on the result code.
	 */
	private static int requestCode = 0;
	/**
	 * Set on each onCreate; the receiver's toast uses it, so that toast depends on onCreate having
	 * run first.
	 */
	private static Context appContext = null;
	private static boolean debug = true;
	/**
	 * Static so that onPause can dismiss whichever upgrade dialog is open; each showUpgradeDialog
	 * call replaces it.
	 */
	public static Dialog upgradeDialog = null;
	private String[] LineNames;

// Broadcast receiver to update screen when data received ---------------
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctxt, Intent i) {
			if (debug) Log.d(TAG, "Received broadcast");
			// A missing extra reads as 0, so a broadcast without a count is handled like a failed
			// download.
			int LinesLoaded = i.getIntExtra("LinesLoaded", 0);			
			// Hide the progress panel and show the refresh button
			findViewById(R.id.loadingPanel).setVisibility(android.view.View.INVISIBLE);
			Button btn = (Button) findViewById(R.id.refreshbtn);
			btn.setVisibility(android.view.View.VISIBLE);
			// Calling onCreate(null) sets the content view again and reloads the ad, so the table
			// is built fresh rather than rows being appended to the old one.
			if (LinesLoaded > 0) {
				// We have received some data so rebuild the screen
				onCreate(null);
			} else {
				// Tell the user we have been unable to download any data
				Toast.makeText(appContext,
						"Unable to access TFL website - please ensure your device can connect to the internet.",
						Toast.LENGTH_LONG).show();				
			}
		}
	}
	
// Cycle of Life --------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		appContext = getApplicationContext();
		setContentView(R.layout.status_activity_layout);

		// Add and request ads
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		adView.loadAd(adRequest);
		
		// The table comes entirely from DataProvider's stored data, so a recreated activity
		// redraws it the same way.
		buildLineStatus(null);
	}

	@Override
	protected void onStart() {
		// Setup our Receivers
		if (debug) Log.d(TAG, "Registering broadcast recevier");
			// A new receiver is made on each start and kept in the field so that onStop
			// unregisters that same instance.
			DataReceiver = new DataReceiver();
			IntentFilter intentFilter = new IntentFilter();
			// Only broadcasts with action ACTION_UPDATE_ALL reach DataReceiver.
			intentFilter.addAction("ACTION_UPDATE_ALL");
			registerReceiver(DataReceiver, intentFilter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (debug) Log.d(TAG, "Unregistering broadcast recevier");
		unregisterReceiver(DataReceiver);
		super.onStop();
	}
	
// Get underground status from TFL website ------------------------------
	public void getBackgroundData() {
		if (debug) Log.d(TAG, "getBackgroundData - starting service.");
		// Show progress panel and hide refresh button
		findViewById(R.id.loadingPanel).setVisibility(android.view.View.VISIBLE);
		Button btn = (Button) findViewById(R.id.refreshbtn);
		btn.setVisibility(android.view.View.INVISIBLE);
		// Kick off the download service
		Intent i = new Intent(getApplicationContext(), DataService.class);	
		// Started through the application context; the result comes back as the broadcast, which
		// is seen only while the activity is started.
		getApplicationContext().startService(i);
	}
	
// Construct the screen header ------------------------------------------
	public void setHeader(String option) {
		Button btn = (Button) findViewById(R.id.refreshbtn);
		btn.setOnClickListener(this);
		
		View v = findViewById(R.id.loadingPanel);
		// While the service is still running, the spinner stays and the button is hidden;
		// otherwise the spinner is removed from the layout with GONE, whereas the receiver later
		// hides it with INVISIBLE.
		if(DataService.DataServiceRunning) {
			btn.setVisibility(android.view.View.INVISIBLE);			
		} else {
			v.setVisibility(android.view.View.GONE);						
		}
		
		// Check data has been downloaded
		if (DataProvider.getLineStatus(appContext,"Bakerloo").equals("")) {
			// Bakerloo's status is the test for whether any data is stored: when it is empty, the
			// header reads no data and a download starts on every such call.
			Log.d(TAG, "NO data found - starting background data service"); 
			((TextView) findViewById(R.id.heading1)).setText("No Data Available.");
			((TextView) findViewById(R.id.heading2)).setText("");		
			getBackgroundData();		
		} else {
			// Work out what date and time data was retrieved
			((TextView) findViewById(R.id.heading1)).setText("Last Updated");
			TextView h2 = (TextView) findViewById(R.id.heading2);
			// Time comes first, then " on ", then the date, as DataProvider returns them.
			h2.setText(DataProvider.getLastUpdatedTime(appContext) + " on " + DataProvider.getLastUpdatedDate(appContext));
		}
	}
	
// Add status for each line to the screen -------------------------------
	public View buildLineStatus(View collection) {
		if (debug) Log.d(TAG, "buildLineStatus() started.");
		
		// Read line names from array
		LineNames = getResources().getStringArray(R.array.tubeList);
		
		// Draw header
		setHeader("Lines");

		// Build the status panel
		TableLayout tl = (TableLayout) findViewById(R.id.TableLayout01);
		tl.setColumnStretchable(0, true);
		tl.setColumnStretchable(1, true);
		TableRow tbrow;
		TextView col1, col2, tv;		
		View sep;
		
		for (int i = 0; i < LineNames.length; i++) {
			// Add line names in first column & status in second
			tbrow = new TableRow(appContext);
			// Ids keep each kind of view apart: row i, name 100+i, status 200+i, detail 300+i, so
			// the third line (i=2) gets 2, 102, 202 and 302. The ranges stay distinct while there
			// are fewer than 100 lines.
			tbrow.setId(i);
			// " and " becomes " & " for display only; every DataProvider lookup still uses the
			// unchanged name.
			col1 = addTextView(appContext, 100+i, 4, 16, LineNames[i].replace(" and ", " & ")); 
			col1.setTextColor(DataProvider.getTubeTextColour(appContext, LineNames[i]));
			col1.setBackgroundColor(DataProvider.getTubeLineColour(appContext, LineNames[i]));
			col1.setWidth(0);
			tbrow.addView(col1);
			String LineStatus = DataProvider.getLineStatus(appContext, LineNames[i]);
			col2 = addTextView(appContext, 200+i, 7, 16, LineStatus);			
			// The status text colour is chosen from the status string itself, not from the line.
			col2.setTextColor(DataProvider.getTubeWarningTextColour(appContext, LineStatus));
			col2.setWidth(0);
			tbrow.addView(col2);
			tl.addView(tbrow);				

			// Is there additional detail about the status?
			String LineStatusDetail = DataProvider.getLineStatusDetail(appContext, LineNames[i]);
			// Detail goes straight into the table outside any TableRow, so it spans the full
			// width; an empty detail adds nothing.
			if (!LineStatusDetail.equals("")) {
				tv = addTextView(appContext, 300+i, 14, 13, LineStatusDetail);
				tl.addView(tv);								
			}				
			
			// Add horizontal line
			sep = addSpacer(appContext, 2);
			tl.addView(sep);
		}

		return null;
	}

	public TextView addTextView(Context ctxt, int id, int pad, int textsize, String text) {
		TextView t = new TextView(ctxt);
		t.setPadding(pad, 1, pad, 1);
		t.setId(id);
		t.setTextSize(textsize);
		t.setText(text);
		return t;		
	}
	
	public View addSpacer(Context ctxt, int height){
		View s = new View(ctxt);
		// A full-width bar `height` pixels tall.
		s.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height));
		s.setBackgroundColor(getResources().getColor(R.color.Black));
		return s;
	}
	
// onClick handler for buttons on main screen ---------------------------
	public void onClick(View view) {
		// Only the refresh button is given this listener, in setHeader.
		switch (view.getId()) {
		case  R.id.refreshbtn:
			getBackgroundData();
			break;
		default: 
			// do nothing
			break;
		}
	}

// Options menu ---------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	} 

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent i) {
		if (debug) Log.d(TAG, "onActivityResult "+ reqCode + " " + resultCode);
		// Only result code -2 from the preferences screen starts a download; any other result
		// leaves the data as it is.
		if (resultCode == -2) {
			getBackgroundData();
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refreshmenu:  
			// The menu refresh is skipped while the service runs; the button needs no such check
			// because it is hidden during a download.
			if (!DataService.DataServiceRunning) {getBackgroundData();}
			break; 
		case R.id.prefsmenu: 
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivityForResult(i, requestCode);
			break;
		case R.id.upgrademenu:
			showUpgradeDialog();
			break;
		}
		// Returns true for every item, including ones not matched above.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the dialog when the activity pauses so it does not outlive the activity's
		// window.
		if (upgradeDialog != null && upgradeDialog.isShowing()) {
			upgradeDialog.dismiss();			
		}
	}
	
	public void showUpgradeDialog() {
		upgradeDialog = new Dialog(StatusActivity.this);
		upgradeDialog.setContentView(R.layout.upgrade);
		upgradeDialog.setTitle(R.string.upgrade_to_full_version);
		upgradeDialog.setCancelable(true);

		Button okbtn = (Button) upgradeDialog.findViewById(R.id.okbtn);
		okbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed before the upgrade link opens, so the pause that follows finds no
				// dialog showing.
				upgradeDialog.dismiss();			

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.upgrade_url)));
				startActivity(i);
			}
		});

		Button cancelbtn = (Button) upgradeDialog.findViewById(R.id.cancelbtn);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upgradeDialog.dismiss();					
			}
		});
		upgradeDialog.show();		
	}
	
}

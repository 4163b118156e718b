package com.solravia.android.tubealertsfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers for connectivity checks, website reachability, widget background bitmaps and
 * array lookup.
 */
public class Utils {

	// Is onboard wifi available?
	public static boolean isWifiAvailable(Context ctxt) {
		ConnectivityManager connMgr = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isAvailable();
	}
	
	// Is mobile network available?
	public static boolean isMobileNetworkAvailable(Context ctxt) {
		ConnectivityManager connMgr = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isAvailable();
	}
	
	/**
	 * Scheduled updates honour the wifi_updates_only preference. Manual updates accept either wifi
	 * or mobile. The result is true unless the relevant check fails.
	 */
	public static boolean isNetworkAvailable(boolean ScheduledUpdate, Context ctxt) {
		boolean result=true;

		// If this is over-riding a preference setting then we always need some sort of data connection
		if (ScheduledUpdate) {
			boolean wifionly = PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("wifi_updates_only", false);
			if (wifionly) {
				if(!isWifiAvailable(ctxt)) result = false;			
			} else {				
				if(!isWifiAvailable(ctxt) && !isMobileNetworkAvailable(ctxt)) result = false;			
			}
		} else {
			if(!isWifiAvailable(ctxt) && !isMobileNetworkAvailable(ctxt)) result = false;			
		}
		return result;
	}

	// Retrieve the HTTP response code from the passed url
	public static int getResponseCode(String urlString) throws MalformedURLException, IOException {
		URL u = new URL(urlString); 
		HttpURLConnection huc =  (HttpURLConnection)  u.openConnection(); 
		huc.setRequestMethod("GET"); 
		huc.connect(); 
		try {
			return huc.getResponseCode();
		} finally {
			huc.disconnect();
		}
	}

	// Is the specified website available?
	public static boolean isWebsiteAvailable(Context ctxt, String url) {
		// Stays 0 on a malformed URL or an I/O error. Any failure, and any response other than 200
		// (including redirects), therefore gives false.
		int responsecode=0;
		
		try {
			responsecode = getResponseCode(url);
		} catch (MalformedURLException e) {} 
		  catch (IOException e) {}
		return (responsecode == 200);
	}

	// Draw a rectangle of the specified colour of specified width
	public static Bitmap drawBackground (int bgcolor, int width) {
		Bitmap bitmap = null;
		try {
		    Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		    // Creates a width x 1 bitmap filled with a single colour. If creation throws, for
		    // example for a width of 0, null is returned instead.
		    bitmap = Bitmap.createBitmap(width, 1, conf); // this creates a MUTABLE bitmap 
		    Canvas canvas = new Canvas(bitmap);
		    canvas.drawColor(bgcolor);
		} catch (Exception e) {
			bitmap = null;
		}
	    return bitmap;
	}

	// Position of a string in a String Array, or -1 if not present
	public static int getPos(String[] array, String item) {
		// The match ignores case and the first match wins. A null item never matches.
		int pos = -1;
		
		for (int i=0; i < array.length; i++) {
			if (array[i].equalsIgnoreCase(item)) {pos = i; break;} 
		}
		return pos;
	}
	
}

package com.solravia.android.tubealertsfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preference that picks a time of day with a TimePicker and stores it as a String under its key.
 * The stored value is "HH:mm" when set here, or the device's time format ("8:00 AM") once the
 * settings screen has written its summary back.
 */
public class TimePreference extends DialogPreference {
	public int lastHour=0;
	public int lastMinute=0;
	private TimePicker picker=null;

	// Hour of "08:00", "17:00", "8:00 AM" or "5:30 PM"
	public static int getHour(String time) {
		int hour=Integer.parseInt(time.substring(0, time.indexOf(':')).trim());
		String upper=time.toUpperCase();
		if (upper.contains("PM")) {
			hour=hour % 12 + 12;
		} else if (upper.contains("AM")) {
			hour=hour % 12;
		}
		return hour;
	}

	public static int getMinute(String time) {
		int pos=time.indexOf(':');
		return Integer.parseInt(time.substring(pos+1, pos+3));
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setHour(lastHour);
		picker.setMinute(lastMinute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			lastHour=picker.getHour();
			lastMinute=picker.getMinute();
			String time=String.format("%02d:%02d", lastHour, lastMinute);
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time;
		String fallback=(defaultValue == null) ? "00:00" : defaultValue.toString();
		if (restoreValue) {
			time=getPersistedString(fallback);
		} else {
			time=fallback;
			persistString(time);
		}
		lastHour=getHour(time);
		lastMinute=getMinute(time);
	}
}

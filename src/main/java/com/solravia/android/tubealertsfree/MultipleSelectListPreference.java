/*
 * Shows a ListPreference's entries as a multi-choice dialog and persists the checked entry values
 * comma-joined. onPrepareDialogBuilder seeds the shared checked array from the stored string, the
 * click listener updates it, and onDialogClosed reads it back, so a close must follow a prepare.
 */
package com.solravia.android.tubealertsfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * ListPreference whose dialog is a multi-choice list of its entries. The checked entry values are
 * stored comma-joined under its key, e.g. "Central,Victoria".
 */
public class MultipleSelectListPreference extends ListPreference {
	private static String separator=",";
	private boolean[] checked;

	public MultipleSelectListPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values=getEntryValues();
		List<String> stored=Arrays.asList(getPersistedString("").split(separator));
		checked=new boolean[values.length];
		for (int i=0; i<values.length; i++) {
			checked[i]=stored.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which]=isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) return;
		String lines="";
		CharSequence[] values=getEntryValues();
		for (int i=0; i<values.length; i++) {
			if (checked[i]) lines=lines+values[i]+separator;
		}
		// Drops the trailing separator: checking Central and Victoria builds "Central,Victoria,"
		// and stores "Central,Victoria"; with nothing checked, the empty string is stored.
		if (!lines.equals("")) lines=lines.substring(0, lines.length()-1);
		if (callChangeListener(lines)) {
			setValue(lines);
		}
	}
}

/*
 * Drives PreferencesActivity under Robolectric. It clicks preferences, works their dialogs through
 * the Robolectric shadows, and checks what lands in the default SharedPreferences, in summaries,
 * in a hosted widget and in the AlarmManager. Each dialog action is followed by idling the main
 * looper, so posted work such as listeners and widget updates runs before the asserts.
 */
package com.solravia.android.tubealertsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J3: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences prefs;
	private PreferencesActivity screen;

	@Before
	public void openSettings() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/**
	 * Clicking a DialogPreference shows its dialog; the latest AlertDialog the shadow recorded is
	 * that one.
	 */
	private AlertDialog openDialog(String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void opensWithSummariesAndStoresTheCheckedLines() {
		assertEquals("Bakerloo", screen.findPreference("tube_lines").getSummary());
		// Some locale time formats put a narrow no-break space before AM or PM; replacing it lets
		// the check compare against a plain space.
		assertEquals("8:00 AM", screen.findPreference("refresh_time_am").getSummary().toString().replace('\u202f', ' '));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget exists before the lines change, so the last check can see that saving the
		// lines redraws it.
		int widget = widgets.createWidget(WidgetProvider1x1m.class, R.layout.widget_layout_1x1_1);
		AlertDialog dialog = openDialog("tube_lines");
		// clickOnItem toggles an entry, so the outcome depends on which entries start checked from
		// the stored value; these three clicks are expected to leave Central and Victoria.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(1);
		shadowOf(dialog).clickOnItem(9);
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals("Central,Victoria", prefs.getString("tube_lines", ""));
		assertEquals("Central,Victoria", screen.findPreference("tube_lines").getSummary());
		TextView secondRow = (TextView) widgets.getViewFor(widget).findViewById(R.id.line2);
		assertEquals("Victoria", secondRow.getText().toString());
	}

	@Test
	public void scheduledRefreshSetsMovesAndCancelsTheDailyAlarm() {
		ComponentName receiver = new ComponentName(app, AlarmReceiver.class);
		CheckBoxPreference scheduled = (CheckBoxPreference) screen.findPreference("scheduled_refresh");
		// Ticking scheduled_refresh is expected to enable AlarmReceiver and schedule one daily
		// alarm at the default 8:00.
		scheduled.performClick(screen.getPreferenceScreen());

		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(receiver));
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertAlarmAt(8, 0);

		AlertDialog dialog = openDialog("refresh_time_am");
		TimePicker picker = findPicker(dialog.getWindow().getDecorView());
		picker.setHour(17);
		picker.setMinute(30);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The stored value is expected in the 12-hour form here, not the HH:mm form TimePreference
		// persists.
		assertEquals("5:30 PM", prefs.getString("refresh_time_am", "").replace('\u202f', ' '));
		// Still one alarm: moving the time replaces the alarm instead of adding a second.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertAlarmAt(17, 30);

		scheduled.performClick(screen.getPreferenceScreen());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(receiver));
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void timesReadInBothStoredForms() {
		// "12:15 AM" maps to 0 through 12 % 12, and "12:15 PM" to 12 through 12 % 12 + 12; "08:00"
		// has no marker and keeps 8.
		assertEquals(8, TimePreference.getHour("08:00"));
		assertEquals(0, TimePreference.getMinute("08:00"));
		assertEquals(17, TimePreference.getHour("5:30 PM"));
		assertEquals(30, TimePreference.getMinute("5:30 PM"));
		assertEquals(0, TimePreference.getHour("12:15 AM"));
		assertEquals(12, TimePreference.getHour("12:15 PM"));
	}

	/**
	 * Reads the next alarm's trigger in the default time zone and checks its hour and minute, a
	 * one-day repeat, and that it lies in the future.
	 */
	private void assertAlarmAt(int hour, int minute) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
	}

	/**
	 * Searches the dialog's views depth-first for the first TimePicker; returns null when there is
	 * none.
	 */
	private static TimePicker findPicker(View view) {
		if (view instanceof TimePicker) return (TimePicker) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TimePicker found = findPicker(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}

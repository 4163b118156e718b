/*
 * Hosts each AppWidgetProvider in Robolectric's AppWidgetManager shadow and checks the views it
 * draws from line statuses stored with DataProvider and from the tube_lines preference. Creating a
 * widget only asks for services, so addWidget runs them with StartApp.runStartedServices before
 * views are read. Later changes are pushed with WidgetUpdateService.updateWidgets.
 * ConfigureActivity is driven with the configure intent to check how a widget's line choice is
 * asked for, stored in WidgetPrefs, reused and cancelled.
 */
package com.solravia.android.tubealertsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J6 adding a widget, J7 the four widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Application app;
	private SharedPreferences prefs;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * Stores four lines with known statuses plus a last-updated time; Hammersmith and City is
	 * never stored, which the multi-line test relies on.
	 */
	private void storeStatus() {
		DataProvider.storeLineStatus(app, "Bakerloo", "Good Service", "", "true");
		DataProvider.storeLineStatus(app, "Central", "Minor Delays", "Minor delays eastbound.", "true");
		DataProvider.storeLineStatus(app, "Victoria", "Good Service", "", "true");
		DataProvider.storeLineStatus(app, "Northern", "Severe Delays", "Signal failure.", "true");
		DataProvider.storePrefLastUpdated(app);
	}

	/**
	 * Creates the widget and attaches provider info naming its provider class to the new id,
	 * without running any started services.
	 */
	private int hostWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = widgets.createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		widgets.putWidgetInfo(id, info);
		return id;
	}

	private int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = hostWidget(provider, layout);
		StartApp.runStartedServices();
		return id;
	}

	private String text(int widget, int view) {
		return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
	}

	private int imageOf(int widget, int view) {
		return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A widget id of 0 leaves the extra out, the case the activity is expected to cancel.
	 */
	private ActivityController<ConfigureActivity> configure(int widget) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		if (widget != 0) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
	}

	@Test
	public void singleLineWidgetsDrawTheStoredStatus() {
		storeStatus();
		prefs.edit().putString("tube_lines", "Central").commit();
		int small = addWidget(WidgetProvider1x1.class, R.layout.widget_layout_1x1);
		int wide = addWidget(WidgetProvider2x1.class, R.layout.widget_layout_2x1);
		String time = DataProvider.getLastUpdatedTime(app);

		assertEquals("Central Line", text(small, R.id.line));
		assertEquals(time, text(small, R.id.updated));
		// Central's Minor Delays draws the amber image; after the switch below, Victoria's Good
		// Service draws the green one.
		assertEquals(R.drawable.w1x1_amber, imageOf(small, R.id.image));
		assertEquals("Central Line at " + time, text(wide, R.id.line));
		assertEquals("Minor Delays", text(wide, R.id.status));
		assertEquals("Minor delays eastbound.", text(wide, R.id.details));

		prefs.edit().putString("tube_lines", "Victoria").commit();
		WidgetUpdateService.updateWidgets(app);
		assertEquals(R.drawable.w1x1_green, imageOf(small, R.id.image));
		// Victoria has no detail text, so the wide widget's details view is expected to be
		// removed, not left empty.
		assertNull(widgets.getViewFor(wide).findViewById(R.id.details));

		widgets.getViewFor(small).findViewById(R.id.widget1x1).performClick();
		assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Deleting only the small widget removes its WidgetPrefs entry and leaves the wide one's.
		new WidgetProvider1x1().onDeleted(app, new int[] {small});
		assertFalse(new WidgetPrefs().load(app, small));
		assertTrue(new WidgetPrefs().load(app, wide));
	}

	@Test
	public void multiLineWidgetsShowUpToFourLines() {
		storeStatus();
		prefs.edit().putString("tube_lines", "Hammersmith and City,Central,Victoria,Northern,Bakerloo").commit();
		int small = addWidget(WidgetProvider1x1m.class, R.layout.widget_layout_1x1_1);
		int wide = addWidget(WidgetProvider2x1m.class, R.layout.widget_layout_2x1_1);

		// The first chosen line has no stored status, so the small widget shows Error in its
		// updated slot and the error image in row 1; the long name is expected to be shortened to
		// Ham and City.
		assertEquals("Error", text(small, R.id.updated));
		assertEquals("Ham and City", text(small, R.id.line1));
		assertEquals(R.drawable.sm_error2, imageOf(small, R.id.status1));
		assertEquals(R.drawable.sm_amber2, imageOf(small, R.id.status2));
		assertEquals(R.drawable.sm_red2, imageOf(small, R.id.status4));
		// Rows are checked up to the fourth, Northern, whose status is shown in red.
		assertEquals("Northern", text(wide, R.id.line4));
		assertEquals("Severe Delays", text(wide, R.id.status4));
		assertEquals(app.getResources().getColor(R.color.Red),
				((TextView) widgets.getViewFor(wide).findViewById(R.id.status4)).getCurrentTextColor());

		prefs.edit().putString("tube_lines", "Central,Victoria").commit();
		WidgetUpdateService.updateWidgets(app);
		// With two lines, the wide widget heads with the update time and drops the rows from the
		// third on; the test checks that line3 is gone.
		assertEquals("Tube Status at " + DataProvider.getLastUpdatedTime(app), text(wide, R.id.updated));
		assertEquals("Good Service", text(wide, R.id.status2));
		assertNull(widgets.getViewFor(wide).findViewById(R.id.line3));
	}

	@Test
	public void withNoStoredDataWidgetsDownloadAndShowErrors() {
		// Sends HTTP through a proxy at local port 1, so the download the widgets start fails;
		// nothing has been stored beforehand.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		prefs.edit().putString("tube_lines", "Central").commit();
		int small = hostWidget(WidgetProvider1x1.class, R.layout.widget_layout_1x1);
		int wide = hostWidget(WidgetProvider2x1.class, R.layout.widget_layout_2x1);
		StartApp.runStartedServices();

		// On failure the small widget shows " ??? " with the error image, and the wide one falls
		// back to the bare line name and an error status.
		assertEquals(" ??? ", text(small, R.id.updated));
		assertEquals(R.drawable.w1x1_error, imageOf(small, R.id.image));
		assertEquals("Central", text(wide, R.id.line));
		assertEquals("Error - unable to load TFL data", text(wide, R.id.status));
	}

	@Test
	public void firstWidgetAsksForItsLineAndLaterOnesReuseIt() {
		storeStatus();
		// tube_lines is unset here, so the first widget's configure step is expected to show the
		// line list; clicking item 1 chooses Central.
		int first = hostWidget(WidgetProvider1x1.class, R.layout.widget_layout_1x1);
		ActivityController<ConfigureActivity> controller = configure(first);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		shadowOf(dialog).clickOnItem(1);

		// The choice is written both to tube_lines and to the widget's own WidgetPrefs. The widget
		// is drawn, and the activity finishes with RESULT_OK carrying the widget id.
		assertEquals("Central", prefs.getString("tube_lines", ""));
		WidgetPrefs stored = new WidgetPrefs();
		assertTrue(stored.load(app, first));
		assertEquals("Central", stored.Lines);
		assertEquals("Central Line", text(first, R.id.line));
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals(first, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(controller.get().isFinishing());

		int later = hostWidget(WidgetProvider2x1.class, R.layout.widget_layout_2x1);
		controller = configure(later);
		// The latest dialog is still the first one, so a later widget gets no dialog and is
		// configured at once from the stored lines.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals("Central Line at " + DataProvider.getLastUpdatedTime(app), text(later, R.id.line));

		// Without a widget id, the activity finishes at once with RESULT_CANCELED.
		controller = configure(0);
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
	}

	@Test
	public void cancelOrBackLeavesTheWidgetUnconfigured() {
		int widget = hostWidget(WidgetProvider1x1.class, R.layout.widget_layout_1x1);
		ActivityController<ConfigureActivity> controller = configure(widget);
		// The negative button, and the back key on a fresh start, both finish with
		// RESULT_CANCELED, and no WidgetPrefs entry is left for the widget.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());

		controller = configure(widget);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());
		assertFalse(new WidgetPrefs().load(app, widget));
	}
}

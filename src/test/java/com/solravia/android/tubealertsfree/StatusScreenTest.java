/*
 * Launches StatusActivity under Robolectric against the HTTP server StatusFeed.start opens on a
 * temporary status file. The file is written fresh before each test and the server is stopped
 * after. Downloads run when StartApp.runStartedServices handles the DataService the screen asked
 * for, so each test checks the screen before and after that step, and writeStatus can change the
 * rows between refreshes. The tests cover the empty first start, refreshes from the button and
 * menu, the toast when the feed or network is down, and the upgrade and settings menu items.
 */
package com.solravia.android.tubealertsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import trackernet.StatusFeed;

/** J1 status screen, J2 refresh, J8 upgrade offer and banner. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private Path statusFile;
	private HttpServer feed;

	@Before
	public void startFeed() throws Exception {
		app = RuntimeEnvironment.getApplication();
		statusFile = folder.newFile("status.txt").toPath();
		writeStatus("line|Bakerloo|Good Service|", "line|Central|Minor Delays|Minor delays eastbound.",
				"line|Northern|Severe Delays|Signal failure.");
		feed = StatusFeed.start(statusFile);
	}

	@After
	public void stopFeed() {
		feed.stop(0);
	}

	private void writeStatus(String... rows) throws Exception {
		Files.write(statusFile, Arrays.asList(rows));
	}

	private StatusActivity launch() {
		// setup() takes the activity through create, start and resume, so the screen has already
		// asked for its first download when this returns.
		return Robolectric.buildActivity(StatusActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	private static String text(StatusActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void firstStartWithNoDataShowsNoDataAndStartsDownload() {
		StatusActivity screen = launch();

		// No service has run yet, so the heading shows no data, the loading panel is up and the
		// refresh button is hidden.
		assertEquals("No Data Available.", text(screen, R.id.heading1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingPanel).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.refreshbtn).getVisibility());
		assertEquals(DataService.class.getName(), nextService().getComponent().getClassName());
		assertEquals(13, screen.getResources().getStringArray(R.array.tubeList).length);
		// View 201 already exists but is empty before any data arrives.
		assertEquals("", text(screen, 201));
	}

	@Test
	public void refreshDownloadsTheFeedAndRebuildsTheScreen() throws Exception {
		StatusActivity screen = launch();
		StartApp.runStartedServices();

		assertEquals("Last Updated", text(screen, R.id.heading1));
		assertTrue(text(screen, R.id.heading2).matches(".+ on .+"));
		// The assertions tie 201 and 301 to Central's status and detail and 104 to the Hammersmith
		// & City name; no view 300 exists.
		assertEquals("Minor Delays", text(screen, 201));
		assertEquals("Minor delays eastbound.", text(screen, 301));
		assertNull(screen.findViewById(300));
		assertEquals("Hammersmith & City", text(screen, 104));
		assertEquals(app.getResources().getColor(R.color.ccentral),
				((ColorDrawable) screen.findViewById(101).getBackground()).getColor());
		// Minor Delays is expected in the Orange colour resource, and Central's name cell takes
		// its ccentral background.
		assertEquals(app.getResources().getColor(R.color.Orange), ((TextView) screen.findViewById(201)).getCurrentTextColor());
		assertEquals(View.GONE, screen.findViewById(R.id.loadingPanel).getVisibility());

		writeStatus("line|Bakerloo|Good Service|", "line|Central|Good Service|");
		screen.findViewById(R.id.refreshbtn).performClick();
		assertEquals(DataService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		StartApp.runStartedServices();
		// After the rewrite Central has Good Service with no detail, so its 301 view is gone after
		// the rebuild.
		assertEquals("Good Service", text(screen, 201));
		assertNull(screen.findViewById(301));

		// The refresh menu item is expected to start DataService just as the button does.
		shadowOf(screen).clickMenuItem(R.id.refreshmenu);
		assertEquals(DataService.class.getName(), nextService().getComponent().getClassName());
	}

	@Test
	public void unreachableFeedShowsTheToast() {
		// Stopping the server before launch makes the first download fail; the button is shown
		// again for a retry.
		feed.stop(0);
		StatusActivity screen = launch();
		StartApp.runStartedServices();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to access TFL website"));
		assertEquals("No Data Available.", text(screen, R.id.heading1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.refreshbtn).getVisibility());
	}

	@Test
	public void noNetworkOnAWifiOnlyDeviceShowsTheToast() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Wi-Fi reported as disconnected, with no mobile network at all, gives the same toast as
		// an unreachable server.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		launch();
		StartApp.runStartedServices();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to access TFL website"));
	}

	@Test
	public void upgradeDialogOpensTheStoreOrCloses() {
		StatusActivity screen = launch();
		assertEquals("Ad", ((AdView) screen.findViewById(R.id.adView)).getText().toString());

		shadowOf(screen).clickMenuItem(R.id.upgrademenu);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.upgrade_to_full_version), shadowOf(dialog).getTitle());
		// OK dismisses the dialog and starts an ACTION_VIEW on the upgrade_url string; Cancel
		// dismisses it and starts nothing.
		dialog.findViewById(R.id.okbtn).performClick();
		assertFalse(dialog.isShowing());
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(screen.getString(R.string.upgrade_url), store.getDataString());

		shadowOf(screen).clickMenuItem(R.id.upgrademenu);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancelbtn).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		shadowOf(screen).clickMenuItem(R.id.prefsmenu);
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

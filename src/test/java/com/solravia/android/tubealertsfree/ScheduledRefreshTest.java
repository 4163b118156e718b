/*
 * Checks the scheduled refresh path under Robolectric, with tube_lines set to Central, Victoria
 * and Northern. A fired daily alarm is expected to start DataService with the SCHEDULEDUPDATE
 * extra while WakefulIntentService holds its static wake lock. The run then downloads from the
 * HTTP server StatusFeed.start opens on a temporary file and notifies each line whose status the
 * notify_ settings allow. Further tests cover reporting a failed load, restoring the alarm after a
 * boot, and where the next trigger falls.
 */
package com.solravia.android.tubealertsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** J4 scheduled refresh with notifications, J5 alarms after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRefreshTest {
	private static final long HOUR = 3600000L;
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("tube_lines", "Central,Victoria,Northern").commit();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Reads the private static lockStatic field by reflection, so the test can see whether the
	 * wake lock taken for the service is still held.
	 */
	private static PowerManager.WakeLock wakeLock() throws Exception {
		Field lock = WakefulIntentService.class.getDeclaredField("lockStatic");
		lock.setAccessible(true);
		return (PowerManager.WakeLock) lock.get(null);
	}

	/**
	 * Schedules the alarm, fires the next scheduled one as the system would, and idles the main
	 * looper so AlarmReceiver's broadcast is delivered before the test looks for a started
	 * service.
	 */
	private void fireDailyAlarm() {
		AlarmReceiver.setAlarm(app, 1);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmDownloadsAndNotifiesEachMatchingLine() throws Exception {
		Path file = folder.newFile("status.txt").toPath();
		Files.write(file, Arrays.asList("line|Central|Minor Delays|Minor delays eastbound.",
				"line|Victoria|Good Service|", "line|Northern|Severe Delays|Signal failure."));
		HttpServer feed = trackernet.StatusFeed.start(file);
		prefs.edit().putBoolean("notify_minor_delays", true).putBoolean("notify_major_delays", true).commit();
		try {
			fireDailyAlarm();
			// Peeks rather than takes the intent, so runStartedServices below still finds and runs
			// it.
			Intent started = shadowOf(app).peekNextStartedService();
			assertEquals(DataService.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("SCHEDULEDUPDATE", false));
			assertTrue(wakeLock().isHeld());
			StartApp.runStartedServices();
		} finally {
			feed.stop(0);
		}

		// Released once DataService has handled the intent; it was held before, as checked above.
		assertFalse(wakeLock().isHeld());
		// Victoria has Good Service and notify_good_service is unset, so only Central and Northern
		// are notified, expected at ids 101 and 103 with nothing at 102.
		assertEquals(2, notifications().size());
		Notification central = notifications().getNotification(101);
		assertEquals("Central Line : Minor Delays", shadowOf(central).getContentTitle());
		assertEquals("Minor delays eastbound.", shadowOf(central).getContentText());
		assertEquals(StatusActivity.class.getName(),
				shadowOf(central.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(notifications().getNotification(102));
		assertEquals("Northern Line : Severe Delays", shadowOf(notifications().getNotification(103)).getContentTitle());
	}

	@Test
	public void notificationsFollowTheStatusSettings() {
		DataProvider.storeLineStatus(app, "Central", "Minor Delays", "", "true");
		DataProvider.storeLineStatus(app, "Victoria", "Good Service", "", "true");
		DataProvider.storeLineStatus(app, "Northern", "Part Suspended", "", "true");
		// Only notify_good_service is on, so of the three stored lines only Victoria's Good
		// Service is expected to notify, at id 102.
		prefs.edit().putBoolean("notify_good_service", true).commit();

		Notifier.sendNotification(app, 3);

		assertEquals(1, notifications().size());
		assertEquals("Victoria Line : Good Service", shadowOf(notifications().getNotification(102)).getContentTitle());
	}

	@Test
	public void onlyAScheduledRunThatLoadsNothingPostsTheLoadError() {
		// Sends HTTP through a proxy at local port 1, so downloads fail and both runs below load
		// nothing.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		prefs.edit().putBoolean("notify_major_delays", true).commit();

		// A plain start without the scheduled extra fails silently and posts no notification.
		app.startService(new Intent(app, DataService.class));
		StartApp.runStartedServices();
		assertEquals(0, notifications().size());

		// The alarm's scheduled run fails the same way but posts the load error, expected at id
		// 101.
		fireDailyAlarm();
		StartApp.runStartedServices();
		assertEquals(1, notifications().size());
		assertEquals("Error - unable to load data.", shadowOf(notifications().getNotification(101)).getContentTitle());
	}

	@Test
	public void bootSetsTheAlarmAgainOnlyWhenScheduledRefreshIsOn() {
		// With scheduled_refresh unset a boot leaves no alarm; once it is set, a boot schedules
		// one alarm that repeats daily.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, alarms().getScheduledAlarms().size());

		prefs.edit().putBoolean("scheduled_refresh", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void alarmLandsOnTheNextSuchTime() {
		long now = System.currentTimeMillis();
		// A time one minute ago in the 12-hour form is truncated to its minute, so the trigger
		// lands on the next day, between 24 hours minus two minutes and 24 hours minus one minute
		// from now, inside the asserted window.
		prefs.edit().putString("refresh_time_am", new SimpleDateFormat("h:mm a", Locale.US).format(now - 60000)).commit();
		AlarmReceiver.setAlarm(app, 1);
		long passed = alarms().peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(passed > now + 23 * HOUR && passed <= now + 24 * HOUR);

		// Two minutes ahead in the HH:mm form falls today, one to two minutes from now; a count of
		// one shows the second setAlarm replaced the first alarm rather than adding another.
		prefs.edit().putString("refresh_time_am", new SimpleDateFormat("HH:mm", Locale.US).format(now + 120000)).commit();
		AlarmReceiver.setAlarm(app, 1);
		assertEquals(1, alarms().getScheduledAlarms().size());
		long coming = alarms().peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(coming > now && coming <= now + 180000);
	}
}

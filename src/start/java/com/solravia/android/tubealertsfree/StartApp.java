package com.solravia.android.tubealertsfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trackernet.StatusFeed;

/**
 * The start: plays the host's part. It starts the feed stand-in on the status file named by
 * -Dfeed.file (stubs/status.txt by default), launches StatusActivity from the launcher intent
 * under Robolectric, runs the services the app starts as Android would, and prints the status
 * screen before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StatusFeed.start(Paths.get(System.getProperty("feed.file", "stubs/status.txt")));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), StatusActivity.class.getName());
		Activity screen = Robolectric.buildActivity(StatusActivity.class, launch).setup().get();
		System.out.println(screenText(screen));
		runStartedServices();
		System.out.println(screenText(screen));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Runs each service the app has asked to start, as Android would, then delivers broadcasts. */
	public static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(DataService.class.getName())) {
				Robolectric.buildService(DataService.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(WidgetUpdateService.class.getName())) {
				Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What the status screen shows: the two headings, then one line per table row. */
	public static String screenText(Activity screen) {
		StringBuilder text = new StringBuilder();
		text.append(((TextView) screen.findViewById(R.id.heading1)).getText()).append(' ')
			.append(((TextView) screen.findViewById(R.id.heading2)).getText()).append('\n');
		TableLayout table = (TableLayout) screen.findViewById(R.id.TableLayout01);
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			if (row instanceof TableRow) {
				ViewGroup cells = (ViewGroup) row;
				text.append(((TextView) cells.getChildAt(0)).getText()).append(" : ")
					.append(((TextView) cells.getChildAt(1)).getText()).append('\n');
			} else if (row instanceof TextView) {
				text.append("    ").append(((TextView) row).getText()).append('\n');
			}
		}
		return text.toString();
	}
}

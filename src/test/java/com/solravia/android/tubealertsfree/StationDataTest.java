/*
 * Feeds station rows through the HTTP server StatusFeed.start opens on a temporary file and checks
 * DataProvider's station-incident queries. It then writes departure rows straight into a
 * per-station SharedPreferences file and reads them back by platform. Last, it checks the line and
 * station code lookups.
 */
package com.solravia.android.tubealertsfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackernet.StatusFeed;

/** J9 station incidents and J10 departure readers. */
@RunWith(RobolectricTestRunner.class)
public class StationDataTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void stationIncidentsAreParsedStoredAndRead() throws Exception {
		Path file = folder.newFile("status.txt").toPath();
		Files.write(file, Arrays.asList("line|Central|Good Service|", "station|Bank|Closed|Closed due to overcrowding.",
				"station|Green Park|Lift Closure|No step-free access."));
		HttpServer feed = StatusFeed.start(file);
		try {
			// queryTFLStations takes no Context, so the static DataProvider.context is set first;
			// its return value is expected to count the two station rows.
			DataProvider.context = app;
			assertEquals(2, DataProvider.queryTFLStations());
		} finally {
			feed.stop(0);
		}

		assertEquals("Closed", DataProvider.getStationStatus(app, "Bank"));
		assertEquals("No step-free access.", DataProvider.getStationStatusDetail(app, "Green Park"));
		// Lines with any incident join both stations' lines: Bank gives Central, Northern,
		// Waterloo and City, and Green Park gives Jubilee, Piccadilly, Victoria. Only Bank, with
		// status Closed, counts toward closures.
		assertEquals("Central,Northern,Waterloo and City,Jubilee,Piccadilly,Victoria",
				DataProvider.getLinesWithStationIncidents(app));
		assertEquals("Central,Northern,Waterloo and City", DataProvider.getLinesWithStationClosures(app));
		assertEquals("Bank", DataProvider.getStationClosuresForLine(app, "Central", 1, 1));
		assertEquals("", DataProvider.getStationClosuresForLine(app, "Victoria", 9, 1));
		assertEquals("Green Park", DataProvider.getStationClosuresForLine(app, "Victoria", 9, 0));
		assertEquals("Jubilee,Piccadilly,Victoria", DataProvider.getLinesForStation("Green Park"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tube_lines", "Waterloo and City").commit();
		// With only Waterloo and City chosen, exactly Bank and Waterloo are expected; with two
		// lines, the test only checks that the District station Barking is present.
		assertArrayEquals(new CharSequence[] {"Bank", "Waterloo"}, DataProvider.getStationsForLinePrefs(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tube_lines", "Central,District").commit();
		assertTrue(Arrays.asList(DataProvider.getStationsForLinePrefs(app)).contains("Barking"));
	}

	@Test
	public void departuresAreReadPerPlatform() {
		// The file name carries the codes V and VIC; the reads below reach it both through these
		// codes and through the names Victoria and Victoria.
		SharedPreferences departures = app.getSharedPreferences("tfldepartures_V_VIC", 0);
		// Each value is pipe-separated. T2 and T3 are identical, and the northbound read is
		// expected to return two trains, so the duplicate counts once.
		departures.edit()
			.putString("T1", "11|Northbound - Platform 3|3|0|-|At Platform|Walthamstow Central|10:01|0")
			.putString("T2", "12|Northbound - Platform 3|3|180|3:00|Pimlico|Walthamstow Central|10:04|0")
			.putString("T3", "12|Northbound - Platform 3|3|180|3:00|Pimlico|Walthamstow Central|10:04|0")
			.putString("T4", "21|Southbound - Platform 4|4|30|0:30|Approaching|Brixton|10:02|0")
			.putString("T5", "22|Southbound - Platform 4|4|60|1:00|Pimlico|Brixton|10:03|0")
			.putString("LAST_UPDATED", "10:00")
			.commit();

		assertArrayEquals(new String[] {"Northbound", "Southbound"},
				DataProvider.getPlatformsForStation(app, "Victoria", "Victoria"));
		String[] north = DataProvider.getTrainsForPlatform(app, "V", "VIC", "Northbound");
		assertEquals(2, north.length);
		// The fourth fields 0, 180, 30 and 60 are expected to read as Due, 3 mins, 30 secs and the
		// singular 1 min.
		assertEquals("Due", DataProvider.getTrainDetail(north[0], "timeto"));
		assertEquals("3 mins", DataProvider.getTrainDetail(north[1], "timeto"));
		String[] south = DataProvider.getTrainsForPlatform(app, "Victoria", "Victoria", "Southbound");
		assertEquals("30 secs", DataProvider.getTrainDetail(south[0], "timeto"));
		assertEquals("1 min", DataProvider.getTrainDetail(south[1], "timeto"));
		assertEquals("Brixton", DataProvider.getTrainDetail(south[1], "destination"));
		assertEquals("10:00", DataProvider.getDeparturesLastUpdatedTime(app, "Victoria", "Victoria"));

		// After clearing, the platforms come back null rather than empty, and the last update time
		// comes back as an empty string.
		DataProvider.clearDepartures(app, "Victoria", "Victoria");
		assertNull(DataProvider.getPlatformsForStation(app, "Victoria", "Victoria"));
		assertEquals("", DataProvider.getDeparturesLastUpdatedTime(app, "Victoria", "Victoria"));
	}

	@Test
	public void lineAndStationCodesMapBothWays() {
		// Circle and Central both start with C; the expected codes keep them apart as H and C.
		assertEquals("H", DataProvider.getCodeForLine("Circle"));
		assertEquals("C", DataProvider.getCodeForLine("Central"));
		assertEquals("KXX", DataProvider.getCodeForStation("King's Cross St. Pancras"));
		assertEquals("King's Cross St. Pancras", DataProvider.getStationForCode("KXX"));
		// An unknown station gives an empty code, not null.
		assertEquals("", DataProvider.getCodeForStation("Nowhere"));
	}
}

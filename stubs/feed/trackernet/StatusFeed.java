// Stand-in for the retired TrackerNet status feed that the app reads. It serves the line status
// and station incident XML that DataProvider parses, built on each request from a plain status
// file that the user edits (stubs/status.txt). Any other path answers 404.
// The app's URLs stay as written: http.proxyHost and http.proxyPort point them at this server.
package trackernet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StatusFeed {
	public static final String LINES_PATH = "/TrackerNet/LineStatus";
	public static final String STATIONS_PATH = "/TrackerNet/StationStatus/IncidentsOnly";

	/** Starts the stand-in on a free local port and points the JVM's HTTP proxy at it. */
	public static HttpServer start(Path statusFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> answer(exchange, statusFile));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	private static void answer(HttpExchange exchange, Path statusFile) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		if (path.equals(LINES_PATH)) {
			body = feed(statusFile, "line", "ArrayOfLineStatus", "LineStatus", "Line");
		} else if (path.equals(STATIONS_PATH)) {
			body = feed(statusFile, "station", "ArrayOfStationStatus", "StationStatus", "Station");
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// Rows of the status file: "line|name|status|detail" or "station|name|status|detail".
	private static String feed(Path statusFile, String kind, String root, String item, String named)
			throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">\n");
		for (String row : Files.readAllLines(statusFile, StandardCharsets.UTF_8)) {
			String[] cells = row.split("\\|", -1);
			if (cells.length < 3 || !cells[0].trim().equalsIgnoreCase(kind)) continue;
			String detail = cells.length > 3 ? cells[3].trim() : "";
			xml.append("  <").append(item).append(" StatusDetails=\"").append(escape(detail)).append("\">\n")
				.append("    <").append(named).append(" Name=\"").append(escape(cells[1].trim())).append("\"/>\n")
				.append("    <Status Description=\"").append(escape(cells[2].trim()))
				.append("\" IsActive=\"true\"/>\n")
				.append("  </").append(item).append(">\n");
		}
		return xml.append("</").append(root).append(">\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

/*
 * Stand-in for the restaurant server (BASEURL, app.gps_v1.php). An HTTP server on 127.0.0.1 that
 * answers a POST to /app.gps_v1.php?lat=..&long=..&dist=.. with the rows of a JSON data file that
 * lie within dist miles of (lat, long), each with its "distance" in miles, nearest first. A row
 * whose coordinates are null has no distance of its own: it is sent with distance 0 beside the
 * rows found, and left out when none is found. A bad query answers 400, another path 404.
 */
package mobi.elrero.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantServer {

	private static final double EARTH_RADIUS_MILES = 3958.8;

	private final HttpServer server;
	private final String data;

	public RestaurantServer(File dataFile) throws IOException {
		data = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL that takes BASEURL's place. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.gps_v1.php";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body = "";
		if (!exchange.getRequestURI().getPath().equals("/app.gps_v1.php")) {
			status = 404;
		} else if (!exchange.getRequestMethod().equals("POST")) {
			status = 405;
		} else {
			try {
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				body = near(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("long")),
						Double.parseDouble(query.get("dist"))).toString();
			} catch (RuntimeException | JSONException e) {
				status = 400;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONArray near(double lat, double lng, double dist) throws JSONException {
		JSONArray rows = new JSONArray(data);
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<JSONObject> unplaced = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.isNull("latitude") || row.isNull("longitude")) {
				unplaced.add(row.put("distance", 0));
				continue;
			}
			double miles = miles(lat, lng, row.getDouble("latitude"), row.getDouble("longitude"));
			if (miles <= dist) {
				found.add(row.put("distance", miles));
			}
		}
		if (!found.isEmpty()) {
			found.addAll(unplaced);
		}
		found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		return new JSONArray(found);
	}

	/** Great-circle distance by the haversine formula. */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}
}

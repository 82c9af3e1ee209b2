// Stand-in for the app's three servers (church data over https, parish data and banners over
// http): one small HTTP server on 127.0.0.1, port 80 and 443, answering from the JSON files of a
// data folder (stubs/data by default). stubs/hosts points the servers' names at this machine.
package sk.garbedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataServer implements HttpHandler {
	// The data folder is kept in a system property: Robolectric loads this class anew in each of
	// its sandboxes, while the ports stay with the server that bound them first.
	private static final String DATA = "garbedex.stub.data";
	private static final String PASSWORD = "garbedex";

	/**
	 * Serves the files of the given folder from now on; binds the ports unless a server of this
	 * JVM has them already.
	 */
	public static void start(File data) throws Exception {
		System.setProperty(DATA, data.getAbsolutePath());
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		} catch (BindException e) {
			return;
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server.p12"))) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new DataServer());
			server.start();
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json";
		try {
			String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
			String path = p[0] + "/" + (p.length > 1 ? p[1] : "");
			if (path.equals("abcdefgh/cities")) {
				body = json(read("cities.json"));
			} else if (path.equals("abcdefgh/feasts")) {
				body = json(feasts(read("feasts.json")));
			} else if (path.equals("abcdefgh/churches") && p.length == 6 && p[2].equals("locate")) {
				body = json(churches(read("churches.json"), p[3], p[4], p[5]));
			} else if (path.equals("abcdefgh/masses") && p.length == 7 && p[2].equals("locate")) {
				body = json(masses(read("churches.json"), p[3], p[4], p[5], p[6]));
			} else if (path.equals("YOUR_API_KEY/banner") && p.length == 2) {
				body = json(banners(read("banners.json"), exchange.getRequestHeaders().getFirst("Host")));
			} else if (path.equals("YOUR_API_KEY/banner") && p.length == 3 && file(p[2]).isFile()) {
				body = Files.readAllBytes(file(p[2]).toPath());
				type = "image/png";
			} else {
				body = null;
			}
		} catch (Exception e) {
			// A missing or unreadable data file, or a path whose numbers don't parse
			body = null;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static File file(String name) {
		return new File(System.getProperty(DATA), name);
	}

	private static JSONObject read(String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * JSON text with every letter past ASCII written as a \\u escape, so that the client's default
	 * charset does not matter.
	 */
	private static byte[] json(JSONObject object) {
		StringBuilder sb = new StringBuilder();
		for (char c : object.toString().toCharArray()) {
			if (c < 128)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Great-circle distance in kilometres.
	 */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/**
	 * The churches within km of the point, without their mass times. An entry whose coordinates
	 * don't parse is handed on as it is, for the client to judge; a file without the list too.
	 */
	private static JSONObject churches(JSONObject data, String lat, String lng, String km) throws JSONException {
		if (!data.has("churches"))
			return data;
		JSONArray found = new JSONArray();
		for (JSONObject church : near(data.getJSONArray("churches"), lat, lng, km)) {
			church.remove("masses");
			found.put(church);
		}
		return new JSONObject().put("churches", found);
	}

	private static List<JSONObject> near(JSONArray all, String lat, String lng, String km) throws JSONException {
		double la = Double.parseDouble(lat), ln = Double.parseDouble(lng), radius = Double.parseDouble(km);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject church = all.getJSONObject(i);
			try {
				if (distance(la, ln, Double.parseDouble(church.getString("lat")), Double.parseDouble(church.getString("lng"))) > radius)
					continue;
			} catch (RuntimeException | JSONException e) {
				// coordinates the server can't read: handed on
			}
			found.add(church);
		}
		return found;
	}

	/**
	 * The masses on the date (yyyy-MM-dd) at churches within km, from each church's weekly times:
	 * "days" holds the days of the week as Calendar numbers, Sunday 1 to Saturday 7.
	 */
	private static JSONObject masses(JSONObject data, String lat, String lng, String km, String date) throws Exception {
		Calendar day = Calendar.getInstance();
		day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		JSONArray masses = new JSONArray();
		for (JSONObject church : near(data.getJSONArray("churches"), lat, lng, km)) {
			JSONArray times = church.optJSONArray("masses");
			for (int i = 0; times != null && i < times.length(); i++) {
				JSONObject time = times.getJSONObject(i);
				JSONArray days = time.getJSONArray("days");
				for (int d = 0; d < days.length(); d++) {
					if (days.getInt(d) == weekday) {
						masses.put(new JSONObject().put("church", church.getInt("church"))
								.put("time", time.getString("time")).put("desc", time.optString("desc", "")));
					}
				}
			}
		}
		return new JSONObject().put("masses", masses);
	}

	/**
	 * Yearly feasts ("MM-dd") dated in this year and the next; any other date is handed on as it
	 * is.
	 */
	private static JSONObject feasts(JSONObject data) throws JSONException {
		if (!data.has("feasts"))
			return data;
		JSONArray yearly = data.getJSONArray("feasts");
		JSONArray dated = new JSONArray();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int y = year; y <= year + 1; y++) {
			for (int i = 0; i < yearly.length(); i++) {
				JSONObject feast = new JSONObject(yearly.getJSONObject(i).toString());
				String date = feast.getString("date");
				if (date.matches("\\d\\d-\\d\\d"))
					feast.put("date", y + "-" + date);
				else if (y > year)
					continue;
				dated.put(feast);
			}
		}
		return new JSONObject().put("feasts", dated);
	}

	/**
	 * The banner list, each image's file name turned into its address on this server; a full
	 * address stays as it is.
	 */
	private static JSONObject banners(JSONObject data, String host) throws JSONException {
		JSONArray banners = data.getJSONArray("banners");
		for (int i = 0; i < banners.length(); i++) {
			JSONObject banner = banners.getJSONObject(i);
			if (!banner.getString("image").startsWith("http"))
				banner.put("image", "http://" + host + "/YOUR_API_KEY/banner/" + banner.getString("image"));
		}
		return data;
	}
}

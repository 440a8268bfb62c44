/*
 * Stand-in for the store's web service, which can't be had here. It listens on this machine at
 * the port that the manifest's WcfBaseUrl and HybrideUrl name and does the service's work for the
 * app's calls: Init checks the app's version against the store's minimum (stubs/stores.txt),
 * RegisterDeviceRegistrationId records device tokens, /images/ serves placeholder images and
 * /page is the store's page.
 */
package com.quavaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StoreService {
	public static final int PORT = 8765;
	public static final String BASE = "http://localhost:" + PORT + "/";

	/** Every request received, path and query as sent. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The device tokens registered, by store id. */
	public final Map<String, List<String>> deviceTokens = Collections.synchronizedMap(new HashMap<String, List<String>>());

	private final Map<String, String[]> stores = new HashMap<String, String[]>();
	private HttpServer server;

	public StoreService() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/stores.txt"))) {
			String[] store = line.trim().split("\\s+");
			if (store.length == 3 && !store[0].startsWith("#")) {
				stores.put(store[0], store);
			}
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestURI().toString());
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String type = "text/plain";
		byte[] body;
		if (path.equals("/api/Init")) {
			String[] store = stores.get(query.get("storeId"));
			String result = store == null ? "UNKNOWN_STORE"
					: compareVersions(query.get("version"), store[1]) >= 0 ? "SUPPORTED" : "UPDATE_REQUIRED";
			String logo = store == null || store[2].equals("-") ? "" : BASE + "images/" + store[2];
			body = String.format("{\"Result\":\"%s\",\"SplashscreenUrl\":\"%s\",\"StoreLogoUrl\":\"%s\"}\n", result,
					BASE + "images/splash_" + query.get("screenResolution") + ".png", logo).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/api/RegisterDeviceRegistrationId")) {
			String token = query.get("deviceToken");
			deviceTokens.computeIfAbsent(query.get("storeId"), id -> Collections.synchronizedList(new ArrayList<String>())).add(token);
			body = ("Registered " + token + " for store " + query.get("storeId") + "\n").getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/images/")) {
			type = "image/png";
			body = image(path.equals("/images/splash_hdpi.png") ? 480 : path.equals("/images/splash_xhdpi.png") ? 720
					: path.startsWith("/images/splash_") ? 320 : 100);
		} else if (path.equals("/page")) {
			type = "text/html";
			StringBuilder page = new StringBuilder("<html><body onload=\"location.href='app://pageHasLoaded'\"><ul>");
			for (Map.Entry<String, String> parameter : query.entrySet()) {
				page.append("<li>").append(escape(parameter.getKey())).append(" = ").append(escape(parameter.getValue())).append("</li>");
			}
			body = page.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A plain placeholder: a solid square of the given width. */
	private static byte[] image(int width) throws IOException {
		BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(width == 100 ? Color.WHITE : new Color(0x8b1a1a));
		graphics.fillRect(0, 0, width, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static int compareVersions(String version, String minimum) {
		String[] a = version == null ? new String[0] : version.split("\\.");
		String[] b = minimum.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

// Stand-in for the game's server behind ROOT (not the real one): a loopback HTTP server that the JVM's
// http.proxyHost/http.proxyPort point the app's unchanged ROOT at. It answers the calls the app makes itself
// (reg.php, function/login_info.php, function/innapp.php, billing.php, upload.php) and serves no web pages.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer implements HttpHandler {
	private static final String BASE = "/king_and_bombs/backend/";
	/** The key pair whose public half innapp.php answers: purchases are signed with its private half. */
	public final KeyPair keys;
	/** Each registered user's stars. */
	public final Map<String, Integer> stars = new ConcurrentHashMap<>();
	/** Each user's uploaded JPEG. */
	public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
	private final Queue<String> news = new ConcurrentLinkedQueue<>();
	private final AtomicInteger lastID = new AtomicInteger();
	private final HttpServer server;

	public GameServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(BASE, this);
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	public String register(String locale) {
		String userID = "player" + lastID.incrementAndGet();
		stars.put(userID, 0);
		news.add(userID + " joined from " + locale);
		return userID;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = fields(exchange.getRequestURI().getRawQuery(), "&");
		String userID = query.getOrDefault("userID", "");
		String answer;
		switch (exchange.getRequestURI().getPath().substring(BASE.length())) {
		case "reg.php":
			answer = register(query.get("locale"));
			break;
		case "function/login_info.php":
			answer = news.isEmpty() ? "" : news.poll();
			break;
		case "function/innapp.php":
			answer = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
			break;
		case "billing.php":
			answer = stars.computeIfPresent(userID, (user, count) -> count + 1) != null ? "success" : "unknown user";
			break;
		case "upload.php":
			Map<String, byte[]> parts = multipart(exchange);
			userID = new String(parts.getOrDefault("userID", new byte[0]), StandardCharsets.UTF_8);
			if (stars.containsKey(userID) && parts.containsKey("picture")) {
				pictures.put(userID, parts.get("picture"));
				answer = "success";
			} else {
				answer = "unknown user or no picture";
			}
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> fields(String text, String separator) {
		Map<String, String> fields = new HashMap<>();
		for (String field : text == null ? new String[0] : text.split(separator)) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0].trim(), StandardCharsets.UTF_8),
					pair.length < 2 ? "" : URLDecoder.decode(pair[1].replace("\"", ""), StandardCharsets.UTF_8));
		}
		return fields;
	}

	// multipart/form-data の各パートを名前ごとに取り出す
	private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
		String boundary = "--" + fields(exchange.getRequestHeaders().getFirst("Content-Type"), ";").get("boundary");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : body.split(boundary)) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0) {
				String name = fields(part.substring(0, start).replace("\r\n", ";"), ";").get("name");
				parts.put(name, part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}
}

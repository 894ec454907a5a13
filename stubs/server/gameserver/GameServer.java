// Stand-in for the game's server behind ROOT: a loopback HTTP server that the JVM's http.proxyHost/http.proxyPort
// point the unchanged ROOT at. It serves no web pages.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class GameServer {
	// innapp.php が公開鍵を返す。購入はこの秘密鍵で署名される
	public final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	public final Map<String, Integer> stars = new ConcurrentHashMap<>();
	public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
	private final Queue<String> news = new ConcurrentLinkedQueue<>();
	private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

	public GameServer() throws Exception {
		server.createContext("/king_and_bombs/backend/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String register(String locale) {
		String userID = "player" + (stars.size() + 1);
		stars.put(userID, 0);
		news.add(userID + " joined from " + locale);
		return userID;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// 最初のパラメータの値
		String value = (exchange.getRequestURI().getQuery() + "&").replaceFirst("^.*?=", "").replaceFirst("&.*", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String answer;
		switch (exchange.getRequestURI().getPath().replace("/king_and_bombs/backend/", "")) {
		case "reg.php":
			answer = register(value);
			break;
		case "function/login_info.php":
			answer = Objects.toString(news.poll(), "");
			break;
		case "function/innapp.php":
			answer = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
			break;
		case "billing.php":
			answer = stars.computeIfPresent(value, (user, count) -> count + 1) != null ? "success" : "unknown user";
			break;
		case "upload.php":
			String userID = part(body, "userID"), picture = part(body, "picture");
			boolean taken = stars.containsKey(userID) && !picture.isEmpty();
			if (taken) {
				pictures.put(userID, picture.getBytes(StandardCharsets.ISO_8859_1));
			}
			answer = taken ? "success" : "failure";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	// multipart/form-data のパートの中身
	private static String part(String body, String name) {
		Matcher part = Pattern.compile("name=\"" + name + "\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
		return part.find() ? part.group(1) : "";
	}
}

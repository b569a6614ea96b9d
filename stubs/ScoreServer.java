/*
 * Stand-in for the game's server, which is not rebuilt: a small HTTP server for local play and
 * tests. It keeps submitted scores and multiplayer messages in memory. The game reaches it through
 * the JVM's proxy settings, so requests arrive with the server's absolute URL; it routes on the
 * path.
 *
 * Start: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {

	/** Submitted scores, best first: name, country, score. */
	private final List<String[]> scores = new ArrayList<>();
	/** The latest message of each multiplayer game. */
	private final Map<String, String> games = new HashMap<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/** Starts a server on 127.0.0.1 at the port (0 for a free one). */
	public static HttpServer start(int port) throws IOException {
		ScoreServer standIn = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		StringBuilder body = new StringBuilder();
		int status = 200;
		if (path.equals("/backend/globalhighscore1.asp")) {
			// Ten rows, a rank with no score yet still a row, then the count.
			for (int i = 0; i < 10; i++) {
				String[] s = i < scores.size() ? scores.get(i) : null;
				body.append(i + 1).append(s == null ? ". -" : ". " + s[0] + " " + s[2]).append("~~");
			}
			body.append("{10");
		} else if (path.equals("/backend/submitscore.asp")) {
			int score = Integer.parseInt(query.get("score"));
			int rank = 0;
			while (rank < scores.size() && Integer.parseInt(scores.get(rank)[2]) >= score) {
				rank++;
			}
			scores.add(rank, new String[] { query.get("name"), query.get("country"), "" + score });
			body.append("Global rank: ").append(rank + 1);
		} else if (path.equals("/backend/multiplayer.asp")) {
			if (query.containsKey("Data")) {
				games.put(query.get("game"), query.get("Data"));
			}
			body.append(games.getOrDefault(query.get("game"), ""));
		} else {
			status = 404;
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int cut = pair.indexOf('=');
			if (cut > 0) {
				values.put(pair.substring(0, cut), URLDecoder.decode(pair.substring(cut + 1), "UTF-8"));
			}
		}
		return values;
	}
}

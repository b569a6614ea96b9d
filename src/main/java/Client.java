/*
 * Builds relay URLs and makes blocking HTTP requests, returning the whole reply body as text or
 * null on any failure. MultiplayerScreen keeps the game name in address and passes resolve's URL
 * to send; ScoreSubmitter sends its fields straight to a fixed URL.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the game's server over HTTP.
 */
public final class Client {

	/**
	 * The multiplayer game's name, shared with the opponent.
	 */
	String address;

	// The relay URL of a game name.
	final String resolve(final String address) {
		// If encode throws, the result is null; send then fails on the null URL and returns null
		// as well.
		try {
			return "http://www.examplesoft.example/backend/multiplayer.asp?game="
					+ GameCanvas.encode(address);
		} catch (Exception e) {
			return null;
		}
	}

	// Sends the params on the URL and returns the reply's text, or null on a failure.
	final String send(final Hashtable params, final String url) {
		try {
			final StringBuffer request = new StringBuffer(url);
			// Params are appended after any query the URL already has: the relay URL already
			// carries '?game=', so its first param follows '&'.
			char separator = url.indexOf('?') < 0 ? '?' : '&';
			for (final Enumeration keys = params.keys(); keys.hasMoreElements();) {
				final String key = (String) keys.nextElement();
				request.append(separator).append(key).append('=')
						.append(GameCanvas.encode((String) params.get(key)));
				separator = '&';
			}
			final HttpConnection connection = (HttpConnection) Connector.open(request
					.toString());
			final InputStream in = connection.openInputStream();
			final StringBuffer reply = new StringBuffer();
			int read;
			// Reads one byte at a time and widens each to a char, so the reply is taken as
			// single-byte text.
			while ((read = in.read()) != -1) {
				reply.append((char) read);
			}
			in.close();
			connection.close();
			return reply.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

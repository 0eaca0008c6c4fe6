/*
 * Stand-in for the account's billing server: the two mbilling calls the app
 * makes, on the JDK's HTTP server at 127.0.0.1 and a free port. It holds its
 * own accounts, checks the request's user and password MD5 against them and
 * answers from them.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class BillingServer {
	/** User -> password MD5, credit, currency. */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final HttpServer server;

	public BillingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mbilling/index.php/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String answer = answer(exchange.getRequestURI());
				byte[] body = answer == null ? new byte[0] : answer
						.getBytes("UTF-8");
				exchange.sendResponseHeaders(answer == null ? 404 : 200,
						body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	/** The host and port that an account's domain names. */
	public String getAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void addAccount(String user, String password, String credit,
			String currency) throws NoSuchAlgorithmException {
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest
				.getInstance("MD5").digest(password.getBytes())));
		accounts.put(user, new String[] { md5, credit, currency });
	}

	public void stop() {
		server.stop(0);
	}

	private String answer(URI uri) {
		String query = uri.getQuery();
		String[] l = query == null || !query.startsWith("l=") ? new String[0]
				: query.substring(2).split("\\|");
		String[] account = l.length < 2 ? null : accounts.get(l[0]);
		boolean known = account != null && account[0].equals(l[1]);
		if (uri.getPath().endsWith("/mBillingSoftphone/read/")) {
			return known ? "Array ( [credit] => " + account[1]
					+ " [currency] => " + account[2] + " )"
					: "Array ( [error] => wrong login or password )";
		}
		if (uri.getPath().endsWith("/call0800Web/callback/")) {
			return !known ? "Callback refused: wrong login or password"
					: l.length != 4 ? "Callback refused: numbers missing"
							: "Callback for " + l[0] + ": calling " + l[2]
									+ ", then " + l[3];
		}
		return null;
	}
}
